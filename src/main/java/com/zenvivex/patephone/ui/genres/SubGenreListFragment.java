/*
 * Lists the sub-genres of one genre in a ListView with pull-to-refresh. The fragment is the
 * callback for loader id 2, a PagedListLoader built from the "id" argument, and it forwards
 * results to whichever LoaderListAdapter is current. Scrolling to the end of the list forces that
 * loader to load again. Tapping a row opens a GenreFragment, and tapping a view tagged with a Book
 * opens that book. setGridLayout swaps between the grid and text adapters while keeping the loaded
 * items.
 */
package com.zenvivex.patephone.ui.genres;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.adapters.GenreBooksAdapter;
import com.zenvivex.patephone.adapters.LoaderListAdapter;
import com.zenvivex.patephone.adapters.TextListAdapter;
import com.zenvivex.patephone.helpers.DeepLinkRouter;
import com.zenvivex.patephone.loaders.PagedListLoader;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.model.Genre;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.SearchMenuFragment;

import java.util.List;

public class SubGenreListFragment extends SearchMenuFragment implements LoaderManager.LoaderCallbacks<Bundle>,
        LayoutModeListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Replaced by setGridLayout, so loader results must always go to this field and never to a
     * captured reference.
     */
    private LoaderListAdapter adapter;

    private ListView listView;
    private SwipeRefreshLayout refreshLayout;

    public static SubGenreListFragment newInstance(final int id) {
        Bundle args = new Bundle();
        args.putInt("id", id);
        SubGenreListFragment fragment = new SubGenreListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sub_genre_list, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.list_view);

        refreshLayout = view.findViewById(R.id.swipe_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.text_6);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle genreArgs = getArguments();
        // Without arguments no adapter or loader is set up at all.
        if (genreArgs == null) {
            return;
        }

        adapter = new GenreBooksAdapter(
                (AppCompatActivity) getActivity(), tagClickListener);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(scrollListener);
        listView.setOnItemClickListener(itemClickListener);

        // The spinner is switched off in onLoadFinished.
        refreshLayout.setRefreshing(true);
        // The arguments bundle doubles as the loader args, so onCreateLoader reads the genre from
        // the same "id" key.
        getLoaderManager().initLoader(2, genreArgs, this);
    }

    @Override
    public void onDestroy() {
        getLoaderManager().destroyLoader(2);
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        Bundle genreArgs = getArguments();
        if (genreArgs == null) {
            return;
        }
        // Discards the current loader and builds a new PagedListLoader for the same genre. Its
        // result arrives in onLoadFinished, which stops the spinner.
        getLoaderManager().restartLoader(2, genreArgs, this);
    }

    @Override
    public Loader<Bundle> onCreateLoader(final int id, final Bundle args) {
        int genre = args.getInt("id");
        return new PagedListLoader(getActivity(), genre);
    }

    @Override
    public void onLoadFinished(final Loader<Bundle> loader, final Bundle data) {
        // The adapter interprets the data bundle itself. The fragment only ends the refresh.
        adapter.onLoadFinished(loader, data);
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onLoaderReset(final Loader<Bundle> loader) {
        adapter.onLoaderReset(loader);
    }

    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Loads more only when the visible rows reach the last or second-to-last item. For
            // example, with 20 items and first visible 10: 9 visible gives 19, which is not below
            // 19, so it loads; 8 visible gives 18, so it returns. Zero visible items means nothing
            // has been laid out yet.
            if (visibleItemCount == 0 || firstVisibleItem + visibleItemCount < totalItemCount - 1) {
                return;
            }

            Loader<Bundle> loader = getLoaderManager().getLoader(2);
            // Reuses the loader registered under id 2 instead of restarting it, so the adapter's
            // existing items are not dropped by a reset.
            loader.forceLoad();
        }
    };

    private final AdapterView.OnItemClickListener itemClickListener = (parent, view, position, id) -> {
        // Rows from either adapter are Genre objects.
        Genre genre = (Genre) parent.getItemAtPosition(position);

        GenreFragment fragment = GenreFragment.newInstance(genre);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(null);
        transaction.commit();
    };

    /**
     * Book views in the grid adapter carry their Book as the view tag. The host must be
     * MainActivity.
     */
    private final View.OnClickListener tagClickListener = (v) -> DeepLinkRouter.showItemWithAd((Book) v.getTag(),
            (MainActivity) getActivity());

    @Override
    public void setGridLayout(final boolean isGridLayout) {
        // Needs an adapter to exist, which happens once onActivityCreated has run with arguments.
        // The current items are copied into the new adapter of the chosen kind, so the switch does
        // not trigger a reload.
        List<Genre> oldData = adapter.getItems();
        if (isGridLayout) {
            adapter = new GenreBooksAdapter((AppCompatActivity) getActivity(), tagClickListener);
            adapter.setItems(oldData);
        } else {
            adapter = new TextListAdapter(getActivity());
            adapter.setItems(oldData);
        }
        listView.setAdapter(adapter);
    }
}
