/*
 * Launches the app through TestApp and waits until the home fragment and two named sections are
 * showing. It then prints the toolbar title, the container's texts and the bottom tab labels, and
 * asserts that the title is Home.
 */
package com.zenvivex.patephone;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.Shown;
import com.zenvivex.patephone.ui.noteworthy.NoteworthyFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;

/** The README's start command: the app from its launcher, printing what its first screen shows. */
@RunWith(AppTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartsMainActivityWithHome() {
        MainActivity activity = TestApp.launch().get();
        // The home content comes from the server, so the main looper is pumped until it arrives.
        Wait.until("home screen", () -> Shown.screen(activity) instanceof NoteworthyFragment);
        Shown.waitFor(activity, "Editors' Choice");
        Shown.waitFor(activity, "Evening Listening");

        System.out.println("Toolbar: " + Shown.title(activity));
        for (String text : Shown.texts(activity.findViewById(R.id.container), new ArrayList<>())) {
            System.out.println("  " + text);
        }
        // The parent of the nav_home item holds all tab items, so its texts are the tab labels.
        System.out.println("Tabs: " + Shown.texts((View) activity.findViewById(R.id.nav_home).getParent(), new ArrayList<>()));
        assertEquals("Home", Shown.title(activity));
    }
}
