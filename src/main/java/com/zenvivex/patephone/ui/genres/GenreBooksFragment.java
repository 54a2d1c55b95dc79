/*
 * Shows the books and collections of one genre, whose id comes from the arguments, in a
 * pull-to-refresh list. One HomeAdapter does three jobs: it is the RecyclerView adapter, it is the
 * loader callback for loader id 3, and it reports its item count back through onCountChanged. The
 * adapter is built in onCreate, the views in onViewCreated, and the first load starts in
 * onActivityCreated. Each finished load reaches onCountChanged, which picks the empty or content
 * state and stops the spinner.
 */
package com.zenvivex.patephone.ui.genres;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.adapters.CountListener;
import com.zenvivex.patephone.adapters.HomeAdapter;
import com.zenvivex.patephone.helpers.DeepLinkRouter;
import com.zenvivex.patephone.helpers.Utils;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.shared.BookListener;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.SearchMenuFragment;
import com.zenvivex.patephone.ui.collections.CollectionFragment;
import com.zenvivex.patephone.ui.collections.GenreCollectionsFragment;
import com.zenvivex.patephone.ui.decorations.DividerItemDecoration;
import com.zenvivex.patephone.ui.widgets.StatefulRecycleLayout;

public class GenreBooksFragment extends SearchMenuFragment implements
        CountListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Lives from onCreate to onDestroy, so it outlives the views. The span lookup reads view types
     * from it, and the loader calls hand data to it directly.
     */
    private HomeAdapter mBookAdapter;

    private StatefulRecycleLayout mStateLayout;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mRefreshLayout;

    /**
     * The genre id is stored under "id" so onCreate can read it back, also after the system
     * re-creates the fragment.
     */
    public static GenreBooksFragment newInstance(final int genre) {
        Bundle args = new Bundle();
        args.putInt("id", genre);
        GenreBooksFragment fragment = new GenreBooksFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Tablets get a grid whose column count comes from Utils.getGridSpanCount(config). Phones
     * get a vertical list.
     */
    private RecyclerView.LayoutManager createLayoutManager(final Configuration config) {
        RecyclerView.LayoutManager layoutManager;
        if (getResources().getBoolean(R.bool.is_tablet)) {
            // The lookup below captures this value. With a span count of 3, a full-row item
            // returns 3 and a single-cell item returns 1, so three cells share a row under one
            // full-width header.
            int spanCount = Utils.getGridSpanCount(config);
            final GridLayoutManager manager = new GridLayoutManager(getContext(), spanCount, GridLayoutManager.VERTICAL, false);
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(final int position) {
                    // View types 0, 1 and 3 fill the whole row, types 2 and 4 take one cell
                    switch (mBookAdapter.getItemViewType(position)) {
                        case 0:
                        case 1:
                            return spanCount;
                        case 2:
                            return 1;
                        case 3:
                            return spanCount;
                        case 4:
                            return 1;
                        default:
                            return -1;
                    }
                }
            });
            layoutManager = manager;
        } else {
            layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        }

        return layoutManager;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the arguments without a null check, so the fragment must be created through
        // newInstance. The same id is reused when the "all collections" entry is clicked.
        final int id = getArguments().getInt("id");
        mBookAdapter = new HomeAdapter(getContext(),
                getLoaderManager(),
                id,
                collection -> {
                    FragmentActivity activity = getActivity();
                    // If the host is null, the click is ignored.
                    if (activity == null) {
                        return;
                    }
                    // A non-null collection opens that collection. Null opens the list of all
                    // collections for this genre. Both branches replace the container and push
                    // onto the back stack, so Back returns to this list.
                    if (collection != null) {
                        CollectionFragment newFragment = CollectionFragment.newInstance(collection);
                        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.container, newFragment);
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    } else {
                        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.container, GenreCollectionsFragment.newInstance(id));
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                });
        mBookAdapter.setListener(new BookListener() {
            @Override
            public void onBookSelected(final Book book) {
                // The cast requires the host activity to be MainActivity.
                DeepLinkRouter.showItemWithAd(book, (MainActivity) getActivity());
            }

            @Override
            public void onBookLongClicked(final Book book) {
            }
        });
        // Without this listener onCountChanged is never called, and the refresh spinner started in
        // onActivityCreated would keep spinning.
        mBookAdapter.setCountListener(this);
    }

    @Override
    public void onDestroy() {
        // Clearing the listener stops the adapter from calling into this fragment after it is
        // gone. The loader destroyed is id 3, the same id used by initLoader and restartLoader.
        if (mBookAdapter != null) {
            mBookAdapter.clearListener();
        }
        getLoaderManager().destroyLoader(3);
        super.onDestroy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recycler_view, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This depends on onViewCreated having already assigned mRefreshLayout, which the fragment
        // lifecycle runs before onActivityCreated. The spinner shows until the first
        // onCountChanged.
        mRefreshLayout.setRefreshing(true);
        // initLoader reuses an existing loader with id 3 if there is one, for example after the
        // view is rebuilt, and hands its data to the adapter again.
        getLoaderManager().initLoader(3, null,
                mBookAdapter);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mStateLayout = view.findViewById(R.id.stateful_recycle_layout);
        // Puts the layout back to its initial state before any data arrives.
        mStateLayout.resetState();

        mRecyclerView = mStateLayout.getRecyclerView();
        mRecyclerView.setHasFixedSize(true);

        // Dividers are added only on phones. On tablets the grid is shown without them.
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            // The two-argument getDrawable that takes a theme exists only from API 21, so older
            // devices use the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mRecyclerView.addItemDecoration(new DividerItemDecoration(getResources().getDrawable(
                        android.R.drawable.divider_horizontal_bright, null)));
            } else {
                mRecyclerView.addItemDecoration(new DividerItemDecoration(getResources().getDrawable(
                        android.R.drawable.divider_horizontal_bright)));
            }
        }
        mRecyclerView.setLayoutManager(createLayoutManager(getResources().getConfiguration()));

        mRecyclerView.setAdapter(mBookAdapter);

        mRefreshLayout = view.findViewById(R.id.swipe_layout);
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setColorSchemeResources(R.color.text_6);
    }

    @Override
    public void onRefresh() {
        // The adapter is emptied first so that old items do not stay on screen. restartLoader then
        // drops the current loader's data and starts a new load into the same adapter.
        mBookAdapter.clear();
        getLoaderManager().restartLoader(3, null,
                mBookAdapter);
    }

    @Override
    public void onCountChanged(int itemsCount) {
        mStateLayout.resetState();
        // An empty result shows the "nothing found" state. Either way the spinner is stopped at
        // the end, whether the refresh came from a swipe or from the first load.
        if (itemsCount == 0) {
            mStateLayout.showEmpty(R.string.nothing_found, R.drawable.search_empty, 0);
        } else {
            mStateLayout.showContent();
        }
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only tablets rebuild the layout manager, so that a new configuration, such as a
        // rotation, gets a fresh span count. notifyDataSetChanged then lays the items out again
        // with the new spans. Phones keep their linear list.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            mRecyclerView.setLayoutManager(createLayoutManager(newConfig));
            mBookAdapter.notifyDataSetChanged();
        }
    }
}
