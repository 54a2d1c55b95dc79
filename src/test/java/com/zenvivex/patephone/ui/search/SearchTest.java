/*
 * Tests search from the bottom bar: typing shows prefix matches, submitting shows whole-word
 * matches, and results are split across tabs. type sets the query on the options menu's
 * SearchView, with or without submitting. page picks the resumed child fragment of the search
 * screen as the visible tab, and inPage and tab wait on it before finding text or checking the
 * pager title.
 */
package com.zenvivex.patephone.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.AppTestRunner;
import com.zenvivex.patephone.TestApp;
import com.zenvivex.patephone.Wait;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.Shown;
import com.zenvivex.patephone.ui.author.AuthorFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Search from the bottom bar: prefix results while typing, whole words on submit, in three tabs. */
@RunWith(AppTestRunner.class)
public class SearchTest {
    /**
     * Set by the test before any helper runs, since every helper reads it.
     */
    private MainActivity activity;

    private void type(String query, boolean submit) {
        SearchView view = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView();
        view.setQuery(query, submit);
    }

    /** The search tab the user sees: the one resumed page of the pager. */
    private View page() {
        // Only the pager page the user sees is resumed, so the first resumed child is taken as the
        // visible one.
        for (Fragment f : Shown.screen(activity).getChildFragmentManager().getFragments()) {
            if (f.isResumed()) return f.getView();
        }
        return null;
    }

    private TextView inPage(String text) {
        // The text is looked up again after the wait because the page may be rebuilt between
        // checks.
        Wait.until("\"" + text + "\" in the tab", () -> Shown.find(page(), text) != null);
        return Shown.find(page(), text);
    }

    private void tab(String title) {
        Shown.tap(Shown.waitFor(activity, title));
        // The tab counts as shown only when the visible page's parent pager is on the page with
        // this title.
        Wait.until(title + " tab", () -> page() != null && page().getParent() != null
                && ((ViewPager) page().getParent()).getAdapter().getPageTitle(((ViewPager) page().getParent()).getCurrentItem()).equals(title));
    }

    @Test
    public void typingShowsPrefixResultsAndSubmitShowsWholeWordResults() {
        activity = TestApp.launch().get();
        activity.findViewById(R.id.nav_search).performClick();
        Wait.until("search screen", () -> Shown.screen(activity) instanceof SearchPagerFragment && Shown.screen(activity).isResumed());

        type("harb", false);
        inPage("The Quiet Harbor");
        inPage("The Harbor Poems");

        // Submitting "harb" finds nothing, since whole words are matched and "harb" is only a
        // prefix.
        type("harb", true);
        inPage("Nothing found");
        assertNull(Shown.find(page(), "The Quiet Harbor"));

        type("harbor", true);
        inPage("The Harbor Poems");

        type("oduya", true);
        tab("Readers");
        // The name is shown on two lines, so the match includes the line break.
        inPage("Cal\nOduya");
        tab("Authors");
        Shown.tap(inPage("Cal\nOduya"));
        Wait.until("author screen", () -> Shown.screen(activity) instanceof AuthorFragment && Shown.screen(activity).isResumed());
        Shown.tap(Shown.waitFor(activity, "Biography"));
        Shown.waitFor(activity, "Cal Oduya has travelled by river, train and kite.");
        // The author screen's title shows the name on a single line.
        assertEquals("Cal Oduya", Shown.title(activity));
    }
}
