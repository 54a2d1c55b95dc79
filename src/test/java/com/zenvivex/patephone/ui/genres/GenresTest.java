/*
 * Opens genres from the bottom bar or from route/genre/<id> links and checks what each genre
 * screen lists. books() counts rows of view type 2 in the first shown list under the container.
 * The paging tests expect 20 after the first page and 25 after the second, with a last row of type
 * 3 while more remain and type 2 once all are in. Layout mode, refresh and the tablet grid are
 * checked through the options menu, the child fragment's refresh listener and the
 * GridLayoutManager's span lookup.
 */
package com.zenvivex.patephone.ui.genres;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.AppTestRunner;
import com.zenvivex.patephone.TestApp;
import com.zenvivex.patephone.Wait;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.Shown;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Genres from the bottom bar: a genre with sub-genres shows them, one without shows its books; paging. */
@RunWith(AppTestRunner.class)
public class GenresTest {
    /**
     * Taps the named genre in the genres list, waits for a resumed GenreFragment and checks its
     * title before handing the activity back.
     */
    private static MainActivity openGenre(String name) {
        MainActivity activity = TestApp.launch().get();
        activity.findViewById(R.id.nav_genres).performClick();
        Shown.tap(Shown.waitFor(activity, name));
        Wait.until(name + " screen", () -> Shown.screen(activity) instanceof GenreFragment && Shown.screen(activity).isResumed());
        assertEquals(name, Shown.title(activity));
        return activity;
    }

    @Test
    public void genreWithSubGenresShowsThemWithBookStripsOrAsAList() {
        MainActivity activity = openGenre("Fiction");
        Shown.waitFor(activity, "Mystery");
        Shown.waitFor(activity, "Science Fiction");
        // A book title on screen shows that the sub-genres are listed with book strips.
        Shown.waitFor(activity, "The Quiet Harbor");

        // The layout switch hides the books, so waiting for the book title to vanish shows the
        // plain list.
        shadowOf(activity).clickMenuItem(R.id.action_layout_mode);
        Wait.until("plain list", () -> Shown.find(activity.findViewById(R.id.container), "The Quiet Harbor") == null);
        Shown.waitFor(activity, "Mystery");
        // The item's title now offers switching back.
        assertEquals("Show with books", shadowOf(activity).getOptionsMenu().findItem(R.id.action_layout_mode).getTitle().toString());

        Shown.tap(Shown.waitFor(activity, "Mystery"));
        Wait.until("Mystery screen", () -> "Mystery".equals(Shown.title(activity)));
        // The Mystery screen lists Footsteps on Gravel further down.
        Shown.scrollTo(activity, "Footsteps on Gravel");
    }

    @Test
    public void genreWithoutSubGenresShowsCollectionsAndBooks() {
        MainActivity activity = openGenre("Children");
        Shown.waitFor(activity, "Short Stories for Small Listeners");
        Shown.scrollTo(activity, "The Sleepy Bear");
        // A genre without sub-genres has no layout mode item in its menu at all.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_layout_mode));
    }

    @Test
    public void genreBooksPageByTwentyUntilAllAreShown() {
        MainActivity activity = TestApp.launch(new Intent().setData(Uri.parse("freelibrary://route/genre/1"))).get();
        Wait.until("first page", () -> books(activity) == 20);
        RecyclerView list = Shown.list(activity.findViewById(R.id.container));
        // A last row of type 3 follows the books while more remain, here 20 of 25.
        assertEquals(3, list.getAdapter().getItemViewType(list.getAdapter().getItemCount() - 1));

        // Each try scrolls 500 pixels. The count must reach 25, so the second page adds 5.
        Wait.until("second page", () -> {
            list.scrollBy(0, 500);
            return books(activity) == 25;
        });
        // A last row of type 2 is a book, so nothing is left to load.
        assertEquals(2, list.getAdapter().getItemViewType(list.getAdapter().getItemCount() - 1));
    }

    @Test
    public void scrollingOnAsAPullRefreshesGenreBooksKeepsTheList() {
        MainActivity activity = TestApp.launch(new Intent().setData(Uri.parse("freelibrary://route/genre/1"))).get();
        Wait.until("first page", () -> books(activity) == 20);
        // The pulled spinner calls the screen's refresh listener; the user keeps scrolling.
        ((SwipeRefreshLayout.OnRefreshListener) Shown.screen(activity).getChildFragmentManager().findFragmentById(R.id.root_container)).onRefresh();
        Shown.list(activity.findViewById(R.id.container)).scrollBy(0, 500);
        // After the refresh and a scroll, the list must settle at one page of 20, not empty and
        // not 40.
        Wait.until("books again", () -> books(activity) == 20);
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onATabletBooksShareGridRowsUnderFullWidthHeaders() {
        MainActivity activity = TestApp.launch(new Intent().setData(Uri.parse("freelibrary://route/genre/2"))).get();
        Shown.waitFor(activity, "Short Stories for Small Listeners");
        Wait.until("books", () -> books(activity) == 8);
        GridLayoutManager grid = (GridLayoutManager) Shown.list(activity.findViewById(R.id.container)).getLayoutManager();
        // Three columns: position 1 spans all three as a full-width header, and position 2 takes
        // one as a book.
        assertEquals(3, grid.getSpanCount());
        assertEquals(3, grid.getSpanSizeLookup().getSpanSize(1));
        assertEquals(1, grid.getSpanSizeLookup().getSpanSize(2));
    }

    private static int books(MainActivity activity) {
        RecyclerView list = Shown.list(activity.findViewById(R.id.container));
        int books = 0;
        // list is null until a shown RecyclerView exists, and the count is then 0.
        for (int i = 0; list != null && i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == 2) books++;
        }
        return books;
    }
}
