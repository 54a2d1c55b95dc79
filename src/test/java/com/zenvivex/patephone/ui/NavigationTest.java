/*
 * Drives the bottom bar of a launched MainActivity and checks, through Shown, which fragment sits
 * in the container, the action bar title and the tab's selected state. The first test walks all
 * five tabs in a fixed order that ends at home. The second test pushes a genre screen from the
 * genres list and checks that back pops it.
 */
package com.zenvivex.patephone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.AppTestRunner;
import com.zenvivex.patephone.TestApp;
import com.zenvivex.patephone.Wait;
import com.zenvivex.patephone.ui.genres.GenresFragment;
import com.zenvivex.patephone.ui.genres.GenreFragment;
import com.zenvivex.patephone.ui.mybooks.MyBooksPagerFragment;
import com.zenvivex.patephone.ui.noteworthy.NoteworthyFragment;
import com.zenvivex.patephone.ui.profile.ProfileFragment;
import com.zenvivex.patephone.ui.search.SearchPagerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The bottom bar: each tab opens its screen, titled in the toolbar; back returns through pushed screens. */
@RunWith(AppTestRunner.class)
public class NavigationTest {
    @Test
    public void eachTabOpensItsScreenWithItsTitle() {
        MainActivity activity = TestApp.launch().get();
        // tabs and screens are parallel arrays: index i pairs a tab id with the fragment class it
        // must open, so both must keep the same order and length.
        int[] tabs = {R.id.nav_genres, R.id.nav_my_books, R.id.nav_search, R.id.nav_profile, R.id.nav_home};
        Class<?>[] screens = {GenresFragment.class, MyBooksPagerFragment.class, SearchPagerFragment.class,
                ProfileFragment.class, NoteworthyFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            TextView tab = activity.findViewById(tabs[i]);
            tab.performClick();
            Class<?> screen = screens[i];
            // Waits for both the class and the resumed state, since a fragment can be in the
            // container before it is resumed. The tab's text serves as the wait label and as the
            // expected title.
            Wait.until(tab.getText() + " screen", () -> screen.isInstance(Shown.screen(activity)) && Shown.screen(activity).isResumed());
            assertEquals(tab.getText().toString(), Shown.title(activity));
            assertTrue(tab.isSelected());
        }
    }

    @Test
    public void backLeavesAPushedScreenForTheTabUnderIt() {
        MainActivity activity = TestApp.launch().get();
        activity.findViewById(R.id.nav_genres).performClick();
        // "History" is a genre in the list. tap climbs from the text to its clickable parent or
        // list row.
        Shown.tap(Shown.waitFor(activity, "History"));
        Wait.until("genre screen", () -> Shown.screen(activity) instanceof GenreFragment && Shown.screen(activity).isResumed());
        assertEquals("History", Shown.title(activity));

        // Back must pop only the pushed genre screen and leave the genres tab, titled "Genres".
        activity.onBackPressed();
        Wait.until("genres again", () -> Shown.screen(activity) instanceof GenresFragment && Shown.screen(activity).isResumed());
        assertEquals("Genres", Shown.title(activity));
    }
}
