/*
 * Plays book 1019, stores a named bookmark through the player's dialog, then opens the contents
 * screen to check that both the bookmark list and the chapter list seek playback. openContents
 * starts ContentsActivity from the intent the player fired, finds the list fragment for the
 * requested tab among the child fragments, and lays it out so that rows exist. The @After method
 * ends the playback service that each test starts.
 */
package com.zenvivex.patephone.ui.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.AppTestRunner;
import com.zenvivex.patephone.Wait;
import com.zenvivex.patephone.infrastructure.player.PlaybackTest;
import com.zenvivex.patephone.storage.BookmarkDatabase;
import com.zenvivex.patephone.storage.ProgressStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class ContentsTest {
    @After
    public void stop() {
        PlaybackTest.endService();
    }

    /**
     * One id serves both to open the player and to read its stored progress.
     */
    private static final int BOOK = 1019;

    @Test
    public void bookmarkAddedIsListedAndTakingItOrAChapterSeeksThere() {
        PlaybackTest.Running r = PlaybackTest.openAndPlay(BOOK, true);
        SeekBar bar = r.view(R.id.progress_seekbar);
        r.click(R.id.forward);
        r.click(R.id.forward);
        // The mark is whatever progress the seek bar shows once it reaches at least 60.
        PlaybackTest.playFor(r, "seek bar", () -> bar.getProgress() >= 60);
        int mark = bar.getProgress();

        r.click(R.id.button_bookmark);
        // The bookmark button's naming dialog is the latest dialog shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.bookmark_name)).setText("Harbour");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Exactly one row is expected, read through a new BookmarkDatabase helper on the player
        // activity.
        Wait.until("bookmark stored", () -> DatabaseUtils.queryNumEntries(
                new BookmarkDatabase(r.activity).getReadableDatabase(), "bookmarks") == 1);
        // Stepping back moves progress off the mark, so the seek to the bookmark can be seen.
        r.click(R.id.backward);
        r.click(R.id.backward);

        ListView bookmarks = openContents(r, 1);
        assertEquals("Harbour", ((TextView) bookmarks.getChildAt(0).findViewById(R.id.label_title)).getText().toString());
        bookmarks.performItemClick(bookmarks.getChildAt(0), 0, bookmarks.getItemIdAtPosition(0));
        // Passes only when the stored progress equals the seek bar's value from the moment the
        // bookmark was made.
        Wait.until("seek to the bookmark", () -> ProgressStore.getInstance().getPlayProgress(BOOK) == mark);

        ListView toc = openContents(r, 0);
        assertEquals(7, toc.getCount());
        // Position 3 is the fourth of the seven chapters, expected to start at 180.
        toc.performItemClick(toc.getChildAt(3), 3, toc.getItemIdAtPosition(3));
        Wait.until("seek to chapter 4", () -> ProgressStore.getInstance().getPlayProgress(BOOK) == 180);
    }

    /** Taps the contents button and returns the list of tab 0 (chapters) or 1 (bookmarks). */
    private static ListView openContents(PlaybackTest.Running r, int tab) {
        r.click(R.id.chapters_button);
        // The contents screen is built from the intent the chapters button started, since
        // Robolectric does not launch it on its own.
        ContentsActivity contents = Robolectric.buildActivity(ContentsActivity.class,
                shadowOf(r.activity).getNextStartedActivity()).setup().get();
        Class<?> type = tab == 0 ? TocFragment.class : BookmarksFragment.class;
        // A one-element array lets the lambda hand the list out; if several fragments match, the
        // last one found wins.
        ListView[] list = new ListView[1];
        Wait.until("contents tab " + tab, () -> {
            // The list fragments are children of the fragments in the activity's manager, so both
            // levels are searched.
            for (Fragment f : contents.getSupportFragmentManager().getFragments()) {
                for (Fragment child : f.getChildFragmentManager().getFragments()) {
                    if (type.isInstance(child)) {
                        list[0] = ((ListFragment) child).getListView();
                    }
                }
            }
            return list[0] != null;
        });
        // Without a measure and layout pass the list has no child rows, and getChildAt would
        // return null.
        list[0].measure(1000, 2000);
        list[0].layout(0, 0, 1000, 2000);
        return list[0];
    }
}
