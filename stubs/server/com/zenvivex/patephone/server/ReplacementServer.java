/*
 * Replacement server (stand-in) for the app's backend; not part of the app. It answers every
 * endpoint of infrastructure/api/ApiService from the data set beside it (data.json) and from the
 * state it keeps while it runs, plus the status page's incident list, the IP lookup, cover images
 * and audio. No account is subscribed and no book purchased unless a test calls markSubscribed
 * or markPurchased.
 */
package com.zenvivex.patephone.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.zenvivex.patephone.server.Catalog.each;
import static com.zenvivex.patephone.server.Catalog.map;
import static com.zenvivex.patephone.server.Catalog.page;

public final class ReplacementServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final List<String> PLAYLISTS = Arrays.asList("favorites", "listened", "history");
    /** Posts the server only keeps (see received): path and kind. */
    private static final String[][] RECORDED = {{"/device/register", "device"}, {"/push/track", "push"},
            {"/feedback/post", "feedback"}, {"/stat/writeDuration/bulk", "duration_stats"}, {"/ad/stat/bulk", "ad_stats"},
            {"/ad/track", "ad_event"}};
    private static volatile ReplacementServer current;

    private final HttpServer http;
    private final ExecutorService pool;
    private final Catalog catalog;
    private final SecureRandom random = new SecureRandom();
    private final List<JsonElement> incidents = new ArrayList<>();
    // State kept while the server runs; guarded by this.
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> siteAccounts = new HashMap<>();
    private final Set<String> adTokens = new HashSet<>();
    private final Map<String, List<String>> received = new HashMap<>();
    private int lastAccountId;

    static final class Account {
        final int id;
        final String merchantId, username;
        final boolean site;
        long subscribedUntil;
        String subscriptionProduct;
        boolean receivePush = true;
        long eventPosition;
        final Set<Integer> purchased = new LinkedHashSet<>();
        final Map<String, LinkedList<Integer>> playlists = new HashMap<>();
        final Map<Integer, Double> progress = new LinkedHashMap<>();
        final List<Map<String, Object>> events = new ArrayList<>();

        Account(int id, boolean site, String username) {
            this.id = id;
            this.site = site;
            this.username = username;
            this.merchantId = "m" + (100000 + id);
            for (String p : PLAYLISTS) playlists.put(p, new LinkedList<Integer>());
        }

        boolean subscribed() {
            return subscribedUntil > System.currentTimeMillis();
        }
    }

    private static final class Reply {
        final int code;
        final Map<String, Object> body;

        Reply(int code, Map<String, Object> body) {
            this.code = code;
            this.body = body;
        }
    }

    private ReplacementServer(int port) throws IOException {
        catalog = Catalog.load(GSON);
        for (JsonElement e : catalog.data.incidents) incidents.add(e);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on 127.0.0.1 (port 0: a free one); the test hooks act on the last one started. */
    public static ReplacementServer start(int port) throws IOException {
        ReplacementServer s = new ReplacementServer(port);
        current = s;
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        if (current == this) current = null;
    }

    public static void main(String[] args) throws Exception {
        ReplacementServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Replacement server at " + s.baseUrl() + "/ (app setting: -Dpatephone.api=" + s.baseUrl() + "/)");
        Thread.currentThread().join();
    }

    // ---- test hooks (a test's own call; no start, setting or data set does this) ----

    /** Gives the account holding authToken an active subscription until endMillis. */
    public static void markSubscribed(String authToken, long endMillis) {
        ReplacementServer s = running();
        synchronized (s) {
            Account a = s.account(authToken);
            a.subscribedUntil = endMillis;
            a.subscriptionProduct = s.catalog.data.subscriptions.get(0).getAsJsonObject().get("product_id").getAsString();
            s.event(a, "subscription_started", a.subscriptionProduct);
        }
    }

    /** Marks a book as bought by the account holding authToken. */
    public static void markPurchased(String authToken, int bookId) {
        ReplacementServer s = running();
        synchronized (s) {
            Account a = s.account(authToken);
            a.purchased.add(bookId);
            s.event(a, "book_purchased", String.valueOf(bookId));
        }
    }

    /** Puts an open incident first on the status page, timed now in the status page's zone (Moscow). */
    public static void addIncident(String name, String message) {
        ReplacementServer s = running();
        SimpleDateFormat moscow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        moscow.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));
        synchronized (s) {
            s.incidents.add(0, GSON.toJsonTree(map("id", s.incidents.size() + 1, "name", name, "message", message, "status", 1,
                    "visible", 1, "scheduled_at", moscow.format(new Date()))));
        }
    }

    /** Marks every incident fixed (status 4), as the status page does once an outage is over. */
    public static void fixIncidents() {
        ReplacementServer s = running();
        synchronized (s) {
            for (JsonElement e : s.incidents) e.getAsJsonObject().addProperty("status", 4);
        }
    }

    /**
     * What the server has received, in order, each as JSON {"account": id, "body": ...}. Kinds:
     * feedback, device, push, duration_stats, ad_stats, ad_event, receipts.
     */
    public static List<String> received(String kind) {
        ReplacementServer s = running();
        synchronized (s) {
            List<String> l = s.received.get(kind);
            return l == null ? Collections.<String>emptyList() : new ArrayList<>(l);
        }
    }

    private static ReplacementServer running() {
        ReplacementServer s = current;
        if (s == null) throw new IllegalStateException("no replacement server running");
        return s;
    }

    private Account account(String token) {
        Account a = accounts.get(token);
        if (a == null) throw new IllegalArgumentException("unknown token " + token);
        return a;
    }

    private void event(Account a, String name, String productId) {
        a.events.add(map("account_id", a.merchantId, "event_name", name, "event_date", System.currentTimeMillis(),
                "params", map("product_id", productId), "product_id", productId));
    }

    private void record(String kind, Account a, Object body) {
        List<String> l = received.get(kind);
        if (l == null) received.put(kind, l = new ArrayList<>());
        l.add(GSON.toJson(map("account", a == null ? null : a.id, "body", body)));
    }

    // ---- requests ----

    private final class Req {
        final HttpExchange ex;
        final String method, path;
        final Map<String, String> query;
        final byte[] body;
        String[] groups;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath();
            query = form(ex.getRequestURI().getRawQuery());
            body = readAll(ex.getRequestBody());
        }

        boolean at(String m, String pattern) {
            Matcher matcher = Pattern.compile(path.startsWith("/client-api/") ? "/client-api" + pattern : pattern).matcher(path);
            if (!m.equals(method) || !matcher.matches()) return false;
            groups = new String[matcher.groupCount() + 1];
            for (int i = 0; i < groups.length; i++) groups[i] = matcher.group(i);
            return true;
        }

        int g(int i) {
            return Integer.parseInt(groups[i]);
        }

        int q(String k, int def) {
            return query.containsKey(k) && query.get(k).matches("-?\\d{1,9}") ? Integer.parseInt(query.get(k)) : def;
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JsonElement json() {
            return JsonParser.parseString(text());
        }

        /** The body as JSON, or the fields of a form or multipart body. */
        Object payload() throws IOException {
            String type = String.valueOf(header("Content-Type"));
            return type.startsWith("multipart/") ? multipart(this) : type.startsWith("application/x-www-form") ? formOrQuery(this) : json();
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> form(String raw) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), val = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(val, "UTF-8"));
        }
        return m;
    }

    /** The named parts of a multipart/form-data body, as text. */
    private static Map<String, String> multipart(Req r) {
        Map<String, String> parts = new LinkedHashMap<>();
        String type = r.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) return parts;
        String boundary = "--" + type.substring(at + 9).replace("\"", "").split(";")[0].trim();
        String all = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (split < 0 || !name.find() || name.start() > split) continue;
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            parts.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return parts;
    }

    private void handle(HttpExchange ex) {
        try {
            Req r = new Req(ex);
            if (r.path.startsWith("/client-api/")) {
                Reply reply;
                synchronized (this) {
                    reply = api(r);
                }
                sendJson(ex, reply.code, reply.body);
            } else {
                other(r);
            }
        } catch (Exception e) {
            try {
                sendJson(ex, 500, map("success", false, "message", String.valueOf(e)));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Reply ok(Object... kv) {
        Map<String, Object> m = map("success", true);
        m.putAll(map(kv));
        return new Reply(200, m);
    }

    private static Reply fail(int code, String message) {
        return new Reply(code, map("success", false, "code", message, "message", message));
    }

    private static <T> Reply paged(Req r, String key, List<T> all, int defaultLimit, Function<T, Object> json, Object... extra) {
        int p = Math.max(0, r.q("p", 0)), l = r.q("l", defaultLimit);
        Reply reply = ok(extra);
        reply.body.put(key, each(page(all, p, l), json));
        reply.body.put("paging", map("count_all", all.size(), "page", p));
        return reply;
    }

    private int plays(int bookId) {
        int n = 0;
        for (Account a : new LinkedHashSet<>(accounts.values())) {
            if (a.progress.containsKey(bookId) || a.playlists.get("history").contains(bookId)) n++;
        }
        return n;
    }

    private Reply api(Req r) throws IOException {
        final Account acc = accounts.get(r.header("X-AUTH-TOKEN"));
        final Catalog.View v = new Catalog.View(r.header("Host") != null ? "http://" + r.header("Host") : baseUrl(), acc == null ? Collections.<Integer>emptySet() : acc.purchased, this::plays);
        final Catalog c = catalog;

        // catalogue
        if (r.at("GET", "/books/editorschoice")) {
            return paged(r, "books", c.byIds(c.data.editors_choice.books), 20, b -> c.book(b, v), "title", c.data.editors_choice.title);
        }
        if (r.at("GET", "/books/(\\d+)(/chapters|/recommendations)?")) {
            Catalog.BookD book = c.books.get(r.g(1));
            if (book == null) return fail(404, "not_found");
            if ("/chapters".equals(r.groups[2])) return ok("chapters", book.chapters == null ? new ArrayList<>() : book.chapters);
            if (r.groups[2] != null) return paged(r, "books", c.recommendations(book), 20, b -> c.book(b, v));
            return ok("book", c.book(book, v));
        }
        if (r.at("GET", "/genres")) return paged(r, "genres", c.subgenres(null), 20, g -> c.genre(g, v));
        if (r.at("GET", "/genres/(\\d+)/(subgenres|banner|books/chart/now|collections)")) {
            if (!c.genres.containsKey(r.g(1))) return fail(404, "not_found");
            switch (r.groups[2]) {
                case "subgenres":
                    return paged(r, "genres", c.subgenres(r.g(1)), 20, g -> c.genre(g, v));
                case "banner":
                    return ok("banners", c.genreBanners(r.g(1), v));
                case "collections":
                    return paged(r, "collections", c.genreCollections(r.g(1)), 20, col -> c.collection(col, v, true));
                default:
                    return paged(r, "books", c.chart(r.g(1), v), 20, b -> c.book(b, v));
            }
        }
        if (r.at("GET", "/collections(/recent)?")) {
            List<Catalog.CollectionD> all = new ArrayList<>(c.collections.values());
            if (r.groups[1] == null) return paged(r, "collections", all, 20, col -> c.collection(col, v, true));
            Collections.reverse(all);
            return ok("collections", each(page(all, 0, 10), col -> c.collection(col, v, true)));
        }
        if (r.at("GET", "/collections/(\\d+)(/books)?")) {
            Catalog.CollectionD col = c.collections.get(r.g(1));
            if (col == null) return fail(404, "not_found");
            if (r.groups[2] == null) return ok("collection", c.collection(col, v, true));
            return paged(r, "books", c.byIds(col.books), 20, b -> c.book(b, v));
        }
        if (r.at("GET", "/newandworthy/banner")) {
            List<Object> banners = new ArrayList<>();
            for (int i = 0; i < c.data.banners.size(); i++) banners.add(c.banner(c.data.banners.get(i), i + 1, v));
            return ok("banners", banners);
        }
        if (r.at("GET", "/author/(\\d+)(/books)?")) {
            Catalog.Person p = c.people.get(r.g(1));
            if (p == null) return fail(404, "not_found");
            if (r.groups[2] == null) return ok("author", c.person(p, null, v));
            return paged(r, "books", c.credits(p.id, null), 20, b -> c.book(b, v));
        }
        if (r.at("GET", "/search/(book|author|reader)(/prefix)?")) {
            String q = r.query.get("search_string");
            boolean prefix = r.groups[2] != null;
            if (r.groups[1].equals("book")) return paged(r, "books", c.findBooks(q, prefix), 1000, b -> c.book(b, v));
            final String role = r.groups[1];
            return paged(r, "authors", c.findPeople(q, prefix, role), 1000, p -> c.person(p, role, v));
        }
        if (r.at("GET", "/subscription/list")) return ok("subscriptions", c.data.subscriptions);

        // accounts
        if (r.at("POST", "/auth/createNewUser")) return login(new Account(++lastAccountId, false, null));
        if (r.at("POST", "/auth/externalToken")) {
            String token = formOrQuery(r).get("externalToken");
            Account site = siteAccounts.get(token);
            for (Map<String, String> known : c.data.site_tokens) {
                if (site == null && known.get("token").equals(token)) {
                    siteAccounts.put(token, site = new Account(++lastAccountId, true, known.get("username")));
                }
            }
            return site == null ? ok("success", false, "message", "invalid_token") : login(site);
        }
        if (r.at("POST", "/auth/playInAppLogin")) {
            record("receipts", acc, r.payload());
            return ok("success", false, "message", "no_valid_purchase");
        }
        if (r.at("GET", "/ad/token")) {
            String token = "ad-" + hex(12);
            adTokens.add(token);
            return ok("ad_token", token);
        }
        for (String[] route : RECORDED) {
            if (r.at("POST", route[0])) {
                record(route[1], acc, r.payload());
                return ok();
            }
        }

        // the caller's own account from here on
        boolean own = r.path.matches("/client-api/(settings|playlist|subscription/status|inapp|sales|firebase-contraflow)(/.*)?");
        if (own && acc == null) return fail(400, "account_not_found");
        if (r.at("GET", "/settings")) return ok("object", settings(acc));
        if (r.at("POST", "/settings")) {
            JsonObject s = r.json().getAsJsonObject();
            if (s.has("receive_push_notifications")) acc.receivePush = s.get("receive_push_notifications").getAsBoolean();
            return ok("object", settings(acc));
        }
        if (r.at("GET", "/settings/progress/all")) {
            List<Object> all = new ArrayList<>();
            for (Map.Entry<Integer, Double> e : acc.progress.entrySet()) all.add(map("product_id", e.getKey(), "progress", e.getValue()));
            return ok("progresses", all);
        }
        if (r.at("GET", "/settings/progress/(\\d+)")) {
            Double p = acc.progress.get(r.g(1));
            return ok("progress", map("product_id", r.g(1), "progress", p == null ? 0.0 : p));
        }
        if (r.at("POST", "/settings/progress(/multi)?")) {
            JsonElement body = r.json();
            JsonArray list = body.isJsonArray() ? body.getAsJsonArray() : new JsonArray();
            if (!body.isJsonArray()) list.add(body);
            for (JsonElement e : list) {
                JsonObject o = e.getAsJsonObject();
                acc.progress.put(o.get("product_id").getAsInt(), o.get("progress").getAsDouble());
            }
            return ok();
        }
        if (r.at("GET", "/playlist/(\\w+)/products")) {
            List<Integer> pl = acc.playlists.get(r.groups[1]);
            if (pl == null) return fail(404, "not_found");
            return ok("playlist", map("books", each(c.byIds(pl), b -> c.book(b, v))));
        }
        if (r.at("POST", "/playlist/(\\w+)/add/(\\d+)") || r.at("DELETE", "/playlist/(\\w+)/remove/(\\d+)")) {
            List<Integer> pl = acc.playlists.get(r.groups[1]);
            if (pl == null || !c.books.containsKey(r.g(2))) return fail(404, "not_found");
            pl.remove((Integer) r.g(2));
            if ("POST".equals(r.method)) pl.add(0, r.g(2));
            return ok();
        }
        if (r.at("GET", "/subscription/status")) return subscription(acc);
        if (r.at("POST", "/inapp/sync/play")) {
            record("receipts", acc, r.payload());
            Reply reply = subscription(acc);
            reply.body.put("message", "no_valid_purchase");
            return reply;
        }
        if (r.at("GET", "/sales/completed")) return ok("sales", each(c.byIds(acc.purchased), b -> c.book(b, v)));
        if (r.at("GET", "/firebase-contraflow/events")) {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> e : acc.events) if ((Long) e.get("event_date") > acc.eventPosition) list.add(e);
            return ok("list", list);
        }
        if (r.at("POST", "/firebase-contraflow/position")) {
            acc.eventPosition = Long.parseLong(r.query.get("position"));
            return ok();
        }
        return fail(404, "not_found");
    }

    private static Map<String, String> formOrQuery(Req r) throws IOException {
        Map<String, String> m = form(r.text());
        m.putAll(r.query);
        return m;
    }

    private Reply login(Account a) {
        String token = "tok-" + hex(16);
        accounts.put(token, a);
        return ok("token", token, "merchant_id", a.merchantId, "site_account", a.site, "username", a.username);
    }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", random.nextInt(256)));
        return sb.toString();
    }

    private static Map<String, Object> settings(Account a) {
        return map("receive_push_notifications", a.receivePush, "merchant_id", a.merchantId);
    }

    /** An account that never subscribed gets no subscription_status. */
    private static Reply subscription(Account a) {
        boolean active = a.subscribed();
        return ok("subscription_info", map("current_subscription_product_id", active ? a.subscriptionProduct : null,
                        "next_subscription_product_id", active ? a.subscriptionProduct : null,
                        "auto_renewing", active, "trial_used", false),
                "subscription_status", a.subscribedUntil == 0 ? null : map("end", a.subscribedUntil, "active", active), "show_subs", !active);
    }

    // ---- status page, IP lookup, images, audio ----

    private void other(Req r) throws IOException {
        HttpExchange ex = r.ex;
        if (r.at("GET", "/|/ip")) {
            send(ex, 200, "text/plain", ex.getRemoteAddress().getAddress().getHostAddress().getBytes(StandardCharsets.UTF_8));
        } else if (r.at("GET", "/api/v1/incidents")) {
            synchronized (this) {
                sendJson(ex, 200, map("meta", map("pagination", map("total", incidents.size())), "data", incidents));
            }
        } else if (r.at("GET", "/images/(\\w+)/(\\d+)/(\\w+)\\.png") && Arrays.asList(Catalog.IMAGE_TYPES).contains(r.groups[3])) {
            send(ex, 200, "image/png", Media.image(r.groups[1], r.g(2), r.groups[3]));
        } else if (r.at("GET", "/stream/hls/(ad/)?(\\d+)/(fileList\\.m3u8|\\d+\\.mp3)") && catalog.books.containsKey(r.g(2))) {
            int seconds = catalog.books.get(r.g(2)).duration;
            String file = r.groups[3];
            if (file.endsWith(".m3u8")) {
                send(ex, 200, "application/vnd.apple.mpegurl", Media.playlist(seconds).getBytes(StandardCharsets.UTF_8));
                return;
            }
            int i = Integer.parseInt(file.substring(0, file.indexOf('.')));
            Media.Audio segment = Media.segment(seconds, i);
            if (segment == null) notFound(ex);
            else Media.send(ex, segment, "s" + r.g(2) + "-" + i);
        } else if (r.at("GET", "/stream/preview/(\\d+)\\.mp3") && catalog.books.containsKey(r.g(1))) {
            Media.send(ex, Media.whole(Math.min(Media.SEGMENT_SECONDS, catalog.books.get(r.g(1)).duration)), "p" + r.g(1));
        } else if (r.at("GET", "/media/(\\d+)/book\\.mp3") && catalog.books.containsKey(r.g(1))) {
            boolean allowed;
            synchronized (this) {
                Account a = accounts.get(r.header("X-AUTH-TOKEN"));
                allowed = a != null && (a.subscribed() || a.purchased.contains(r.g(1)));
            }
            Media.Audio audio = Media.whole(catalog.books.get(r.g(1)).duration);
            if (allowed) Media.send(ex, audio, "b" + r.g(1) + "-" + audio.length());
            else sendJson(ex, 403, map("success", false, "message", "no_access"));
        } else {
            notFound(ex);
        }
    }

    private static void notFound(HttpExchange ex) throws IOException {
        sendJson(ex, 404, map("success", false, "message", "not_found"));
    }

    private static void sendJson(HttpExchange ex, int code, Object body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }
}
