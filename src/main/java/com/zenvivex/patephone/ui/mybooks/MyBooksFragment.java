/*
 * Shows one of the user's book lists, chosen by BookSource, in a RecyclerView with a search result
 * counter. setSource picks the ItemListManager singleton and, for LOCAL and CLOUD, a
 * BroadcastReceiver. onResume registers that receiver, reapplies the search filter and starts a
 * sync that reports back through onComplete. onComplete reads the filtered items from the storage
 * and hands them to the adapter, choosing the empty message for the source. Storage must be set
 * before onResume: newInstance does this, and re-created instances restore it from the arguments
 * in onViewCreated.
 */
package com.zenvivex.patephone.ui.mybooks;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.adapters.MyBooksAdapter;
import com.zenvivex.patephone.helpers.DeepLinkRouter;
import com.zenvivex.patephone.helpers.Utils;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.sync.DownloadedBooksManager;
import com.zenvivex.patephone.sync.FavoritesManager;
import com.zenvivex.patephone.sync.HistoryManager;
import com.zenvivex.patephone.sync.ItemListManager;
import com.zenvivex.patephone.sync.ListenedManager;
import com.zenvivex.patephone.sync.OnCompleteListener;
import com.zenvivex.patephone.shared.BookListener;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.decorations.DividerItemDecoration;
import com.zenvivex.patephone.ui.widgets.CustomFontTextView;
import com.zenvivex.patephone.ui.widgets.StatefulRecycleLayout;

import java.util.List;
import java.util.Locale;

public class MyBooksFragment extends Fragment implements OnCompleteListener {
    /**
     * The source decides the manager, the broadcast action, the empty-state message and the
     * long-press dialog entries.
     */
    public enum BookSource {
        LOCAL,
        CLOUD,
        FAVORITES,
        VIEWED
    }

    /**
     * Non-null only for LOCAL and CLOUD. It is registered in onResume and unregistered in onPause.
     */
    private BroadcastReceiver storageReceiver = null;
    private ItemListManager storage;
    private MyBooksAdapter bookAdapter;
    private BookSource source = BookSource.CLOUD;
    private String searchQuery;
    private StatefulRecycleLayout stateLayout;
    private RecyclerView recyclerView;
    private View searchResultLayout;
    private CustomFontTextView searchResultLabel;

    /**
     * The number shown is the size of the filtered visible list, not the full list. The label is
     * hidden for a null or empty query, and nothing happens before the view exists.
     */
    private void updateSearchLabel() {
        if (searchResultLayout == null) {
            return;
        }

        if (TextUtils.isEmpty(searchQuery)) {
            searchResultLayout.setVisibility(View.GONE);
        } else {
            searchResultLayout.setVisibility(View.VISIBLE);
            // Locale.US keeps the count in ASCII digits whatever the device locale.
            searchResultLabel.setText(String.format(Locale.US, "%d", storage.getVisibleItems(searchResultLayout.getContext()).size()));
        }
    }

