/*
 * Opens an author through the route/author/102 link and checks what the author screen lays out:
 * its title, no Biography tab, all ten books and the row divider. The divider test reads the
 * decoration offset that RecyclerView gives the second child. It then draws the list onto a bitmap
 * so the decoration sets its drawable's bounds, which are read back through reflection from the
 * field named divider.
 */
package com.zenvivex.patephone.ui.author;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.AppTestRunner;
import com.zenvivex.patephone.TestApp;
import com.zenvivex.patephone.Wait;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.Shown;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

/** An author link: an author without a biography shows the books alone, without tabs. */
@RunWith(AppTestRunner.class)
public class AuthorTest {
    @Test
    public void authorLinkOpensTheAuthorsBooks() {
        MainActivity activity = TestApp.launch(new Intent().setData(Uri.parse("freelibrary://route/author/102"))).get();
        Wait.until("author screen", () -> Shown.screen(activity) instanceof AuthorFragment);
        Shown.waitFor(activity, "Lanterns of the North");
        // Drift sits further down. scrollTo scrolls the first shown list 300 pixels per try until
        // it appears.
        Shown.scrollTo(activity, "Drift");
        assertEquals("Tobias Renn", Shown.title(activity));
        assertNull(Shown.find(activity.findViewById(R.id.container), "Biography"));
        // An adapter count of exactly 10 means no extra row was appended after the books.
        assertEquals("all ten books, no load-more row", 10, Shown.list(activity.findViewById(R.id.container)).getAdapter().getItemCount());
    }

    @Test
    public void secondBookMakesRoomForTheDividerAboveIt() {
        MainActivity activity = TestApp.launch(new Intent().setData(Uri.parse("freelibrary://route/author/102"))).get();
        Shown.waitFor(activity, "Lanterns of the North");
        RecyclerView list = Shown.list(activity.findViewById(R.id.container));
        int divider = activity.getDrawable(android.R.drawable.divider_horizontal_bright).getIntrinsicHeight();
        // The second child (index 1) must be offset by exactly the divider drawable's intrinsic
        // height.
        assertEquals(divider, list.getLayoutManager().getTopDecorationHeight(list.getChildAt(1)));
        // The divider is drawn in that room, above the last shown book, not over its top.
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        // These bounds are the ones set during the draw above, which is why the draw has to come
        // first.
        Drawable drawn = ReflectionHelpers.getField(list.getItemDecorationAt(0), "divider");
        View last = list.getChildAt(list.getChildCount() - 1);
        // The bounds span the divider's height and end at the row's top. For example, a 2-pixel
        // divider above a row at top 200 gives top 198 and bottom 200.
        assertEquals(last.getTop() - divider, drawn.getBounds().top);
        assertEquals(last.getTop(), drawn.getBounds().bottom);
    }
}
