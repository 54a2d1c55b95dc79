/*
 * Opens a collection from the home strip and the list of all collections, and drives
 * GenreCollectionsViewModel with no screen. The collection test counts view type 0 rows as books
 * and expects the last row to be a book once paging has ended. The show-all test scrolls the
 * horizontal strip sideways until its "All 21 collections" entry shows. It then scrolls the opened
 * list until the 21st collection appears on the second page.
 */
package com.zenvivex.patephone.ui.collections;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.AppTestRunner;
import com.zenvivex.patephone.TestApp;
import com.zenvivex.patephone.Wait;
import com.zenvivex.patephone.paging.GenreCollectionsViewModel;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.Shown;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A collection from the home strip: its header, then its books paged until the end; all collections, paged. */
@RunWith(AppTestRunner.class)
public class CollectionsTest {
    @Test
    public void collectionOpensWithHeaderAndAllItsBooks() {
        MainActivity activity = TestApp.launch().get();
        // tap climbs from the collection name to its clickable parent or list row.
        Shown.tap(Shown.waitFor(activity, "Evening Listening"));
        Wait.until("collection screen", () -> Shown.screen(activity) instanceof CollectionFragment && Shown.screen(activity).isResumed());
        assertEquals("Evening Listening", Shown.title(activity));
        // The header's description is expected on screen along with the first book.
        Shown.waitFor(activity, "Calm stories for the end of the day.");
        Shown.waitFor(activity, "The Quiet Harbor");

        // Mountain of Echoes is scrolled to last, and the count below expects all 8 books loaded
        // by then.
        Shown.scrollTo(activity, "Mountain of Echoes");
        RecyclerView list = Shown.list(activity.findViewById(R.id.container));
        int books = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Only rows of view type 0 are counted as books.
            if (list.getAdapter().getItemViewType(i) == 0) books++;
        }
        assertEquals(8, books);
        // A last row of type 0 is a book, so nothing is appended after the books.
        assertEquals("no load-more row once all are in", 0, list.getAdapter().getItemViewType(list.getAdapter().getItemCount() - 1));
    }

    @Test
    public void showAllEntryOpensEveryCollectionPaged() {
        MainActivity activity = TestApp.launch().get();
        View strip = Shown.waitFor(activity, "Evening Listening");
        while (!(strip instanceof RecyclerView)) strip = (View) strip.getParent();
        RecyclerView collections = (RecyclerView) strip;
        Wait.until("show-all entry", () -> {
            if (Shown.find(collections, "All 21 collections") != null) return true;
            // Each try scrolls 300 pixels sideways until the show-all entry is on screen.
            collections.scrollBy(300, 0);
            return false;
        });
        Shown.tap(Shown.find(collections, "All 21 collections"));
        Wait.until("all collections", () -> Shown.screen(activity) instanceof GenreCollectionsFragment && Shown.screen(activity).isResumed());
        // Collection names show in upper case on this screen.
        Shown.waitFor(activity, "EVENING LISTENING");
        // The 21st collection is on the second page.
        Shown.scrollTo(activity, "MORNING WALKS");
    }

    /** A reset while the second page loads (the screen recreated) starts again from the first page. */
    @Test
    public void resetDuringALoadingPageStartsAgainFromTheFirst() {
        // Built with -1. After a reset during the second load, the list must hold exactly one page
        // of 20, not 20 plus the interrupted page.
        GenreCollectionsViewModel model = new GenreCollectionsViewModel.Factory(-1).create(GenreCollectionsViewModel.class);
        model.getItems();
        model.loadNextPage();
        Wait.until("first page", () -> model.getItems().getValue() != null);
        model.loadNextPage();
        model.reset();
        model.loadNextPage();
        Wait.until("first page again", () -> model.getItems().getValue() != null);
        assertEquals(20, model.getItems().getValue().size());
    }
}
