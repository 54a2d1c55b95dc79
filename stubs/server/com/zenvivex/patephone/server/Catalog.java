/*
 * Replacement server (stand-in) for the app's backend: its data set (data.json beside this file)
 * and the JSON shapes the app's model classes read. Not part of the app.
 */
package com.zenvivex.patephone.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToIntFunction;

/**
 * Indexes the data set by id in insertion-ordered maps, answers list and search queries over them,
 * and renders replies as LinkedHashMaps whose key order follows the map() call that built them.
 */
final class Catalog {
    /**
     * Each image list gets one entry per type, in this order, so every book and banner carries
     * nine image URLs.
     */
    static final String[] IMAGE_TYPES = {"card_1242", "image_1242", "image_750", "image_640", "image_320",
            "image_240", "image_180", "image_120", "image_90"};

    static final class Person { int id; String first_name, last_name, bio, description; }
    static final class Group { int id; String name; }
    /**
     * A null parent marks a top-level genre; the code looks at only one level of parents.
     */
    static final class GenreD { int id; String name; int group; Integer parent; }
    static final class BookD {
        int id, genre, duration;
        String title, description, publish;
        List<Integer> authors, readers, publishers;
        List<Map<String, String>> chapters;
    }
    static final class CollectionD { int id, genre; boolean series; String name, description; List<Integer> books; }
    /**
     * A null book gives a banner whose "book" is null.
     */
    static final class BannerD { Integer book; String route; boolean special; }
    static final class Titled { String title; List<Integer> books; }
    /**
     * Gson fills these fields from data.json by matching the JSON keys to the field names.
     */
    static final class Data {
        List<Map<String, String>> site_tokens;
        List<Person> people;
        List<Group> groups;
        List<GenreD> genres;
        List<BookD> books;
        List<CollectionD> collections;
        Titled editors_choice;
        List<BannerD> banners;
        JsonArray subscriptions, incidents;
    }

    /** What a reply depends on besides the data: the server's address, the caller's purchases, plays. */
    static final class View {
        final String base;
        final Set<Integer> purchased;
        /**
         * Maps a book id to its play count, which chart uses to order books.
         */
        final ToIntFunction<Integer> plays;

        View(String base, Set<Integer> purchased, ToIntFunction<Integer> plays) {
            this.base = base;
            this.purchased = purchased;
            this.plays = plays;
        }
    }

    final Data data;
    final Map<Integer, Person> people = new LinkedHashMap<>();
    final Map<Integer, GenreD> genres = new LinkedHashMap<>();
    final Map<Integer, BookD> books = new LinkedHashMap<>();
    final Map<Integer, CollectionD> collections = new LinkedHashMap<>();
    private final Map<Integer, Group> groups = new LinkedHashMap<>();

    /**
     * The people, groups, genres, books and collections lists must all be present in data.json,
     * since each is iterated here; a repeated id keeps its first position but takes the later
     * entry.
     */
    Catalog(Data data) {
        this.data = data;
        for (Person p : data.people) people.put(p.id, p);
        for (Group g : data.groups) groups.put(g.id, g);
        for (GenreD g : data.genres) genres.put(g.id, g);
        for (BookD b : data.books) books.put(b.id, b);
        for (CollectionD c : data.collections) collections.put(c.id, c);
    }

