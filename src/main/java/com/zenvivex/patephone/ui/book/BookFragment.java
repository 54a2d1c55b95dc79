/*
 * Shows one book's detail screen: a header view with the book's details sits above a paged list of
 * related books, with share, favorite and download actions in the options menu. onCreate reads the
 * book from the arguments, creates the fragment-scoped RecommendedBooksViewModel for its id and
 * starts the first page. onCreateView then builds the header and list and calls loadBook, which
 * replaces the book with the server's copy and binds it again. onResume registers local broadcast
 * receivers for this book's download events and subscription changes, and onPause removes them.
 * onCreate must run before onCreateView, because onCreateView reads viewModel.
 */
package com.zenvivex.patephone.ui.book;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.adapters.BookListAdapter;
import com.zenvivex.patephone.analytics.AnalyticsTracker;
import com.zenvivex.patephone.counters.PlayButtonCounter;
import com.zenvivex.patephone.helpers.Analytics;
import com.zenvivex.patephone.helpers.BillingManager;
import com.zenvivex.patephone.helpers.CustomTypefaceSpan;
import com.zenvivex.patephone.helpers.DeepLinkRouter;
import com.zenvivex.patephone.helpers.ImageSelector;
import com.zenvivex.patephone.helpers.LinkTextHelper;
import com.zenvivex.patephone.helpers.Preferences;
import com.zenvivex.patephone.helpers.RemoteConfigManager;
import com.zenvivex.patephone.helpers.Utils;
import com.zenvivex.patephone.infrastructure.ads.AdsManager;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.downloads.DownloadManager;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.model.BookResponse;
import com.zenvivex.patephone.model.ImageLink;
import com.zenvivex.patephone.model.UserSessionManager;
import com.zenvivex.patephone.paging.RecommendedBooksViewModel;
import com.zenvivex.patephone.shared.Titled;
import com.zenvivex.patephone.storage.ProgressStore;
import com.zenvivex.patephone.sync.FavoritesManager;
import com.zenvivex.patephone.sync.HistoryManager;
import com.zenvivex.patephone.sync.ListenedManager;
import com.zenvivex.patephone.sync.LocalStorage;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.decorations.DividerItemDecoration;
import com.zenvivex.patephone.ui.purchase.BookPurchaseDialogFragment;
import com.zenvivex.patephone.ui.purchase.SubscribeDialog;
import com.zenvivex.patephone.ui.purchase.SubscriptionDialogFragment;
import com.zenvivex.patephone.ui.widgets.LoadingIndicator;
import com.squareup.picasso.Picasso;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import junit.framework.Assert;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Book detail screen: a header with the book details, related books paged from
 * RecommendedBooksViewModel, a download indicator and share/favorite actions.
 */
