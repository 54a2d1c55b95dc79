/*
 * Starts a JDK HttpServer on a free loopback port, points BuildConfig.API_ENDPOINT at it and
 * re-inits ApiClient so that every request goes there. The handler records each request's path and
 * headers in order and answers from the reply function the test sets. @Before also stores an
 * access token and an ad token and has UserSessionManager read them; @After restores the endpoint
 * and re-inits the client. Tests read paths and headers by index, so the indexes show the order of
 * the client's retries. The last test builds a separate Dagger AppComponent to check that its
 * client recovers the same way.
 */
package com.zenvivex.patephone.infrastructure.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.zenvivex.patephone.AppTestRunner;
import com.zenvivex.patephone.BuildConfig;
import com.zenvivex.patephone.di.component.DaggerAppComponent;
import com.zenvivex.patephone.di.module.AppModule;
import com.zenvivex.patephone.helpers.Preferences;
import com.zenvivex.patephone.model.UserSessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BiFunction;

import retrofit2.Response;

/**
 * The HTTP client's rules against a local server that records each request: headers sent, the
 * ad token taken from replies, and the two recoveries from a 400 reply, in both the app's client
 * and the Dagger graph's.
 */
@RunWith(AppTestRunner.class)
public class ApiClientTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final UserSessionManager session = UserSessionManager.getInstance();
    /**
     * Synchronized lists, since the server's handler thread adds entries while the test thread
     * reads them.
     */
    private final List<String> paths = Collections.synchronizedList(new ArrayList<>());
    private final List<Headers> headers = Collections.synchronizedList(new ArrayList<>());
    /** Given the request's path and headers, the reply as {code, body}. */
    private volatile BiFunction<String, Headers, Object[]> reply;
    private HttpServer local;
    private String endpoint;

    @Before
    public void pointClientAtLocalServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        local = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        local.createContext("/", ex -> {
            paths.add(ex.getRequestURI().getPath());
            headers.add(ex.getRequestHeaders());
            // The reply is looked up per request, so a test may change it between calls.
            Object[] r = reply.apply(ex.getRequestURI().getPath(), ex.getRequestHeaders());
            // r[1] must be a String and r[0] an Integer; any other type fails the cast inside the
            // handler.
            byte[] body = ((String) r[1]).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            // The content length is the UTF-8 byte count, not the char count.
            ex.sendResponseHeaders((Integer) r[0], body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        local.start();
        // The old endpoint is kept so that @After can restore it for the tests that follow.
        endpoint = BuildConfig.API_ENDPOINT;
        BuildConfig.API_ENDPOINT = "http://127.0.0.1:" + local.getAddress().getPort();
        // init runs after the endpoint change so that the client is built against the local
        // server.
        ApiClient.getInstance().init(context);
        // A stored session, restored the way the app does at start.
        Preferences.setAccessToken("tok-1", context);
        Preferences.setV2("ad-1", context);
        session.initialize(context);
    }

    @After
    public void restore() {
        BuildConfig.API_ENDPOINT = endpoint;
        // Re-initialising after the endpoint is restored drops the client that was aimed at the
        // local server before that server stops.
        ApiClient.getInstance().init(context);
        local.stop(0);
    }

    private int getSettings() throws Exception {
        // The synchronous execute returns the final code, after any retry the client makes.
        return ApiClient.getInstance().getApi().getSettings().execute().code();
    }

    @Test
    public void sendsSessionHeadersAndAdTokenOnlyWithoutSubscription() throws Exception {
        reply = (p, h) -> new Object[] {200, "{\"success\":true}"};
        getSettings();
        assertEquals("tok-1", headers.get(0).getFirst("X-AUTH-TOKEN"));
        assertEquals("ad-1", headers.get(0).getFirst("X-AD-TOKEN"));
        // The features header carries this fixed list in this order.
        assertEquals("F_SHARD,FREE_BOOKS,V2_CATALOG,JWT_AUTH", headers.get(0).getFirst("X-FEATURES"));

        Preferences.setExpirationDate(new Date(new Date().getTime() + 3600000), context);
        session.initialize(context);
        getSettings();
        assertEquals("tok-1", headers.get(1).getFirst("X-AUTH-TOKEN"));
        // With a subscription an hour ahead, the auth token is still sent but X-AD-TOKEN is left
        // off.
        assertNull(headers.get(1).getFirst("X-AD-TOKEN"));
    }

    @Test
    public void adTokenInAnyReplyBecomesTheSessionKey() throws Exception {
        reply = (p, h) -> new Object[] {200, "{\"success\":true,\"ad_token\":\"ad-2\"}"};
        getSettings();
        assertEquals("ad-2", session.getSessionKey());
        // An ad_token field in a successful reply replaces the session key and is also stored in
        // Preferences.
        assertEquals("ad-2", Preferences.getV2(context));
        reply = (p, h) -> new Object[] {200, "{\"success\":true}"};
        getSettings();
        assertEquals("ad-2", headers.get(1).getFirst("X-AD-TOKEN"));
        // A later reply without the field keeps ad-2 both as the header and as the key.
        assertEquals("ad-2", session.getSessionKey());
    }

    @Test
    public void accountNotFoundLogsOutAndRetriesWithoutToken() throws Exception {
        // A 400 account_not_found comes back whenever an auth token is sent, and a 200 when none
        // is.
        reply = (p, h) -> h.containsKey("X-AUTH-TOKEN")
                ? new Object[] {400, "{\"success\":false,\"code\":\"account_not_found\"}"}
                : new Object[] {200, "{\"success\":true}"};
        assertEquals(200, getSettings());
        assertEquals("/client-api/settings", paths.get(1));
        assertNull(headers.get(1).getFirst("X-AUTH-TOKEN"));
        assertNull(session.getToken());
        // The caller sees only the retried 200; the retry goes to the same path without the token,
        // which is cleared from both the session and Preferences.
        assertNull(Preferences.getAccessToken(context));
    }

    @Test
    public void missingAdTokenIsFetchedAndRequestRetriedWithIt() throws Exception {
        // With no session key, the first settings call lacks X-AD-TOKEN and gets 400
        // ad_token_required.
        session.clearSessionKey();
        reply = (p, h) -> p.endsWith("/ad/token")
                ? new Object[] {200, "{\"success\":true,\"ad_token\":\"ad-3\"}"}
                : h.containsKey("X-AD-TOKEN") ? new Object[] {200, "{\"success\":true}"}
                : new Object[] {400, "{\"success\":false,\"code\":\"ad_token_required\"}"};
        assertEquals(200, getSettings());
        assertEquals("/client-api/ad/token", paths.get(1));
        assertEquals("/client-api/settings", paths.get(2));
        assertEquals("ad-3", headers.get(2).getFirst("X-AD-TOKEN"));
        assertEquals("tok-1", headers.get(2).getFirst("X-AUTH-TOKEN"));
        assertEquals("ad-3", session.getSessionKey());
        // Order: settings (400), /client-api/ad/token (ad-3), then settings again with ad-3 and
        // the auth token kept; three requests in all, so nothing further is retried.
        assertEquals(3, paths.size());
    }

    @Test
    public void otherErrorReachesTheCallerWithItsBody() throws Exception {
        reply = (p, h) -> new Object[] {400, "{\"success\":false,\"code\":\"invalid_value\"}"};
        Response<?> response = ApiClient.getInstance().getApi().getSettings().execute();
        assertEquals(400, response.code());
        assertEquals("{\"success\":false,\"code\":\"invalid_value\"}", response.errorBody().string());
        // Any other 400 code gets no recovery: one request, and the body reaches the caller
        // unchanged.
        assertEquals(1, paths.size());
    }

    @Test
    public void graphsClientAlsoLogsOutAndRetriesWithoutToken() {
        reply = (p, h) -> h.containsKey("X-AUTH-TOKEN")
                ? new Object[] {400, "{\"success\":false,\"code\":\"account_not_found\"}"}
                : new Object[] {200, "{\"success\":true,\"genres\":[]}"};
        // A newly built graph has its own HTTP client; getGenres succeeds only through the retried
        // reply's empty genre list.
        assertTrue(DaggerAppComponent.builder().setAppModule(new AppModule(RuntimeEnvironment.getApplication())).build()
                .getGenreRepository().getGenres(0, 2).blockingFirst().isSuccess());
        // Entry 1 is the retry, sent without the auth token.
        assertNull(headers.get(1).getFirst("X-AUTH-TOKEN"));
        assertNull(session.getToken());
    }
}
