/*
 * Reaches the book screen by scrolling home, through route/book/<id> links with openBook, and from
 * an author credit link, then checks what that screen and My books show. Details, series books and
 * credits are waited for as they load. Several tests finish by looking for the book in the My
 * books tab that should now list it (History, Favorites), or at the author screen a credit link
 * opened. The last test drives RecommendedBooksViewModel directly, with no screen.
 */
package com.zenvivex.patephone.ui.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.AppTestRunner;
import com.zenvivex.patephone.TestApp;
import com.zenvivex.patephone.Wait;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.paging.RecommendedBooksViewModel;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.Shown;
import com.zenvivex.patephone.ui.author.AuthorFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

/** The book screen as a user reaches it: from home, from a link; its credit links and favourite. */
@RunWith(AppTestRunner.class)
public class BookScreenTest {
    /**
     * Returns as soon as BookFragment is in the container, possibly before it is resumed or
     * filled, so callers wait for the texts they need.
     */
    static MainActivity openBook(int id) {
        MainActivity activity = TestApp.launch(new Intent().setData(Uri.parse("freelibrary://route/book/" + id))).get();
        Wait.until("book screen", () -> Shown.screen(activity) instanceof BookFragment);
        return activity;
    }

    @Test
    public void bookOpensFromHomeWithServerDetailsAndEntersHistory() {
        MainActivity activity = TestApp.launch().get();
        // row climbs from the title text to the RecyclerView's child, so the click lands on the
        // whole row.
        Shown.row(Shown.scrollTo(activity, "Footsteps on Gravel")).performClick();
        Wait.until("book screen", () -> Shown.screen(activity) instanceof BookFragment);
        View screen = Shown.screen(activity).getView();
        // The description comes with the loaded details, so waiting for it comes before reading
        // the title, author and readers.
        Shown.waitText(screen, "Someone walks the garden path each night");
        assertEquals("Footsteps on Gravel", ((TextView) screen.findViewById(R.id.book_title)).getText().toString());
        assertEquals("Mara Ellison", ((TextView) screen.findViewById(R.id.author)).getText().toString());
        assertNotNull(Shown.text(screen.findViewById(R.id.readers), "Jonah Pell"));
        assertEquals("Footsteps on Gravel", activity.getSupportActionBar().getTitle().toString());

        activity.findViewById(R.id.nav_my_books).performClick();
        // The book opened above must now be listed in the History tab of My books.
        Shown.waitText(Shown.tab(activity, "History"), "Footsteps on Gravel");
    }

    @Test
    public void bookInASeriesShowsTheSeriesBooks() {
        MainActivity activity = openBook(1011);
        // The series is the row found by its name, and both series books are looked for inside
        // that row only.
        View series = Shown.row(Shown.scrollTo(activity, "The Lantern Cycle"));
        Shown.waitText(series, "Lanterns Beyond the Rim");
        Shown.waitText(series, "The Lantern Keeper");
    }

    private static ClickableSpan[] links(TextView view) {
        // Collects every ClickableSpan over the whole text. The cast needs the text to have been
        // set as a Spanned and throws ClassCastException otherwise.
        return ((Spanned) view.getText()).getSpans(0, view.length(), ClickableSpan.class);
    }

    @Test
    public void creditLinesNameTwoAuthorsAndThePublisherAndOpenTheAuthor() {
        MainActivity activity = openBook(1037);
        View screen = Shown.screen(activity).getView();
        TextView authors = Shown.waitText(screen, "Mara Ellison, Tobias Renn and others");
        // Two links for the two named authors; "and others" carries none.
        assertEquals(2, links(authors).length);
        TextView publisher = screen.findViewById(R.id.publisher);
        assertEquals("Northwind Audio", publisher.getText().toString());
        assertEquals(1, links(publisher).length);

        // The first span opens Mara Ellison, whose author screen has a Biography tab, unlike the
        // author in AuthorTest.
        links(authors)[0].onClick(authors);
        Wait.until("author screen", () -> Shown.screen(activity) instanceof AuthorFragment);
        Shown.waitText(Shown.tab(activity, "Biography"), "grew up in a port town");
        assertEquals("Mara Ellison", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void favouriteShowsInMyBooksFavourites() {
        MainActivity activity = openBook(1002);
        Shown.waitText(Shown.screen(activity).getView(), "A Key Under the Mat");
        // The menu item title switching to the remove text shows that the book has become a
        // favourite.
        shadowOf(activity).clickMenuItem(R.id.action_favorite);
        Wait.until("heart filled", () -> activity.getString(R.string.remove_from_favorites)
                .equals(shadowOf(activity).getOptionsMenu().findItem(R.id.action_favorite).getTitle().toString()));

        activity.findViewById(R.id.nav_my_books).performClick();
        Shown.waitText(Shown.tab(activity, "Favorites"), "A Key Under the Mat");
    }

    /** A reset while the next page loads (the screen recreated) starts again from the first page. */
    @Test
    public void resetDuringALoadingPageStartsAgainFromTheFirst() {
        // Built for book 1001. getItems() is read before the first loadNextPage, as an observing
        // screen would.
        RecommendedBooksViewModel model = new RecommendedBooksViewModel.Factory(1001).create(RecommendedBooksViewModel.class);
        model.getItems();
        model.loadNextPage();
        Wait.until("first page", () -> model.getItems().getValue() != null);
        List<Book> first = new ArrayList<>(model.getItems().getValue());
        // The second page is still loading when reset() runs. After the reset, the next load must
        // give a list equal to the first page alone.
        model.loadNextPage();
        model.reset();
        model.loadNextPage();
        Wait.until("first page again", () -> model.getItems().getValue() != null);
        assertEquals(first, model.getItems().getValue());
    }
}