public class BookFragment extends Fragment implements Titled, Observer<List<Book>>,
        SubscriptionDialogFragment.OnCloseListener {
    private RecyclerView recyclerView;
    private ImageView coverImage;
    /**
     * Header row handed to the adapter; it stays GONE until bindBookDetails first fills it.
     */
    private View descriptionView;

    /**
     * Starts as the argument copy and is replaced in loadBook by the server's copy, so later reads
     * see the fresher fields.
     */
    private Book book;
    /**
     * Assigned in onCreateOptionsMenu; updateFavoriteIcon writes the icon and title into it.
     */
    private MenuItem favoriteItem;
    private BookListAdapter adapter;
    /**
     * Created only on phones, so it is null on tablets and updateDividers then does nothing.
     */
    private DividerItemDecoration dividerDecoration;
    /**
     * Action view of the download menu item; it is null until the menu is built, so every user
     * checks it first.
     */
    private LoadingIndicator downloadIndicator;

    /**
     * Obtained through a ViewModelProvider scoped to this fragment, so its loaded pages outlive
     * the view and can refill a recreated list.
     */
    private RecommendedBooksViewModel viewModel;

    /**
     * Only this book's progress and state actions are in the filter built in onResume; a progress
     * broadcast moves just the percentage, while a state broadcast re-reads the whole state.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The id is read when the broadcast arrives, so the actions it builds match the ones
            // put into the filter for the same book.
            int bookId = book.getId();
            if (DownloadManager.getProgressAction(bookId).equals(action)) {
                if (downloadIndicator != null) {
                    // A broadcast without the extra shows 0 percent.
                    int progress = intent.getIntExtra("dlmgr.progress", 0);
                    downloadIndicator.setProgress(progress);
                }
            } else if (DownloadManager.getStateAction(bookId).equals(action)) {
                updateDownloadIndicator();
            }
        }
    };

    /**
     * Reloads the book from the server on any broadcast it receives (a purchase changes the
     * subscription state); it is registered in onResume() and removed in onPause().
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadBook();
        }
    };

    /**
     * Builds the list with the header view, picks the layout by device type, shows any pages the
     * ViewModel already holds and then fetches fresh book data.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_recycler, container, false);
        // The container is passed only for layout parameters; attachToRoot is false because the
        // adapter places this view as a row.
        descriptionView = LayoutInflater.from(getActivity()).inflate(R.layout.view_book_description, container, false);
        descriptionView.setVisibility(View.GONE);

        coverImage = descriptionView.findViewById(R.id.book_image);
        View playButton = descriptionView.findViewById(R.id.play);
        playButton.setOnClickListener(view -> onPlayClicked());

        // The cast requires a MainActivity host. onLoadMore asks for the next page without a
        // reset, so pages are appended.
        adapter = new BookListAdapter((MainActivity) getActivity(), descriptionView, new BookListAdapter.BookListCallbacks() {
            @Override
            public void onBookClicked(Book book) {
                DeepLinkRouter.showItemWithAd(book, (MainActivity) getActivity());
            }

            @Override
            public void onLoadMore() {
                refreshBooks(false);
            }
        });
        // Series come from the argument copy at first; loadBook sets them again from the fetched
        // copy.
        if (book != null) {
            adapter.setSeries(book.getSeriesCollections());
        }
        // The book is bound early only when a title and description are already present.
        // Otherwise loadBook() binds it later.
        if (book != null && book.getTitle() != null && book.getPlainDescription() != null) {
            bindBookDetails();
        }

        recyclerView = root.findViewById(R.id.recycle_view);
        final RecyclerView.LayoutManager layoutManager = createLayoutManager(getResources().getConfiguration());
        recyclerView.setLayoutManager(layoutManager);

        // Phones get a divider decoration; tablets use a grid and get none.
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            // The first divider and the default divider use the same system drawable.
            Drawable firstDivider = getResources().getDrawable(android.R.drawable.divider_horizontal_bright);
            Drawable defaultDivider = getResources().getDrawable(android.R.drawable.divider_horizontal_bright);

            dividerDecoration = new DividerItemDecoration(firstDivider, defaultDivider);
            recyclerView.addItemDecoration(dividerDecoration);
        }

        recyclerView.setAdapter(adapter);

        // Computed here for an empty list, and computed again after each submit, because header
        // positions move as items arrive.
        updateDividers();

        // Fill the recycler with previously loaded items from the ViewModel.
        List<Book> books = viewModel.getItems().getValue();
        // The observer was registered in onCreate with the fragment as owner, so after the view is
        // recreated LiveData does not deliver the same value again; this submit fills the new
        // adapter. Null or empty means no page has arrived yet, and onChanged will deliver it.
        if (books != null && books.size() > 0) {
            submitBooks(books);
        }
        // Runs on every view creation, so returning to this screen also refreshes the book.
        loadBook();
        return root;
    }

    /**
     * Removes the two receivers registered in onResume; without an attached activity there is no
     * manager instance to unregister from.
     */
    @Override
    public void onPause() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(downloadReceiver);
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(refreshReceiver);
        }
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only this request code goes to BillingManager, with the host activity; every result
        // still reaches super.
        if (requestCode == 1003) {
            BillingManager.getInstance().handlePurchaseResult(resultCode, data, (AppCompatActivity) getActivity());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Catches up on download state missed while paused, binds details if they are present, then
     * listens for this book's download broadcasts and for subscription changes.
     */
    @Override
    public void onResume() {
        super.onResume();

        int bookId = book.getId();

        // Broadcasts sent while paused were not received, so the indicator re-reads the stored
        // state here.
        updateDownloadIndicator();

        if (book != null && book.getTitle() != null && book.getPlainDescription() != null) {
            bindBookDetails();
        }
        // Start listen to download events
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.getProgressAction(bookId));
        filter.addAction(DownloadManager.getStateAction(bookId));
        Activity activity = getActivity();
        // Registered through LocalBroadcastManager, so only broadcasts sent inside the app process
        // through the same manager arrive.
        LocalBroadcastManager.getInstance(activity).registerReceiver(downloadReceiver, filter);
        LocalBroadcastManager.getInstance(activity).registerReceiver(refreshReceiver, new IntentFilter("user.subs_state_changed"));
        // Forces onCreateOptionsMenu to run again, which rebuilds the download indicator and
        // favorite icon from their current state, including the hasOpenedPlayer preference that
        // playback may have set.
        activity.invalidateOptionsMenu();
    }

    /**
     * On tablets it returns a vertical grid whose span count comes from the given configuration;
     * on phones it returns a vertical linear list.
     */
    private RecyclerView.LayoutManager createLayoutManager(Configuration configuration) {
        if (getResources().getBoolean(R.bool.is_tablet)) {
            final int spanCount = Utils.getGridSpanCount(configuration);
            RecyclerView.LayoutManager manager = new GridLayoutManager(getContext(), spanCount, RecyclerView.VERTICAL, false);
            ((GridLayoutManager)manager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // View types 0, 2, 3, 4 and 5 fill the whole row, and types 1 and 6 take one
                    // cell; with spanCount 3, three type 1 items share a row.
                    switch (adapter.getItemViewType(position)) {
                        case 0:
                        case 3:
                        case 4:
                        case 5:
                            return spanCount;
                        case 1:
                        case 6:
                            return 1;
                        case 2:
                            return spanCount;
                    }
                    return -1;
                }
            });
            return manager;
        } else {
            return new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        }
    }

    /**
     * Only tablets rebuild the grid from newConfig, so the span count follows the new screen
     * shape; notifyDataSetChanged then lays out every row again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getResources().getBoolean(R.bool.is_tablet)) {
            recyclerView.setLayoutManager(createLayoutManager(newConfig));
            adapter.notifyDataSetChanged();
            updateDividers();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getTitle returns null for an empty title, so the bar may get a null title until a bind
        // sets it.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getTitle());
        }
        // Rebuilds the menu now that the activity exists.
        getActivity().invalidateOptionsMenu();
    }


    /**
     * Needs arguments holding "arg-book"; junit Assert throws when either is null, so the screen
     * must be created through newInstance with a non-null book.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        Assert.assertNotNull("Arguments should be set", args);
        book = (Book) args.getSerializable("arg-book");
        Assert.assertNotNull("arg-book should be set", book);

        RecommendedBooksViewModel.Factory factory = new RecommendedBooksViewModel.Factory(book.getId());
        // The factory passes the book id, so the ViewModel loads related books for this book only.
        viewModel = new ViewModelProvider(this, factory).get(RecommendedBooksViewModel.class);

        // Tied to the fragment's lifecycle rather than the view's; each new value goes to
        // submitBooks through onChanged.
        viewModel.getItems().observe(this, this);

        // Each onCreate resets the pager and loads the first page, dropping any pages the retained
        // ViewModel held.
        refreshBooks(true);
    }

    /**
     * A null book leaves "arg-book" unset, which the assertion in onCreate then rejects.
     */
    public static BookFragment newInstance(Book book) {
        Bundle args = new Bundle();
        if (book != null) {
            args.putSerializable("arg-book", book);
        }
        BookFragment fragment = new BookFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Fixed kind label for the Titled contract.
     */
    @Override
    public String getKind() {
        return "Book";
    }

    /**
     * Returns null for a null or empty title; otherwise the whole title carries the
     * OpenSans-Regular typeface span.
     */
    @Override
    public SpannableString getTitle() {
        String title = book.getTitle();
        if (!TextUtils.isEmpty(title)) {
            SpannableString newTitle = new SpannableString(title);
            newTitle.setSpan(new CustomTypefaceSpan(getContext(), "OpenSans-Regular.ttf"), 0, newTitle.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            return newTitle;
        }
        return null;
    }

    @Override
    public void onChanged(List<Book> books) {
        submitBooks(books);
    }

    /**
     * Passes the end-of-data flag with the list, then recomputes dividers because the header and
     * load-indicator positions may have moved.
     */
    private void submitBooks(List<Book> books) {
        adapter.setBooks(books, viewModel.isEndReached());
        updateDividers();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_share) {
            // The subject is "authors «title»", for example authors "A. Author" and title "X" give
            // "A. Author «X»"; with no author names it is just the title.
            String authorNames = book.getAuthorNames(getActivity());
            String subjectText;
            if (authorNames != null) {
                subjectText = authorNames + " «" + book.getTitle() + "»";
            } else {
                subjectText = book.getTitle();
            }
            Intent textIntent = new Intent();
            textIntent.setType("text/plain");
            textIntent.setAction(Intent.ACTION_SEND);
            textIntent.putExtra(Intent.EXTRA_SUBJECT, subjectText);
            // The shared text is the share_link_format string filled with the book id.
            textIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_link_format, book.getId()));
            startActivity(Intent.createChooser(textIntent, getResources().getText(R.string.share_to)));
            AnalyticsTracker.getInstance().logShare("audiobook", book.getId());
            return true;
        } else if (itemId == R.id.action_favorite) {
            // Toggles membership; the icon is refreshed in the manager's callback, after the
            // change has been applied.
            if (FavoritesManager.getInstance().contains(book)) {
                FavoritesManager.getInstance().remove(book, getActivity(), () -> updateFavoriteIcon());
            } else {
                FavoritesManager.getInstance().add(book, getActivity(), () -> updateFavoriteIcon());
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the book menu and wires the download indicator; without a book or activity it
     * returns early and downloadIndicator stays unset.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.book, menu);

        if (book == null) return;
        Context ctx = getActivity();
        if (ctx == null) return;

        MenuItem downloadIndicatorItem = menu.findItem(R.id.action_download_indicator);
        // The indicator stays hidden until the player has been opened once; startPlayback sets
        // that preference and onResume rebuilds the menu.
        if (!Preferences.hasOpenedPlayer(ctx)) {
            downloadIndicatorItem.setVisible(false);
        }
        downloadIndicator = (LoadingIndicator) downloadIndicatorItem.getActionView();
        downloadIndicator.setTintColor(getResources().getColor(R.color.download_button_actionbar_color));
        downloadIndicator.setDarkColor(getResources().getColor(R.color.theme_primary));
        // Users without a subscription or a purchase get the purchase dialog. Otherwise state 1
        // starts the download service and sets indicator state 3, state 2 only refreshes the
        // indicator, states 0 and 3 fall through to a new download, and any other state does
        // nothing.
        downloadIndicator.setOnClickListener(view -> {
            Context context = view.getContext();
            if (!UserSessionManager.getInstance().isSubscriptionActive() && !book.isPurchased()) {
                Analytics.reportDownloadButtonAction("nothing", "Book screen");
                DialogFragment dialog = BookPurchaseDialogFragment.newInstance("Book screen download button", book, null);
                // show can throw once the fragment manager has saved its state; the dialog is then
                // dropped.
                try {
                    dialog.show(getFragmentManager(), BookPurchaseDialogFragment.TAG);
                } catch (Throwable e) {
                    // Suppress.
                }
                return;
            }
            int downloadState = book.getDownloadState(context);
            if (downloadState != 0) {
                if (downloadState == 1) {
                    Intent intent = new Intent(context, DownloadManager.class);
                    intent.setAction("dlmgr.download");
                    intent.putExtra("dlmgr.book", book);
                    context.startService(intent);
                    downloadIndicator.setState(3);
                    return;
                }
                if (downloadState == 2) {
                    updateDownloadIndicator();
                    return;
                }
                if (downloadState != 3) {
                    return;
                }
            }
            if (!UserSessionManager.getInstance().isSubscriptionActive() && !book.isPurchased()) {
                return;
            }
            // Only state 0 is reported, labelled "purchased" or "subscription" by how the user has
            // access.
            if (downloadState == 0) {
                Analytics.reportDownloadButtonAction(
                        book.isPurchased() ? "purchased" : "subscription",
                        "Book screen");
            }
            Intent intent = new Intent(context, DownloadManager.class);
            intent.setAction("dlmgr.download");
            intent.putExtra("dlmgr.book", book);
            context.startService(intent);
            ListenedManager.getInstance().add(book, context, null);
            // The indicator starts from the stored progress, so a resumed download shows its
            // earlier percentage.
            int progress = ProgressStore.getInstance().getDownProgress(book.getId());
            downloadIndicator.setState(1);
            downloadIndicator.setProgress(progress);
        });

        MenuItem shareItem = menu.findItem(R.id.action_share);
        Drawable shareIcon = shareItem.getIcon();
        shareIcon.mutate().setColorFilter(getResources().getColor(R.color.actionbar_text), PorterDuff.Mode.SRC_IN);
        shareItem.setIcon(shareIcon);

        favoriteItem = menu.findItem(R.id.action_favorite);
        updateFavoriteIcon();

        updateDownloadIndicator();

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Requires either a downloaded copy or a network connection, records the press, then plays or
     * shows the subscription prompt according to access rules and counters.
     */
    private void onPlayClicked() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        if (!book.isDownloaded(activity) && !Utils.isNetworkAvailable(true, activity)) {
            return;
        }

        // The snapshot is reported first and saved afterwards.
        final PlayButtonCounter.Snapshot snapshot = PlayButtonCounter.getInstance().nextSnapshot();
        Analytics.reportPlayButtonPressed(
                "Book screen",
                UserSessionManager.getInstance().isSubscriptionActive(),
                snapshot.dayCount,
                snapshot.dailyClicks,
                snapshot.totalClicks,
                book.getId());
        PlayButtonCounter.getInstance().save(snapshot);

        Book currentBook = LocalStorage.getInstance().getCurrent(activity);
        // In classic dialog mode playback always starts; only the offline flag changes. It is
        // false when the book is the current one, a subscription is active, the book is purchased
        // or a free period is active, and true otherwise.
        if(RemoteConfigManager.useClassicDialog) {
            if (book.equals(currentBook)
                    || UserSessionManager.getInstance().isSubscriptionActive()
                    || book.isPurchased()
                    || book.hasActiveFreePeriod()) {
                Utils.isOfflineMode = false;
            } else {
                Utils.isOfflineMode = true;
            }
            startPlayback(true);
            return;
        }

        // The same four access conditions let playback start without any prompt.
        if (book.equals(currentBook) || UserSessionManager.getInstance().isSubscriptionActive() ||
                book.isPurchased() || book.hasActiveFreePeriod()) {
            startPlayback(true);
        } else {
            // A user who never opened the player, or one who should be offered a rewarded ad,
            // plays and is marked as having opened the player.
            if (!Preferences.hasOpenedPlayer(activity)
                    || AdsManager.getInstance().shouldOfferRewardedAd()) {
                Preferences.setOpenedPlayer(true, activity);
                startPlayback(true);
            } else if (Preferences.isLalalaLululu(activity)) {
                if (Utils.retryCount % 3 == 0) {
                    showSubscriptionPrompt();
                } else {
                    startPlayback(true);
                }
                Utils.retryCount += 1;
            } else {
                showSubscriptionPrompt();
                Utils.retryCount += 1;
            }
        }
    }

    /**
     * Marks the player as opened, records the book as listened and asks MainActivity to open the
     * player; nothing happens when the fragment is detached.
     */
    private void startPlayback(boolean autoplay) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        Preferences.setOpenedPlayer(true, activity);
        ListenedManager.getInstance().add(book, activity, null);

        activity.openPlayer(book, autoplay);
    }

    /**
     * Fetches the book by its id as a string. Success replaces book and, when attached, rebinds
     * the header, history, download indicator and series. Failure keeps a downloaded book open
     * silently and otherwise shows a toast and leaves the screen.
     */
    private void loadBook() {
        if (book == null) {
            return;
        }
        Call<BookResponse> call = ApiClient.getInstance().getApi().getBook(Integer.toString(book.getId()));
        call.enqueue(new Callback<BookResponse>() {
            @Override
            public void onResponse(Call<BookResponse> call, Response<BookResponse> response) {
                // Stays true for a non-2xx response, an empty body or a body without a book.
                boolean isFailed = true;
                if (response.isSuccessful()) {
                    BookResponse bookResponse = response.body();
                    if (bookResponse != null && bookResponse.getBook() != null) {
                        // The field is replaced even when detached; only the UI updates need an
                        // activity.
                        book = bookResponse.getBook();
                        isFailed = false;

                        AppCompatActivity activity = (AppCompatActivity) getActivity();
                        if (activity != null) {
                            bindBookDetails();

                            HistoryManager.getInstance().refreshHistory(book, activity, null);
                            updateDownloadIndicator();
                            // The adapter is null when the response arrives before onCreateView
                            // has run.
                            if (adapter != null) {
                                adapter.setSeries(book.getSeriesCollections());
                                updateDividers();
                            }
                        }
                    }
                }

                if (isFailed) {
                    AppCompatActivity activity = (AppCompatActivity) getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        // A downloaded book can still be played offline, so the screen stays
                        // without a message.
                        if (book.isDownloaded(activity)) {
                            return;
                        }
                        Toast.makeText(activity, getString(R.string.failed_to_load_book_data), Toast.LENGTH_SHORT).show();
                        try {
                            // popBackStackImmediate throws IllegalStateException after state is
                            // saved; the screen then stays.
                            activity.getSupportFragmentManager().popBackStackImmediate();
                        } catch (IllegalStateException e) {
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BookResponse> call, Throwable t) {
                AppCompatActivity activity = (AppCompatActivity) getActivity();
                if (activity != null && !activity.isFinishing()) {
                    if (book.isDownloaded(activity)) {
                        return;
                    }
                    Toast.makeText(activity, getString(R.string.failed_to_load_book_data), Toast.LENGTH_SHORT).show();
                    try {
                        activity.getSupportFragmentManager().popBackStackImmediate();
                    } catch (IllegalStateException e) {
                    }
                }
            }
        });
    }

    /**
     * Fills every header view from book and makes the header visible; it is a no-op while
     * detached. Purchase and free-until rows are hidden on every bind.
     */
    private void bindBookDetails() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        if (activity != null) {
            TextView title = descriptionView.findViewById(R.id.book_title);
            TextView author = descriptionView.findViewById(R.id.author);
            TextView publisher = descriptionView.findViewById(R.id.publisher);
            TextView duration = descriptionView.findViewById(R.id.duration);
            TextView readers = descriptionView.findViewById(R.id.readers);
            TextView description = descriptionView.findViewById(R.id.description);
            TextView freeUntil = descriptionView.findViewById(R.id.free_until_label);

            View purchaseLayout = descriptionView.findViewById(R.id.purchase_layout);

            purchaseLayout.setVisibility(View.GONE);
            freeUntil.setVisibility(View.GONE);

            List<ImageLink> images = book.getImages();
            if (images != null && images.size() > 0) {
                ImageLink imageLink = ImageSelector.findImageForWidth(images, -1);
                if (imageLink != null) {
                    // Picasso shows the no_cover placeholder while loading, then fits and
                    // center-crops the image into the cover view.
                    Picasso.get()
                            .load(imageLink.getAbsoluteUrl())
                            .placeholder(R.drawable.no_cover)
                            .fit()
                            .centerCrop()
                            .into(coverImage);
                }
            }

            // Publisher markup is parsed as HTML and each URLSpan is swapped through
            // LinkTextHelper; without markup the plain publish field is formatted through
            // publisher_label, and with neither the row is hidden.
            String publisherMarkup = book.getPublisherLine(true, getActivity());
            if (publisherMarkup != null && publisherMarkup.length() > 0) {
                Spanned publisherName = Html.fromHtml(publisherMarkup);
                SpannableStringBuilder ssb = new SpannableStringBuilder(publisherName);

                URLSpan spans[] = ssb.getSpans(0, publisherName.length(), URLSpan.class);
                for (URLSpan us : spans) {
                    LinkTextHelper.replaceWithLinkSpan(ssb, us, getActivity());
                }

                publisher.setText(ssb);
                publisher.setMovementMethod(LinkTextHelper.SpanLinkMovementMethod.getInstance());
                publisher.setVisibility(View.VISIBLE);
            } else if (book.getPublish() != null && book.getPublish().length() > 0){
                publisher.setVisibility(View.VISIBLE);
                publisher.setText(Html.fromHtml(getString(R.string.publisher_label, book.getPublish())));
            } else  {
                publisher.setVisibility(View.GONE);
            }

            long durationSec = book.getDuration();
            double fileSizeMb = book.getM4bFileSizeMb();
            String durationString = formatDuration(durationSec);

            // The label is filled with the formatted duration and the M4B size in megabytes.
            durationString = getString(R.string.duration_label, durationString, fileSizeMb);

            title.setText(book.getTitle());

            // Set author
            String authorMarkup = book.getAuthorText(true, getActivity());
            // With no author markup the author view is not hidden and keeps its layout text.
            if (authorMarkup != null && authorMarkup.length() > 0) {
                Spanned authorName = Html.fromHtml(authorMarkup);
                SpannableStringBuilder ssb = new SpannableStringBuilder(authorName);

                URLSpan spans[] = ssb.getSpans(0, authorName.length(), URLSpan.class);
                for (URLSpan us : spans) {
                    LinkTextHelper.replaceWithLinkSpan(ssb, us, getActivity());
                }

                // One color span covers the whole author text, link spans included.
                ssb.setSpan(new ForegroundColorSpan(
                                getResources().getColor(R.color.product_title_author_color)),
                        0, ssb.length(),
                        SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

                author.setText(ssb);
                author.setMovementMethod(LinkMovementMethod.getInstance());
            }
            duration.setText(durationString);

            String readerText = book.getReaderLine(true, getActivity());
            if (readerText != null && readerText.length() > 0) {
                // The format is applied before HTML parsing, so markup in the format string is
                // parsed too.
                readerText = getString(R.string.readers_format, readerText);

                Spanned readerName = Html.fromHtml(readerText);
                SpannableStringBuilder ssb = new SpannableStringBuilder(readerName);

                URLSpan spans[] = ssb.getSpans(0, readerName.length(), URLSpan.class);
                for (URLSpan us : spans) {
                    LinkTextHelper.replaceWithLinkSpan(ssb, us, getActivity());
                }

                readers.setText(ssb);
                readers.setMovementMethod(LinkTextHelper.SpanLinkMovementMethod.getInstance());
                readers.setVisibility(View.VISIBLE);
            } else {
                readers.setVisibility(View.GONE);
            }

            String plainDescription = book.getPlainDescription();
            // The description is trimmed; a null description clears the text.
            description.setText(plainDescription != null ? plainDescription.trim() : null);

            descriptionView.setVisibility(View.VISIBLE);

            // The action bar title is set only while the fragment is added, so a late callback
            // cannot retitle another screen.
            if (isAdded()) {
                ActionBar actionBar = activity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(getTitle());
                }
            }
        }
    }

    /**
     * reset true clears the pager and then loads the first page; false appends the next page.
     */
    private void refreshBooks(boolean reset) {
        if (reset) {
            viewModel.reset();
        }
        viewModel.loadNextPage();
    }

    /**
     * Callback from the subscription dialog: setting the flag switches later prompts to every
     * third press, then playback starts.
     */
    @Override
    public void onClosed() {
        Preferences.setLalalaLululu(true, getActivity());
        startPlayback(true);
    }

    private void showSubscriptionPrompt() {
        Activity activity = getActivity();
        if (activity == null) return;

        Analytics.reportAdsDialog("Book screen", true);
        // When this dialog's callback fires, it sets the flag that enables the every-third-press
        // prompt and starts playback. The dialog calls back this screen as its target fragment,
        // so the call reaches the screen's new instance after a recreation.
        DialogFragment dialog = SubscriptionDialogFragment.newInstance("Book screen",
                -1, false, true, this);
        // show can throw once the fragment manager has saved its state; the prompt is then
        // skipped.
        try {
            dialog.show(getFragmentManager(), SubscribeDialog.TAG);
        } catch (Throwable e) {
            // Ignore.
        }
    }


    /**
     * Formats whole hours and minutes with plural resources, dropping seconds. 3725 seconds gives
     * hours 1 and minutes 125 / 60 = 2, joined by a space; under 60 seconds both parts are zero
     * and the unknown string is returned.
     */
    private String formatDuration(long durationSec) {
        int hours = (int) (durationSec / 3600);
        int minutes = (int) (durationSec % 3600 / 60);

        StringBuilder sb = new StringBuilder();

        if (hours > 0) {
            sb.append(getResources().getQuantityString(R.plurals.hours, hours, hours));
        }
        if (minutes > 0) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(getResources().getQuantityString(R.plurals.minutes, minutes, minutes));
        }

        return sb.length() > 0 ? sb.toString() : getString(R.string.unknown);
    }

    /**
     * Copies the stored download state into the indicator and, for state 1 only, the stored
     * progress; it returns early without book, indicator or context.
     */
    private void updateDownloadIndicator() {
        if (book == null || downloadIndicator == null) return;
        Context ctx = getContext();
        if (ctx == null) return;
        int downloadState = book.getDownloadState(ctx);
        downloadIndicator.setState(downloadState);
        if (downloadState == 1) {
            downloadIndicator.setProgress(ProgressStore.getInstance().getDownProgress(book.getId()));
        }
    }

    /**
     * Shows the filled heart with the remove title when the book is a favorite, otherwise the
     * outline heart with the add title. favoriteItem must already be set by onCreateOptionsMenu.
     */
    private void updateFavoriteIcon() {
        if (book == null) {
            return;
        }
        final int res;
        final String buttonTitle;
        if (FavoritesManager.getInstance().contains(book)) {
            res = R.drawable.ic_heart;
            buttonTitle = getString(R.string.remove_from_favorites);
        } else {
            res = R.drawable.ic_heart_o;
            buttonTitle = getString(R.string.add_to_favorites);
        }
        favoriteItem.setIcon(res);
        favoriteItem.setTitle(buttonTitle);
        Drawable favoriteIcon = favoriteItem.getIcon();
        // mutate keeps the tint on this drawable instead of the shared one used elsewhere.
        favoriteIcon.mutate().setColorFilter(getResources().getColor(R.color.actionbar_text), PorterDuff.Mode.SRC_IN);
        favoriteItem.setIcon(favoriteIcon);
    }

    /**
     * Items of types 4, 5 and 2 get no divider of their own. The item right after a type 4 or 5
     * gets one. Example: the "you may like" header at position 3 gives a divider at position 4. A
     * missing type yields NO_POSITION, which matches no adapter position.
     */
    private void updateDividers() {
        // Does nothing on tablets, where no divider decoration exists, or before the view is
        // built.
        if (dividerDecoration != null && adapter != null && recyclerView != null) {
            final int seriesHeaderIndex = adapter.findPositionForType(4);
            final int youMayLikeHeaderIndex = adapter.findPositionForType(5);
            final int loadIndicatorIndex = adapter.findPositionForType(2);

            // Several types missing at once add the same NO_POSITION value, and the set keeps just
            // one copy.
            Set<Integer> skipPositions = new HashSet<Integer>();
            skipPositions.add(seriesHeaderIndex);
            skipPositions.add(youMayLikeHeaderIndex);
            skipPositions.add(loadIndicatorIndex);
            dividerDecoration.setExcludedPositions(skipPositions);

            Set<Integer> dividerPositions = new HashSet<Integer>();
            if (seriesHeaderIndex != RecyclerView.NO_POSITION) {
                dividerPositions.add(seriesHeaderIndex + 1);
            }
            if (youMayLikeHeaderIndex != RecyclerView.NO_POSITION) {
                dividerPositions.add(youMayLikeHeaderIndex + 1);
            }
            dividerDecoration.setAlternatePositions(dividerPositions);
        }
    }
}
