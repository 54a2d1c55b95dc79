/*
 * Tests the UserSessionManager singleton against the replacement server: anonymous registration, a
 * subscription that lapses at its server-set end, site login, logout and purchase sync. Each test
 * registers first through the register helper, which blocks until the callback answers. The
 * session singleton and Preferences form the shared state that the assertions read back.
 */
package com.zenvivex.patephone.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenvivex.patephone.AppTestRunner;
import com.zenvivex.patephone.Wait;
import com.zenvivex.patephone.helpers.Preferences;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.server.ReplacementServer;
import com.zenvivex.patephone.sync.HistoryManager;
import com.zenvivex.patephone.sync.ListenedManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/** UserSessionManager against the replacement server: registration, subscription expiry, logout. */
@RunWith(AppTestRunner.class)
public class SessionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final UserSessionManager session = UserSessionManager.getInstance();

    /**
     * The callback's Boolean lands in an AtomicReference; null means the server has not answered
     * yet, so Wait polls until it is set, and then the answer must be true.
     */
    private void register() {
        AtomicReference<Boolean> result = new AtomicReference<>();
        session.registerAnonymously(result::set);
        Wait.until("registration", () -> result.get() != null);
        assertTrue(result.get());
    }

    @Test
    public void anonymousRegistrationStoresTheServersAccount() throws Exception {
        // The test expects no token before registration, so it relies on a session that starts
        // empty.
        assertNull(session.getToken());
        register();
        assertNotNull(session.getToken());
        assertEquals(session.getToken(), Preferences.getAccessToken(context));
        // The server knows the stored token and names the same account.
        ProfileResponse profile = ApiClient.getInstance().getApi().getSettings().execute().body();
        // The profile the server returns for the stored token names that same token as its
        // merchantId.
        assertEquals(profile.getSettings().merchantId, session.getStoredToken());
    }

    @Test
    public void subscriptionIsActiveOnlyUntilItsExpiry() throws Exception {
        register();
        // The end is set only 1.5 s ahead so the test can wait past it.
        long end = new Date().getTime() + 1500;
        ReplacementServer.markSubscribed(session.getToken(), end);
        AtomicReference<Integer> code = new AtomicReference<>();
        session.fetchSubscriptionState(code::set);
        Wait.until("subscription state", () -> code.get() != null);
        // Code 0 is the success answer from fetchSubscriptionState.
        assertEquals(0, (int) code.get());
        assertTrue(session.isSubscriptionActive());
        // The expiry is kept to the exact millisecond the server was given.
        assertEquals(end, Preferences.getExpirationDate(context).getTime());

        // Sleeps until 50 ms past the end; with no further server call, the check must go by the
        // clock alone.
        Thread.sleep(end - new Date().getTime() + 50);
        assertFalse(session.isSubscriptionActive());
    }

    @Test
    public void siteLoginReplacesTheSessionOnlyWhenTheServerAccepts() {
        register();
        String anonymous = session.getToken();
        AtomicReference<Boolean> result = new AtomicReference<>();
        // The server refuses an unknown token, and the session keeps the anonymous token.
        session.login("no-such-token", result::set);
        Wait.until("refused login", () -> result.get() != null);
        assertFalse(result.get());
        assertEquals(anonymous, session.getToken());

        // Cleared so the next wait sees the second answer, not the earlier false.
        result.set(null);
        session.login("site-7f3a9c41", result::set);
        Wait.until("site login", () -> result.get() != null);
        assertTrue(result.get());
        assertTrue(session.isSiteAccount());
        assertNotEquals(anonymous, session.getToken());
        assertEquals(session.getToken(), Preferences.getAccessToken(context));
    }

    @Test
    public void logoutClearsSessionAndLists() throws Exception {
        register();
        // A book fetched from the server gives both lists an item the server knows.
        Book book = ApiClient.getInstance().getApi().getBook("1001").execute().body().getBook();
        ListenedManager.getInstance().add(book, context, null);
        HistoryManager.getInstance().refreshHistory(book, context, null);
        // Both lists fill asynchronously, so the test waits until each has an item.
        Wait.until("lists filled", () -> !ListenedManager.getInstance().getItems(context).isEmpty()
                && !HistoryManager.getInstance().getItems(context).isEmpty());

        // Logout clears everything synchronously, since the checks follow it with no wait.
        session.logout();
        assertNull(session.getToken());
        assertNull(Preferences.getAccessToken(context));
        assertNull(session.getStoredToken());
        assertTrue(ListenedManager.getInstance().getItems(context).isEmpty());
        assertTrue(HistoryManager.getInstance().getItems(context).isEmpty());
    }

    @Test
    public void purchaseSyncAnswersWhenTheReplyHasNoSubscriptionStatus() {
        register();
        AtomicReference<Integer> code = new AtomicReference<>();
        // The arguments are the SKUs, the purchase JSON and the signatures, one each; the server's
        // reply has no subscription status, and the expected answer is still code 0.
        session.subscribe(Collections.singletonList("sku"), new ArrayList<>(Collections.singletonList("{\"orderId\":\"o-1\"}")),
                new ArrayList<>(Collections.singletonList("signature")), code::set);
        Wait.until("purchase sync", () -> code.get() != null);
        assertEquals(0, (int) code.get());
    }
}
