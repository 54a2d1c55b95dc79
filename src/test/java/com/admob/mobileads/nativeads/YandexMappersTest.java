/*
 * Feeds fake Yandex ads, built as dynamic proxies, through YandexAdMapperFactory. The test checks
 * that the app-install mapper carries the title, icon bitmap and domain and has no images. It
 * checks that the unified mapper has no icon when the ad has none, and that trackViews binds the
 * container while untrackView removes the click listener the binding set.
 */
package com.admob.mobileads.nativeads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;

import com.yandex.mobile.ads.nativeads.NativeAdAssets;
import com.yandex.mobile.ads.nativeads.NativeAdImage;
import com.yandex.mobile.ads.nativeads.NativeAdViewBinder;
import com.yandex.mobile.ads.nativeads.NativeGenericAd;
import com.zenvivex.patephone.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The mediation's mappers carry a Yandex ad's assets and images, and hand it the views to track. */
@RunWith(AppTestRunner.class)
public class YandexMappersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Records, in order, every view the fake ad was bound to.
     */
    private final List<View> bound = new ArrayList<>();

    /** A loaded Yandex ad with these assets (by getter name); bound to a view, it takes its clicks. */
    private NativeGenericAd ad(Map<String, Object> assets) {
        // Each NativeAdAssets getter is answered by looking up its method name in the map, so an
        // asset left out reads as null.
        Object adAssets = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{NativeAdAssets.class},
                (proxy, method, args) -> assets.get(method.getName()));
        return (NativeGenericAd) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{NativeGenericAd.class},
                (proxy, method, args) -> {
                    // Any other call on the fake ad is treated as a bind, and its first argument
                    // is read as the view binder.
                    if (method.getName().equals("getAdAssets")) return adAssets;
                    View view = ((NativeAdViewBinder) args[0]).getNativeAdView();
                    bound.add(view);
                    // The click listener makes the binding visible to the test, and its later
                    // removal shows that the view was untracked.
                    view.setOnClickListener(v -> { });
                    return null;
                });
    }

    @Test
    public void mappersCarryAssetsAndImagesAndTheAdTracksTheViews() {
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        Map<String, Object> assets = new HashMap<>();
        assets.put("getTitle", "Green tea");
        assets.put("getDomain", "tea.example");
        assets.put("getIcon", new NativeAdImage(icon));
        YandexAppInstallAdMapper install = new YandexAdMapperFactory().createAppInstallAdMapper(context, ad(assets), null);
        assertEquals("Green tea", install.getHeadline());
        assertSame(icon, ((BitmapDrawable) install.getIcon().getDrawable()).getBitmap());
        // No image asset is given, so the image list is expected to be empty.
        assertTrue(install.getImages().isEmpty());
        assertEquals("tea.example", install.getExtras().getString("domain"));

        // Without the icon key, getIcon on the fake assets returns null, and the unified mapper
        // must then report no icon.
        assets.remove("getIcon");
        YandexUnifiedAdMapper unified = new YandexAdMapperFactory().createUnifiedAdMapper(context, ad(assets), null);
        assertNull(unified.getIcon());
        View container = new FrameLayout(context);
        unified.trackViews(container, new HashMap<>(), new HashMap<>());
        // Exactly one bind is expected, and it must be with the container itself.
        assertEquals(Collections.singletonList(container), bound);
        assertTrue(container.hasOnClickListeners());
        unified.untrackView(container);
        assertFalse(container.hasOnClickListeners());
    }
}
