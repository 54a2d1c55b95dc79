/*
 * Lists one author's books in a RecyclerView, as a single-column list on phones and a grid on
 * tablets. The Author arrives through the "data" argument. onCreate builds a
 * BookListRecyclerAdapter for the author's id and registers that adapter as the callbacks for
 * loader 1017, so loading starts before any view exists. The load-more callback restarts the same
 * loader and onDestroy destroys it, so all three places must share id 1017. onCreateView attaches
 * the layout manager, the phone-only dividers and the adapter.
 */
package com.zenvivex.patephone.ui.author;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.adapters.BookListRecyclerAdapter;
import com.zenvivex.patephone.helpers.Utils;
import com.zenvivex.patephone.model.Author;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.decorations.DividerItemDecoration;

public class AuthorBooksFragment extends Fragment {

    private RecyclerView recyclerView;
    private BookListRecyclerAdapter adapter;

    public static AuthorBooksFragment newInstance(Author author) {
        final Bundle arguments = new Bundle();
        arguments.putSerializable("data", author);

        AuthorBooksFragment fragment = new AuthorBooksFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both checks throw NullPointerException, so a fragment created without newInstance fails
        // at once rather than showing nothing.
        Bundle args = getArguments();
        if (args == null) {
            throw new NullPointerException("Arguments can't be null. Please run newInstance(Author author)");
        }

        Author author = (Author) args.getSerializable("data");
        if (author == null) {
            throw new NullPointerException("Author can't be null. Please run newInstance(Author author)");
        }

        adapter = new BookListRecyclerAdapter(
                (MainActivity) getActivity(), new BookListRecyclerAdapter.LoadCallback() {
            @Override
            public void onLoadMore() {
                // restartLoader drops the current loader 1017 and starts a new one, with the
                // adapter again receiving the results.
                getLoaderManager().restartLoader(1017, null, adapter);
            }

            @Override
            public void onError(String message) {
                // empty
            }
        }, author.getId());

        // initLoader reuses loader 1017 if the LoaderManager still holds one; otherwise it creates
        // one through the adapter.
        getLoaderManager().initLoader(1017, null, adapter);
    }

    @Override
    public void onDestroy() {
        getLoaderManager().destroyLoader(1017);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This callback runs only when the activity handles the configuration change itself. Only
        // tablets rebuild the grid, because the span count depends on the new configuration, and
        // notifyDataSetChanged makes the items lay out again.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            recyclerView.setLayoutManager(createLayoutManager(newConfig));
            adapter.notifyDataSetChanged();
        }
    }

    private RecyclerView.LayoutManager createLayoutManager(Configuration configuration) {
        final RecyclerView.LayoutManager lm;
        if (getResources().getBoolean(R.bool.is_tablet)) {
            // A type-1 item spans the whole span count. If the count is 3, three type-0 items fit
            // in a row, while a type-1 item fills a whole row.
            final int spanCount =
                    Utils.getGridSpanCount(configuration);
            final GridLayoutManager glm =
                    new GridLayoutManager(getContext(), spanCount, RecyclerView.VERTICAL, false);
            glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    switch (adapter.getItemViewType(position)) {
                        case 0:
                            return 1;
                        case 1:
                            return spanCount;
                        default:
                            return -1;
                    }
                }
            });
            lm = glm;
        } else {
            lm = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        }

        return lm;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recycler, container, false);
        recyclerView = view.findViewById(R.id.recycle_view);
        recyclerView.setLayoutManager(createLayoutManager(getResources().getConfiguration()));
        // Dividers are added only to the phone's single-column list; the tablet grid gets none.
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            // The getDrawable overload that takes a theme exists from API 21; older versions use
            // the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                recyclerView.addItemDecoration(new DividerItemDecoration(
                        getResources().getDrawable(android.R.drawable.divider_horizontal_bright, null)));
            } else {
                recyclerView.addItemDecoration(new DividerItemDecoration(
                        getResources().getDrawable(android.R.drawable.divider_horizontal_bright)));
            }
        }
        // The adapter was created in onCreate, so a recreated view shows the items the adapter
        // already holds.
        recyclerView.setAdapter(adapter);
        return view;
    }

}
