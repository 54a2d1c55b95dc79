/*
 * Robolectric tests of the home screen's banner pager against the replacement server. The page
 * count depends on subscription state, the chosen banner image depends on the screen width, and a
 * toast appears when there is no network. The carousel helper waits until the pager's adapter
 * reports the expected count, then steps through every page so each page view is built before a
 * test searches it. The first test relies on the UserSessionManager singleton outliving one
 * launch, so the subscription must be active before the second activity starts.
 */
package com.zenvivex.patephone.ui.noteworthy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.AppTestRunner;
import com.zenvivex.patephone.TestApp;
import com.zenvivex.patephone.Wait;
import com.zenvivex.patephone.helpers.ImageSelector;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.model.ImageLink;
import com.zenvivex.patephone.model.UserSessionManager;
import com.zenvivex.patephone.server.ReplacementServer;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.shared.ImageType;
import com.zenvivex.patephone.ui.Shown;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The home carousel holds every banner of the server, and the ad slot only for unpaid users. */
@RunWith(AppTestRunner.class)
public class CarouselTest {
    /**
     * Returns the pager set back to page 0, after every page up to pages - 1 has been made current
     * once.
     */
    private static ViewPager carousel(MainActivity activity, int pages) {
        // Each check looks the pager up again, since the pager or its adapter may not exist yet
        // when the launch returns.
        Wait.until(pages + " carousel pages", () -> {
            ViewPager pager = activity.findViewById(R.id.pager_banners);
            return pager != null && pager.getAdapter() != null && pager.getAdapter().getCount() == pages;
        });
        ViewPager pager = activity.findViewById(R.id.pager_banners);
        // Swiped through, as a user would: every page is built.
        for (int i = 0; i < pages; i++) {
            pager.setCurrentItem(i, false);
            Wait.until("page " + i, () -> true);
        }
        pager.setCurrentItem(0, false);
        return pager;
    }

    @Test
    public void unpaidUsersSeeTheAdSlotBesideEveryBannerAndSubscribersNoSlot() {
        MainActivity unpaid = TestApp.launch().get();
        // Four pages for an unpaid user against three for a subscriber below: the extra page is
        // the ad slot.
        ViewPager pager = carousel(unpaid, 4);
        Wait.until("ad shown", () -> Shown.find(pager, "Ad") != null);

        UserSessionManager session = UserSessionManager.getInstance();
        // The subscription is marked on the server by token, so an anonymous account must exist
        // first.
        session.ensureSession(null);
        Wait.until("anonymous account", () -> session.getToken() != null);
        // The end lies 86,400,000 ms (24 hours) ahead, so the subscription is still running when
        // the client asks.
        ReplacementServer.markSubscribed(session.getToken(), System.currentTimeMillis() + 86400000L);
        // The client has to refetch before the next launch, which builds its carousel from the
        // active flag.
        session.fetchSubscriptionState(null);
        Wait.until("subscription", session::isSubscriptionActive);

        MainActivity subscriber = TestApp.launch().get();
        assertNull(Shown.find(carousel(subscriber, 3), "Ad"));
    }

    @Test
    public void bannerPageTakesTheImageForTheScreensWidth() throws Exception {
        MainActivity activity = TestApp.launch().get();
        // Fetched synchronously with execute(), the image list is the one the first banner page is
        // given.
        List<ImageLink> images = ApiClient.getInstance().getApi().getNewAndWorthyBanner().execute().body().getBanners().get(0).getImages();
        // A page not laid out yet, as the pager adapter builds it; the screen is 320 px wide.
        ImageView image = activity.getLayoutInflater().inflate(R.layout.layout_banner, new FrameLayout(activity), false).findViewById(R.id.image_view);
        assertEquals(ImageType.image_320, ImageSelector.findImageForView(images, image).getType());
    }

    @Test
    public void withoutNetworkTheHomeSaysItCouldNotLoad() {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network makes the device look offline before the home screen starts
        // loading.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TestApp.launch();
        // The launch alone triggers the home load, so the error toast comes without any tap.
        Wait.until("failure told", () -> ShadowToast.showedToast(app.getString(R.string.stub_unknown_network_error)));
    }
}
