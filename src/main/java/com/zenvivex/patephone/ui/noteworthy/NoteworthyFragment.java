/*
 * Shows a paged list of collections in a pull-to-refresh RecyclerView, loaded by NoteworthyAdapter
 * through this fragment's LoaderManager. The adapter is built in onCreate with a callback. Through
 * it the adapter asks for the next page, reports that loading finished or failed, and hands back a
 * chosen collection, which this fragment opens by replacing the activity's container.
 * onViewCreated wires up the swipe layout and the list, and a swipe resets the adapter and
 * restarts its loaders. Tablets get a grid whose column count comes from the configuration and is
 * rebuilt when it changes; phones get a vertical list with dividers.
 */
package com.zenvivex.patephone.ui.noteworthy;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.adapters.NoteworthyAdapter;
import com.zenvivex.patephone.model.BookCollection;
import com.zenvivex.patephone.helpers.CustomTypefaceSpan;
import com.zenvivex.patephone.helpers.Utils;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.SearchMenuFragment;
import com.zenvivex.patephone.ui.collections.CollectionFragment;
import com.zenvivex.patephone.ui.collections.GenreCollectionsFragment;
import com.zenvivex.patephone.ui.decorations.DividerItemDecoration;
import com.zenvivex.patephone.shared.Titled;

public class NoteworthyFragment extends SearchMenuFragment implements SwipeRefreshLayout.OnRefreshListener, Titled {
    private RecyclerView recyclerView;
    private NoteworthyAdapter adapter;
    /**
     * Assigned in onViewCreated; the adapter callbacks for completion and error use it to stop the
     * refresh spinner.
     */
    private SwipeRefreshLayout swipeLayout;

    public static Fragment newInstance() {
        return new NoteworthyFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host activity is cast to MainActivity, so hosting this fragment in any other
        // activity throws ClassCastException here.
        adapter = new NoteworthyAdapter((MainActivity)getActivity(), getLoaderManager(), new NoteworthyAdapter.NoteworthyCallback() {
            @Override
            public void onLoadMore() {
                // The next page goes through loader id 102, with the adapter passed as the
                // callback argument. The same id is handed to the loader manager in onDestroy.
                getLoaderManager().restartLoader(
                        102,
                        null,
                        adapter
                );
            }

            @Override
            public void onLoadComplete() {
                swipeLayout.setRefreshing(false);
            }

            @Override
            public void onCollectionClick(BookCollection collection) {
                // A null collection opens GenreCollectionsFragment with -1 instead of a single
                // collection; both branches replace R.id.container and add to the back stack, so
                // Back returns to this list.
                if (collection != null) {
                    CollectionFragment fragment = CollectionFragment.newInstance(collection);
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.container, fragment);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    ft.addToBackStack(null);
                    ft.commit();
                } else {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.container, GenreCollectionsFragment.newInstance(-1));
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }

            @Override
            public void onError(String errorMsg) {
                swipeLayout.setRefreshing(false);
                // TextUtils.isEmpty is true for both null and "", so either one falls back to the
                // generic loading-error string.
                Toast.makeText(getContext(), TextUtils.isEmpty(errorMsg) ? getString(R.string.stub_error_loading) : errorMsg,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public SpannableString getTitle() {
        final Context context = getContext();

        SpannableString title = new SpannableString(getString(R.string.menu_noteworthy));
        CustomTypefaceSpan span = new CustomTypefaceSpan(context, "OpenSans-Regular.ttf");
        // The span runs from 0 to title.length(), so a title of 10 characters is styled over [0,
        // 10), the whole text.
        title.setSpan(span, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return title;
    }

    @Override
    public void onDestroy() {
        LoaderManager loaderManager = getLoaderManager();

        // All three loader ids are destroyed before super.onDestroy, so none of those loaders
        // keeps delivering results to the adapter once the fragment is gone.
        loaderManager.destroyLoader(100);
        loaderManager.destroyLoader(101);
        loaderManager.destroyLoader(102);

        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // The adapter is reset before loading starts again. The refresh spinner stays on until
        // onLoadComplete or onError turns it off.
        adapter.reset();
        adapter.restartLoaders(getLoaderManager());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds every row on each resume, so items redraw from the adapter's current data.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only tablets rebuild the layout manager, because only the grid's column count depends on
        // the configuration; the phone list stays as it is.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            recyclerView.setLayoutManager(createLayoutManager(newConfig));
            adapter.notifyDataSetChanged();
        }
    }

    private RecyclerView.LayoutManager createLayoutManager(Configuration config) {
        RecyclerView.LayoutManager layoutManager;

        if (getResources().getBoolean(R.bool.is_tablet)) {
            // The column count is fixed when the manager is built, which is why a configuration
            // change needs a new manager.
            final int spanCount = Utils.getGridSpanCount(config);
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), spanCount, RecyclerView.VERTICAL, false);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // View types 0 and 4 take one column, and types 1, 2 and 3 take the whole row;
                    // with spanCount 3, three type-0 items share a row and a type-2 item fills a
                    // row alone.
                    switch (adapter.getItemViewType(position)) {
                        case 0:
                        case 4:
                            return 1;
                        case 1:
                        case 2:
                        case 3:
                            return spanCount;
                        default:
                            return -1;
                    }
                }
            });
            layoutManager = gridLayoutManager;
        } else {
            // The list is vertical and not reversed.
            layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        }

        return layoutManager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_noteworthy, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initialize the RecyclerView
        swipeLayout = view.findViewById(R.id.swipe_layout);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.text_6);

        recyclerView = view.findViewById(R.id.recycle_view);
        recyclerView.setLayoutManager(createLayoutManager(getResources().getConfiguration()));
        // Dividers are added only in the phone list; the tablet grid gets none.
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            // Set the horizontal divider
            DividerItemDecoration itemDecoration;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                itemDecoration = new DividerItemDecoration(getResources().getDrawable(android.R.drawable.divider_horizontal_bright, null));
            } else {
                itemDecoration = new DividerItemDecoration(getResources().getDrawable(android.R.drawable.divider_horizontal_bright));
            }
            itemDecoration.setStartPosition(2);
            recyclerView.addItemDecoration(itemDecoration);
        }

        // The adapter is attached after the layout manager and decoration are in place.
        recyclerView.setAdapter(adapter);
    }

    @Override
    public String getKind() {
        return "Noteworthy";
    }
}
