/*
 * Puts books into the user's favourites and listened lists through FavoritesManager and
 * ListenedManager, then opens My books tabs with Shown.tab and checks what they show. The filter
 * test types into the toolbar search and expects every tab narrowed by title or author, with case
 * ignored. The removal test long-presses a row and picks the dialog's first item. It checks the
 * list first and then the server's favourites playlist.
 */
package com.zenvivex.patephone.ui.mybooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.AppTestRunner;
import com.zenvivex.patephone.TestApp;
import com.zenvivex.patephone.Wait;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.sync.FavoritesManager;
import com.zenvivex.patephone.sync.ItemListManager;
import com.zenvivex.patephone.sync.ListenedManager;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.Shown;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

/** My books: the user's lists from the server, the shared filter, removal by long press. */
@RunWith(AppTestRunner.class)
public class MyBooksTest {
    /**
     * JUnit builds a new instance for each test, so each test launches its own activity.
     */
    private final MainActivity activity = TestApp.launch().get();

    private void add(ItemListManager list, int bookId) throws Exception {
        // Fetches the full book synchronously: execute() blocks and body() must be non-null before
        // it can be added.
        Book book = ApiClient.getInstance().getApi().getBook(String.valueOf(bookId)).execute().body().getBook();
        AtomicBoolean done = new AtomicBoolean();
        // Only these two managers are handled; any other ItemListManager fails the cast with
        // ClassCastException.
        if (list instanceof FavoritesManager) ((FavoritesManager) list).add(book, activity, () -> done.set(true));
        else ((ListenedManager) list).add(book, activity, () -> done.set(true));
        // add reports completion through the callback, and the test goes on only after it has run.
        Wait.until("book " + bookId + " added", done::get);
    }

    private View openMyBooks(String tab) {
        activity.findViewById(R.id.nav_my_books).performClick();
        // Returns the resumed page view of the named tab.
        return Shown.tab(activity, tab);
    }

    private void filter(String query) {
        MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.action_my_search);
        search.expandActionView();
        // The user types after the field has opened (it restores the last query when it opens).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((SearchView) search.getActionView()).setQuery(query, false);
        // Runs the queued main-looper work so the new query reaches the tabs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void filterNarrowsEveryTabByTitleOrAuthorIgnoringCase() throws Exception {
        // Favourites get 1001 and 1004 and listened gets 1001 and 1002; the filters below show The
        // Quiet Harbor as the book in both.
        add(FavoritesManager.getInstance(), 1001);
        add(FavoritesManager.getInstance(), 1004);
        add(ListenedManager.getInstance(), 1001);
        add(ListenedManager.getInstance(), 1002);
        View favourites = openMyBooks("Favorites");
        Shown.waitText(favourites, "The Clockmaker's Alibi");

        // An upper-case query still matches "The Quiet Harbor", so matching ignores case.
        filter("HARBOR");
        Shown.waitText(favourites, "The Quiet Harbor");
        assertNull(Shown.text(favourites, "The Clockmaker's Alibi"));
        // The result label holds the number of matches: one.
        assertEquals("1", ((TextView) favourites.findViewById(R.id.search_result_label)).getText().toString());
        View listened = Shown.tab(activity, "Listened");
        Shown.waitText(listened, "The Quiet Harbor");
        assertNull(Shown.text(listened, "A Key Under the Mat"));

        // "renn" is in neither shown title, so keeping The Clockmaker's Alibi shows that matching
        // also covers the author.
        filter("renn");
        favourites = Shown.tab(activity, "Favorites");
        Shown.waitText(favourites, "The Clockmaker's Alibi");
        assertNull(Shown.text(favourites, "The Quiet Harbor"));

        filter("");
        Shown.waitText(favourites, "The Quiet Harbor");
        // An empty query hides the result bar again.
        assertEquals(View.GONE, favourites.findViewById(R.id.search_result_layout).getVisibility());
    }

    @Test
    public void longPressRemovesAFavourite() throws Exception {
        add(FavoritesManager.getInstance(), 1001);
        add(FavoritesManager.getInstance(), 1004);
        View favourites = openMyBooks("Favorites");
        // performLongClick returns true only when a listener handled it.
        assertTrue(Shown.row(Shown.waitText(favourites, "The Quiet Harbor")).performLongClick());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The Quiet Harbor", shadowOf(dialog).getTitle().toString());
        // The dialog's first item removes the book.
        shadowOf(dialog).clickOnItem(0);

        Wait.until("row gone", () -> Shown.text(favourites, "The Quiet Harbor") == null);
        assertNotNull(Shown.text(favourites, "The Clockmaker's Alibi"));
        // The row goes before the removal reaches the server.
        Wait.until("removal on the server", () -> {
            try {
                return ApiClient.getInstance().getApi().getPlaylistProducts("favorites").execute().body().getBooks().size() == 1;
            } catch (java.io.IOException e) {
                // Wraps IOException because the lambda cannot throw a checked exception, so a
                // failed call fails the test.
                throw new AssertionError(e);
            }
        });
    }
}