    /**
     * Does nothing until onViewCreated has set searchResultLayout, which also guarantees that
     * onComplete finds stateLayout assigned.
     */
    private void reloadSearch() {
        if (searchResultLayout != null) {
            storage.setFilter(searchQuery, searchResultLayout.getContext());
            onComplete();
            updateSearchLabel();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (storageReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(storageReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (storageReceiver != null) {
            IntentFilter filter;
            // Only LOCAL and CLOUD have a receiver, so the else branch is reached only by LOCAL.
            if (source == BookSource.CLOUD) {
                filter = new IntentFilter("book_removed");
            } else {
                filter = new IntentFilter("dlmgr.reload");
            }
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(storageReceiver, filter);
        }
        // reloadSearch shows the items the storage already holds at once. sync then fetches fresh
        // data and calls onComplete when it finishes.
        reloadSearch();
        storage.sync(getActivity(), this);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Phones keep their linear list. Tablets get a manager with a span count for the new
        // configuration.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            recyclerView.setLayoutManager(createLayoutManager(newConfig));
            bookAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The source goes into the arguments so a re-created fragment can restore it. setSource also
     * runs right away, so storage exists before any view. The query set here is applied by the
     * reloadSearch at the end of onViewCreated.
     */
    public static MyBooksFragment newInstance(BookSource source, String searchQuery) {
        MyBooksFragment fragment = new MyBooksFragment();
        Bundle args = new Bundle();
        args.putSerializable("source", source);
        fragment.setArguments(args);
        fragment.setSource(source);
        fragment.setSearchQuery(searchQuery);
        return fragment;
    }

    /**
     * Can be called at any time. Before the storage exists the query is only stored. Afterwards
     * reloadSearch reapplies it, and does so only once the view is there.
     */
    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
        if (storage != null) {
            reloadSearch();
        }
    }

    @Override
    public void onComplete() {
        stateLayout.resetState();
        Context context = getContext();
        // When getContext() returns null, the state stays reset and the items are left untouched.
        if (context == null) {
            return;
        }

        // The items are passed to the adapter even when the list is empty, so a removed last item
        // also disappears from the screen.
        List<Book> items = storage.getVisibleItems(context);
        if (items.size() == 0) {
            // CLOUD has no case of its own and falls to default, the remote message.
            switch (source) {
                case LOCAL:
                    stateLayout.showEmpty(R.string.empty_local, R.drawable.my_indicator_local, 0);
                    break;
                case VIEWED:
                    stateLayout.showEmpty(R.string.empty_history, R.drawable.my_indicator_history, 0);
                    break;
                case FAVORITES:
                    stateLayout.showEmpty(R.string.empty_favorites, R.drawable.ic_heart_o, 0);
                    break;
                default:
                    stateLayout.showEmpty(R.string.empty_remote, R.drawable.my_indicator_remote, 0);
                    break;
            }
        } else {
            stateLayout.showContent();
        }

        if (bookAdapter != null) {
            bookAdapter.setItems(items);
        }
        updateSearchLabel();
    }

    /**
     * Called from newInstance, or from onViewCreated when the fragment was re-created without it.
     */
    private void setSource(BookSource source) {
        this.source = source;

        switch (this.source) {
            case LOCAL:
                storage = DownloadedBooksManager.getInstance();
                storageReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // A download broadcast causes a full resync, whose completion arrives in
                        // onComplete.
                        storage.sync(context, MyBooksFragment.this);
                    }
                };
                break;
            case VIEWED:
                storage = HistoryManager.getInstance();
                break;
            case FAVORITES:
                storage = FavoritesManager.getInstance();
                break;
            default:
                storage = ListenedManager.getInstance();
                storageReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // For CLOUD the adapter is refreshed straight from the storage, without a
                        // sync and without updating the empty state or search label.
                        if (bookAdapter != null) {
                            bookAdapter.setItems(storage.getVisibleItems(context));
                        }
                    }
                };
                break;
        }
    }

    /**
     * No span lookup is set, so each item takes one grid cell on tablets.
     */
    private RecyclerView.LayoutManager createLayoutManager(final Configuration config) {
        RecyclerView.LayoutManager layoutManager;
        if (getResources().getBoolean(R.bool.is_tablet)) {
            int spanCount = Utils.getGridSpanCount(config);
            layoutManager = new GridLayoutManager(getContext(), spanCount, GridLayoutManager.VERTICAL, false);
        } else {
            layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        }
        return layoutManager;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_books, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        stateLayout = view.findViewById(R.id.stateful_recycle_layout);

        searchResultLayout = view.findViewById(R.id.search_result_layout);
        searchResultLabel = view.findViewById(R.id.search_result_label);

        recyclerView = stateLayout.getRecyclerView();
        recyclerView.setLayoutManager(createLayoutManager(getResources().getConfiguration()));
        recyclerView.setHasFixedSize(true);

        if (!getResources().getBoolean(R.bool.is_tablet)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                recyclerView.addItemDecoration(new DividerItemDecoration(getResources().getDrawable(
                        android.R.drawable.divider_horizontal_bright, null)));
            } else {
                recyclerView.addItemDecoration(new DividerItemDecoration(getResources().getDrawable(
                        android.R.drawable.divider_horizontal_bright)));
            }
        }

        bookAdapter = new MyBooksAdapter(view.getContext(), source, new BookListener() {
            @Override
            public void onBookSelected(final Book book) {
                DeepLinkRouter.showItemWithAd(book, (MainActivity) getActivity());
            }

            @Override
            public void onBookLongClicked(final Book book) {
                // Purchased cloud books get no edit dialog.
                if (book == null) {
                    return;
                }

                if (source == BookSource.CLOUD && book.isPurchased()) {
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // This default covers CLOUD. The switch replaces it for the other three sources.
                int items = R.array.cloud_books_edit_dialog_items;
                switch (source) {
                    case LOCAL:
                        items = R.array.local_books_edit_dialog_items;
                        break;
                    case VIEWED:
                        items = R.array.viewed_books_edit_dialog_items;
                        break;
                    case FAVORITES:
                        items = R.array.favorites_edit_dialog_items;
                        break;
                }
                builder.setTitle(book.getTitle()).setItems(items, new BookActionListener(book));
                builder.show();
            }
        });
        recyclerView.setAdapter(bookAdapter);

        // This covers instances the FragmentManager re-created, where setSource never ran; the
        // source comes back from the arguments.
        if (storage == null) {
            // Falls back to the field's default, CLOUD, when there are no arguments.
            setSource(getArguments() != null ? (BookSource) getArguments().getSerializable("source") : source);
        }
        // Runs now that the views and adapter exist, so the first content and search label appear
        // before onResume.
        reloadSearch();
    }

    /**
     * Holds the book the dialog was opened for, because the dialog's callback receives only the
     * chosen index.
     */
    private class BookActionListener implements DialogInterface.OnClickListener {
        private final Book item;

        BookActionListener(final Book item) {
            this.item = item;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            // The first dialog entry removes the book from the current storage. reloadSearch then
            // reapplies the filter and redraws the list and counter.
            case 0:
                storage.remove(item, getContext(), MyBooksFragment.this);
                reloadSearch();
                break;
            }
        }
    }
}
