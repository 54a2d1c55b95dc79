/*
 * Turns in-app link strings into screens: handleLinkPath splits a link such as "book/12" into an
 * action and an id, builds the matching fragment and passes it to showFragmentOrDefer. Links
 * starting with "http", and the "url" action, go to an outside activity through an ACTION_VIEW
 * intent instead. Book links pass through showItemWithAd, which may put an interstitial ad before
 * the book. When the main activity cannot commit a fragment yet, the fragment waits in the static
 * pendingFragment until resumePendingFragment commits it.
 */
package com.zenvivex.patephone.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.PatephoneApplication;
import com.zenvivex.patephone.infrastructure.ads.AdsManager;
import com.zenvivex.patephone.infrastructure.player.PlayerService;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.model.BookCollection;
import com.zenvivex.patephone.model.Genre;
import com.zenvivex.patephone.model.UserSessionManager;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.author.AuthorFragment;
import com.zenvivex.patephone.ui.book.BookFragment;
import com.zenvivex.patephone.ui.collections.CollectionFragment;
import com.zenvivex.patephone.ui.genres.GenreFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DeepLinkRouter {
    /**
     * Holds at most one deferred fragment; a second deferral before resumePendingFragment replaces
     * the first, so only the latest request opens.
     */
    private static Fragment pendingFragment;

    private static void showItem(final Book book, final MainActivity activity) {
        showFragmentOrDefer(BookFragment.newInstance(book), activity);
    }

    /**
     * Opens the book at once when it is purchased or a subscription is active; otherwise an
     * interstitial comes first, but only while nothing is playing (state none, stopped or paused).
     * Always returns true, so callers treat the link as handled even while the ad is still
     * pending.
     */
    public static boolean showItemWithAd(final Book book, final MainActivity activity) {
        if (book.isPurchased() || UserSessionManager.getInstance().isSubscriptionActive()) {
            DeepLinkRouter.showItem(book, activity);
            if (book.getTitle() != null) {
                int ps = PlayerService.getPlaybackState();
                // The first flag is true when the player is in any state other than none, paused
                // or stopped.
                Analytics.reportBookClick(ps != PlaybackStateCompat.STATE_NONE
                                && ps != PlaybackStateCompat.STATE_PAUSED
                                && ps != PlaybackStateCompat.STATE_STOPPED,
                        false, false);
            }
        } else {
            final FrameLayout loadingIndicator =
                    activity.findViewById(R.id.main_ads_loading_indicator);
            // While something is playing the ad is skipped and the book opens straight away, with
            // the indicator hidden in case it was left visible.
            int ps = PlayerService.getPlaybackState();
            if (ps == PlaybackStateCompat.STATE_NONE
                    || ps == PlaybackStateCompat.STATE_STOPPED
                    || ps == PlaybackStateCompat.STATE_PAUSED) {
                // Show an interstitial before opening the book; open it once, whichever callback comes first
                loadingIndicator.setVisibility(View.VISIBLE);
                AdsManager.getInstance().showInterstitial(new AdsManager.InterstitialCallback() {
                    AtomicBoolean handled = new AtomicBoolean();

                    @Override
                    public void onDismissed(boolean impressionRegistered) {
                        if (handled.compareAndSet(false, true)) {
                            loadingIndicator.setVisibility(View.GONE);
                            DeepLinkRouter.showItem(book, activity);
                            // The third flag tells the two callback paths apart: false here, true
                            // when onInterstitialShown came first.
                            Analytics.reportBookClick(false, true, false);
                        }
                    }

                    @Override
                    public void onInterstitialShown() {
                        if (handled.compareAndSet(false, true)) {
                            loadingIndicator.setVisibility(View.GONE);
                            DeepLinkRouter.showItem(book, activity);
                            Analytics.reportBookClick(false, true, true);
                        }
                    }

                    @Override
                    public boolean isRewarded() {
                        return false;
                    }

                    @Override
                    public boolean waitForLoad() {
                        return true;
                    }
                });
            } else {
                loadingIndicator.setVisibility(View.GONE);
                DeepLinkRouter.showItem(book, activity);
                Analytics.reportBookClick(true, false, false);
            }
        }

        return true;
    }

    /**
     * Commits the saved fragment if a main activity is registered, and clears the slot either way,
     * so a fragment saved while no main activity exists is dropped.
     */
    public synchronized static void resumePendingFragment() {
        if (pendingFragment != null) {
            final MainActivity activity = PatephoneApplication.getMainActivity();
            if (activity != null)
                commitFragment(pendingFragment, activity);
        }

        pendingFragment = null;
    }

    /**
     * Only a MainActivity opens anything here; for it, the fragment is committed now when
     * isCommitAllowed allows it, or parked in pendingFragment for resumePendingFragment.
     */
    private static void showFragmentOrDefer(final Fragment fragment, final AppCompatActivity activity) {
        if (activity instanceof MainActivity) {
            MainActivity mainAct = ((MainActivity) activity);
            if (mainAct.isCommitAllowed())
                commitFragment(fragment, activity);
            else pendingFragment = fragment;
        }
    }

    public static boolean isAppScheme(String scheme, Context context) {
        // Null or empty schemes fail before the resource lookup; otherwise the scheme must equal
        // the app_scheme string exactly, case included.
        return !TextUtils.isEmpty(scheme) && context.getString(R.string.app_scheme).equals(scheme);
    }

    public static boolean handleLink(final String rawLink, final MainActivity activity) {
        return handleLinkPath(rawLink, activity, null);
    }

    public static boolean showCollection(BookCollection collection, final MainActivity activity) {
        showFragmentOrDefer(CollectionFragment.newInstance(collection), activity);
        return true;
    }

    /**
     * path is an optional extra handed to the book and author screens, and a third link segment
     * overrides it. Returns true only when the link became a screen, a login or a started
     * activity.
     */
    public static boolean handleLinkPath(final String rawLink, final MainActivity activity, String path) {
        // Matches both http and https; the link opens in whatever app resolves the intent, and
        // false comes back when none does or starting it throws.
        if (rawLink.startsWith("http")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rawLink));
                if (intent.resolveActivity(activity.getPackageManager()) != null)
                    activity.startActivity(intent);
                else return false;
            } catch (Exception ignored) {
                return false;
            }
            return true;
        }
        // split drops trailing empty pieces, so "book/" gives one part and is rejected below. The
        // ArrayList copy is needed because the Arrays.asList list cannot have elements removed.
        final List<String> parts = new ArrayList<String>(Arrays.asList(rawLink.split("/")));
        if (parts.size() > 1) {
            String action = parts.get(0).trim();
            String arg = parts.get(1).trim();
            if (action.length() > 0 && arg.length() > 0) {
                // A prefixed link drops the prefix, then takes the first remaining part as the
                // action and the last as the id: "route/book/12" gives action "book", arg "12",
                // and path keeps the caller's value. Unprefixed links use a third part as path:
                // "book/12/abc" gives path "abc".
                if (("auth".equals(action) || "route".equals(action)) && parts.size() > 2) {
                    parts.remove(0);
                    action = Utils.firstElement(parts);
                    arg = Utils.lastElement(parts);
                } else if (parts.size() > 2)
                    path = parts.get(2).trim();

                try {
                // Here arg is the token handed to login.
                if ("siteToken".equals(action)) {
                    UserSessionManager.getInstance().login(arg, null);
                    return true;
                } else if (arg != null && "book".equals(action)) {
                    return showItemWithAd(Book.create(Integer.parseInt(arg), path), activity);
                } else if (arg != null && "genre".equals(action)) {
                    showFragmentOrDefer(GenreFragment.newInstance(Genre.create(Integer.parseInt(arg))), activity);
                    return true;
                } else if (arg != null && "collection".equals(action)) {
                    return showCollection(BookCollection.create(Integer.parseInt(arg), null), activity);
                } else if (arg != null && ("author".equals(action) || "reader".equals(action))) {
                    showFragmentOrDefer(AuthorFragment.newInstance(Integer.parseInt(arg), path), activity);
                    return true;
                } else if ("url".equals(action)) {
                    try {
                        // Everything after the first "url/" in the raw link is the target, so it
                        // keeps the slashes that the split above broke apart.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rawLink.substring(rawLink.indexOf("url/") + 4).trim()));
                        if (intent.resolveActivity(activity.getPackageManager()) != null)
                            activity.startActivity(intent);
                        else return false;
                    } catch (Exception ignored) {
                        return false;
                    }
                    return true;
                } else if ("screen".equals(action) && "profile".equals(arg) && activity != null) {
                    activity.openProfileTab();
                    return true;
                }
                } catch (NumberFormatException ignored) {
                    // An id segment that is not a number, such as a slug, opens nothing.
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Replaces whatever the container shows and adds the change to the back stack, so Back returns
     * to the previous screen. Committing after the activity has saved its state throws, which is
     * why callers go through showFragmentOrDefer.
     */
    private static void commitFragment(final Fragment fragment, final AppCompatActivity activity) {
        final FragmentTransaction transaction = activity
                .getSupportFragmentManager()
                .beginTransaction();
        transaction.replace(R.id.container, fragment);

        transaction.addToBackStack(null);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
    }

    @Nullable
    public static String getRoutePath(Uri data) {
        if (data != null) {
            if ("route".equals(data.getHost())) {
                String path = data.getPath();
                if (path != null) {
                    path = LinkTextHelper.trimEdges(path, "/");
                    if (path.length() > 0)
                        return path;
                }
            }
        }

        return null;
    }
}
