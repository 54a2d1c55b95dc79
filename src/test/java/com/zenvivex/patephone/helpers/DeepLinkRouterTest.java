/*
 * Drives MainActivity either through its launch intent or through a direct
 * DeepLinkRouter.handleLink call, then checks which fragment the Shown helpers report on screen.
 * Both the intent's data link and its "route" extra lead into the router. A link whose id segment
 * is a slug leaves the default noteworthy screen in place. The last test needs the order pause,
 * save state, stop before the link arrives, then restart, start, resume, because the screen change
 * is held back until the activity is resumed.
 */
package com.zenvivex.patephone.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zenvivex.patephone.AppTestRunner;
import com.zenvivex.patephone.TestApp;
import com.zenvivex.patephone.Wait;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.Shown;
import com.zenvivex.patephone.ui.collections.CollectionFragment;
import com.zenvivex.patephone.ui.genres.GenreFragment;
import com.zenvivex.patephone.ui.noteworthy.NoteworthyFragment;
import com.zenvivex.patephone.ui.profile.ProfileFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

/** Links and push routes open their screens; a screen opened while the activity is stopped waits for its resume. */
@RunWith(AppTestRunner.class)
public class DeepLinkRouterTest {
    @Test
    public void appSchemeLinkOpensItsScreen() {
        // The freelibrary scheme with a route path is what the router reads; 203 is the collection
        // id.
        MainActivity activity = TestApp.launch(new Intent().setData(Uri.parse("freelibrary://route/collection/203"))).get();
        Wait.until("collection screen", () -> Shown.screen(activity) instanceof CollectionFragment);
        Shown.waitFor(activity, "Voices of the Past");
        // The link gives only the id: the loaded collection titles the screen.
        assertEquals("Voices of the Past", Shown.title(activity));
        // A book title of the collection shows that its content loaded, beyond the screen being
        // created.
        Shown.waitFor(activity, "Roads of the Old Empire");
    }

    @Test
    public void linkWithASlugForItsIdOpensNothing() {
        MainActivity activity = TestApp.launch(new Intent().setData(Uri.parse("freelibrary://route/book/the-quiet-harbor"))).get();
        Wait.until("idle", () -> true);
        assertTrue(Shown.screen(activity) instanceof NoteworthyFragment);
    }

    @Test
    public void pushRouteOpensTheProfileTab() {
        // With no data link, the route comes from the "route" extra, as a push message would carry
        // it.
        MainActivity activity = TestApp.launch(new Intent().putExtra("route", "screen/profile")).get();
        // Waiting for isResumed too keeps the title check from reading the toolbar before the
        // fragment has set it.
        Wait.until("profile screen", () -> Shown.screen(activity) instanceof ProfileFragment && Shown.screen(activity).isResumed());
        assertEquals("Profile", Shown.title(activity));
    }

    @Test
    public void linkHandledWhileStoppedOpensOnResume() {
        ActivityController<MainActivity> controller = TestApp.launch();
        MainActivity activity = controller.get();
        // Saving instance state before stop is the point after which fragment transactions can no
        // longer be committed, which is the case where the router must hold the screen back.
        controller.pause().saveInstanceState(new Bundle()).stop();

        // handleLink accepts the link and returns true even though no screen changes while the
        // activity is stopped.
        assertTrue(DeepLinkRouter.handleLink("genre/2", activity));
        Wait.until("idle", () -> true);
        assertTrue(Shown.screen(activity) instanceof NoteworthyFragment);

        // Bringing the activity back through restart, start and resume is what lets the held genre
        // screen open.
        controller.restart().start().resume();
        Wait.until("genre screen on resume", () -> Shown.screen(activity) instanceof GenreFragment);
        // Scrolling to a book title shows the genre screen loaded genre 2's list.
        Shown.scrollTo(activity, "Pip and the Paper Boat");
    }
}
