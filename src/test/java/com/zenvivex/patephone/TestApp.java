package com.zenvivex.patephone;

import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.PicassoProvider;
import com.zenvivex.patephone.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as the launcher does: the manifest's providers first, then its launcher activity. */
public final class TestApp {
    private TestApp() {
    }

    public static ActivityController<MainActivity> launch() {
        return launch(null);
    }

    /** @param data an app-scheme URI or extras to open, as a link or a push would; null for none */
    public static ActivityController<MainActivity> launch(Intent data) {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PicassoProvider.class);
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        if (data != null) {
            launch.setData(data.getData());
            launch.putExtras(data);
        }
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }
}