    /** Reads data.json from the class path, or else from stubs/server under the working directory. */
    static Catalog load(Gson gson) throws IOException {
        String name = "com/zenvivex/patephone/server/data.json";
        InputStream in = Catalog.class.getClassLoader().getResourceAsStream(name);
        // The fallback path is relative to the working directory; if that file is missing too,
        // FileInputStream throws FileNotFoundException, an IOException.
        if (in == null) in = new FileInputStream(new File("stubs/server", name));
        // Closing the reader also closes the underlying stream, whichever source it came from.
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new Catalog(gson.fromJson(r, Data.class));
        }
    }

    // ---- lists ----

    static <T> List<T> page(List<T> all, int p, int l) {
        // Page p of size l starts at p*l; for example 25 items with p=2 and l=10 give from=20 and
        // items 20 to 24, while p=3 gives an empty list. A negative p counts as page 0, and the
        // result is a subList view of all.
        int from = Math.max(0, p) * Math.max(1, l);
        return from >= all.size() ? Collections.<T>emptyList() : all.subList(from, Math.min(all.size(), from + l));
    }

    /** Whether genre g is the genre genreId or one of its sub-genres. */
    private boolean inGenre(int g, int genreId) {
        GenreD d = genres.get(g);
        // Only direct children count, so a book in a sub-sub-genre is not in its grandparent
        // genre.
        return g == genreId || (d != null && d.parent != null && d.parent == genreId);
    }

    /** Books of a genre and of its sub-genres, most played first. */
    List<BookD> chart(int genreId, final View v) {
        List<BookD> out = new ArrayList<>();
        for (BookD b : books.values()) if (inGenre(b.genre, genreId)) out.add(b);
        Collections.sort(out, new Comparator<BookD>() {
            @Override
            public int compare(BookD a, BookD b) {
                // Sorts by descending play count: if a has 5 plays and b has 3, c is -2 and a
                // comes first. Equal counts fall back to ascending id, so the order is the same on
                // every call.
                int c = v.plays.applyAsInt(b.id) - v.plays.applyAsInt(a.id);
                return c != 0 ? c : a.id - b.id;
            }
        });
        return out;
    }

    List<GenreD> subgenres(Integer parent) {
        List<GenreD> out = new ArrayList<>();
        // A null parent selects the top-level genres.
        for (GenreD g : genres.values()) if (parent == null ? g.parent == null : parent.equals(g.parent)) out.add(g);
        return out;
    }

    List<CollectionD> genreCollections(int genreId) {
        List<CollectionD> out = new ArrayList<>();
        for (CollectionD c : collections.values()) if (inGenre(c.genre, genreId)) out.add(c);
        return out;
    }

    /** Same genre first, then the rest of the same top-level genre. */
    List<BookD> recommendations(BookD book) {
        GenreD g = genres.get(book.genre);
        // The book's genre must be in the genre map, since g is dereferenced here.
        int top = g.parent != null ? g.parent : g.id;
        List<BookD> same = new ArrayList<>(), near = new ArrayList<>();
        for (BookD b : books.values()) {
            // The book itself is left out. The near list takes books of the top-level genre and
            // its other sub-genres, and both lists keep data order.
            if (b.id != book.id && b.genre == book.genre) same.add(b);
            else if (b.id != book.id && inGenre(b.genre, top)) near.add(b);
        }
        same.addAll(near);
        return same;
    }

    /** Books a person is credited on in a role (null: in any role). */
    List<BookD> credits(int personId, String role) {
        List<BookD> out = new ArrayList<>();
        for (BookD b : books.values()) {
            // A null role checks all three lists, while a role such as "reader" checks only the
            // matching one.
            if (credited(b.authors, personId, role, "author") || credited(b.readers, personId, role, "reader")
                    || credited(b.publishers, personId, role, "publisher")) out.add(b);
        }
        return out;
    }

    private static boolean credited(List<Integer> ids, int id, String role, String as) {
        // A missing list (null in the JSON) counts as no credit.
        return (role == null || role.equals(as)) && ids != null && ids.contains(id);
    }

    // ---- search ----

    static List<String> words(String s) {
        List<String> out = new ArrayList<>();
        // Lowercases with the root locale and splits on runs of anything that is not a letter or
        // digit, dropping empty pieces: "Hello, World-2" gives hello, world and 2.
        for (String w : s.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) if (!w.isEmpty()) out.add(w);
        return out;
    }

    /** Every word of the query is a word of the text, or (prefix) begins one. */
    static boolean matches(String text, String query, boolean prefix) {
        List<String> q = words(query == null ? "" : query), t = words(text == null ? "" : text);
        // An empty or punctuation-only query matches nothing.
        if (q.isEmpty()) return false;
        for (String w : q) {
            boolean found = false;
            // With prefix set, "har pot" matches "Harry Potter"; without it, every query word must
            // equal a text word.
            for (String x : t) if (prefix ? x.startsWith(w) : x.equals(w)) found = true;
            if (!found) return false;
        }
        return true;
    }

    List<BookD> findBooks(String q, boolean prefix) {
        List<BookD> out = new ArrayList<>();
        for (BookD b : books.values()) if (matches(b.title, q, prefix)) out.add(b);
        return out;
    }

    List<Person> findPeople(String q, boolean prefix, String role) {
        List<Person> out = new ArrayList<>();
        for (Person p : people.values()) {
            // People without a credit in the given role are skipped before the name is tested; the
            // name searched is first and last name joined by a space.
            if (!credits(p.id, role).isEmpty() && matches(p.first_name + " " + p.last_name, q, prefix)) out.add(p);
        }
        return out;
    }

    // ---- JSON shapes ----

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        // kv alternates String keys and values and must have even length; a repeated key keeps its
        // first position but takes the later value.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static List<Map<String, Object>> images(String base, String kind, int id) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String t : IMAGE_TYPES) out.add(map("type", t, "url", base + "/images/" + kind + "/" + id + "/" + t + ".png"));
        return out;
    }

    Map<String, Object> book(BookD b, View v) {
        return book(b, v, true);
    }

    /** A book; with series set, its series collections carry their books (these without series). */
    Map<String, Object> book(BookD b, View v, boolean series) {
        String media = v.base + "/stream/";
        List<Object> credits = new ArrayList<>();
        addCredits(credits, b.authors, "author", "Author");
        addCredits(credits, b.readers, "reader", "Reader");
        addCredits(credits, b.publishers, "publisher", "Publisher");
        List<Object> seriesList = new ArrayList<>();
        for (CollectionD c : collections.values()) {
            // Nested books are rendered with series false, so a series embeds its books once and
            // they do not embed the series again.
            if (series && c.series && c.books.contains(b.id)) {
                Map<String, Object> m = collection(c, v, false);
                // Ids in the collection that have no book are skipped.
                m.put("books", each(byIds(c.books), x -> book(x, v, false)));
                seriesList.add(m);
            }
        }
        // file_size and m4b_file_size are the same value from the duration, the preview and free
        // stream URLs are identical, and free_period_end is fixed at 0.
        return map("id", b.id, "title", b.title, "description", b.description, "publish", b.publish,
                "purchased", v.purchased.contains(b.id), "duration", b.duration,
                "file_size", Media.fileLength(b.duration), "m4b", v.base + "/media/" + b.id + "/book.mp3", "m4b_file_size", Media.fileLength(b.duration),
                "stream_url", media + "hls/" + b.id + "/fileList.m3u8",
                "preview_stream_url", media + "preview/" + b.id + ".mp3",
                "free_stream_url", media + "preview/" + b.id + ".mp3", "free_period_end", 0L,
                "images", images(v.base, "book", b.id), "authors", credits, "series_collections", seriesList);
    }

    private void addCredits(List<Object> out, List<Integer> ids, String abbr, String name) {
        if (ids == null) return;
        for (int id : ids) {
            // Every credited id must be in the people map. The null View means the nested person
            // gets no books list, so rendering a book does not recurse through its people.
            Map<String, Object> a = person(people.get(id), abbr, null);
            // Replaces any role put by person() with this credit's role.
            a.put("role", map("name", name, "abbr", abbr));
            out.add(a);
        }
    }

    /** A person; with v set, also the first page of their books. */
    Map<String, Object> person(Person p, String role, View v) {
        Map<String, Object> m = map("id", p.id, "first_name", p.first_name, "last_name", p.last_name,
                "description", p.description, "bio", p.bio, "books_number", credits(p.id, null).size());
        if (v != null) {
            // Picks "author" if the person has any author credit, else "reader" if any reader
            // credit, else "publisher" even with no publisher credit; "reader" then renders as
            // name "Reader".
            if (role == null) role = !credits(p.id, "author").isEmpty() ? "author" : !credits(p.id, "reader").isEmpty() ? "reader" : "publisher";
            m.put("role", map("name", role.substring(0, 1).toUpperCase(Locale.ROOT) + role.substring(1), "abbr", role));
            // The nested books are the first 20 credits in any role, in data order, each rendered
            // with its series.
            m.put("books", each(page(credits(p.id, null), 0, 20), b -> book(b, v)));
        }
        return m;
    }

    static <T> List<Object> each(Collection<T> list, Function<T, Object> json) {
        List<Object> out = new ArrayList<>();
        for (T t : list) out.add(json.apply(t));
        return out;
    }

    List<BookD> byIds(Collection<Integer> ids) {
        List<BookD> out = new ArrayList<>();
        // Unknown ids are skipped; the order follows ids.
        for (int id : ids) if (books.containsKey(id)) out.add(books.get(id));
        return out;
    }

    Map<String, Object> genre(GenreD g, View v) {
        // A group id that is not in the groups map renders "group" as null.
        Group grp = groups.get(g.group);
        List<BookD> all = chart(g.id, v);
        // books_number counts the whole chart including sub-genres, while books holds only its ten
        // most played.
        return map("id", g.id, "name", g.name, "books_number", all.size(),
                "group", grp == null ? null : map("id", grp.id, "name", grp.name),
                "have_subgenres", !subgenres(g.id).isEmpty(), "books", each(page(all, 0, 10), b -> book(b, v)));
    }

    Map<String, Object> collection(CollectionD c, View v, boolean withBooks) {
        // books_number counts every id in the collection, while books takes the first ten ids and
        // then drops unknown ones, so it can hold fewer.
        Map<String, Object> m = map("id", c.id, "name", c.name, "books_number", c.books.size(), "description", c.description);
        // Without books the key is still present, as an empty list.
        m.put("books", withBooks ? each(byIds(page(c.books, 0, 10)), b -> book(b, v)) : new ArrayList<Object>());
        return m;
    }

    Map<String, Object> banner(BannerD d, int index, View v) {
        BookD b = d.book == null ? null : books.get(d.book);
        // index picks the banner image folder: genreBanners passes a collection id or a book id,
        // so both end up under /images/banner/<id>/.
        return map("book", b == null ? null : book(b, v), "images", images(v.base, "banner", index),
                "route", d.route, "special", d.special);
    }

    /** A genre's banners: one per collection of the genre, then its most played book. */
    List<Object> genreBanners(int genreId, View v) {
        List<Object> out = new ArrayList<>();
        for (CollectionD c : genreCollections(genreId)) {
            BannerD d = new BannerD();
            d.route = "collection/" + c.id;
            // A collection banner has no book, only a route to the collection.
            out.add(banner(d, c.id, v));
        }
        List<BookD> top = chart(genreId, v);
        // A genre with no books gets collection banners only.
        if (!top.isEmpty()) {
            BannerD d = new BannerD();
            // The book banner uses the first entry of the chart, the most played book with the
            // lowest id among ties.
            d.book = top.get(0).id;
            d.route = "book/" + d.book;
            out.add(banner(d, d.book, v));
        }
        return out;
    }
}
