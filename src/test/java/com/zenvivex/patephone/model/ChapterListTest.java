/*
 * Checks that a ChapterList parsed by Gson from the server's JSON maps a playback time in
 * milliseconds to the last chapter starting at or before it, and that getChapter answers null past
 * the end.
 */
package com.zenvivex.patephone.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;

import org.junit.Test;

/** The chapter found for a playback time, from chapters as the server sends them (timecodes). */
public class ChapterListTest {
    private static ChapterList parse(String chapters) {
        // Wraps the given chapter objects in the server's success/chapters envelope; an empty
        // argument gives an empty array.
        return new Gson().fromJson("{\"success\":true,\"chapters\":[" + chapters + "]}", ChapterList.class);
    }

    @Test
    public void findsLastChapterStartingAtOrBeforeTime() {
        ChapterList list = parse("{\"name\":\"One\",\"timecode\":\"00:00:00.000\"},"
                + "{\"name\":\"Two\",\"timecode\":\"00:01:00.000\"},"
                + "{\"name\":\"Three\",\"timecode\":\"01:02:03.500\"}");
        assertEquals(0, list.findChapterIndex(59999));
        assertEquals(1, list.findChapterIndex(60000));
        // The third timecode, 01:02:03.500, is 3600000 + 120000 + 3000 + 500 = 3723500 ms, so one
        // millisecond earlier is still chapter 1.
        assertEquals(1, list.findChapterIndex(3723499));
        assertEquals(2, list.findChapterIndex(3723500));
        assertEquals(2, list.findChapterIndex(99999999));
        assertEquals("Three", list.getChapter(2).getName());
        assertNull(list.getChapter(3));
    }

    @Test
    public void emptyListFindsNothing() {
        ChapterList list = parse("");
        // With no chapters there is no index to return, and -1 stands for none.
        assertEquals(-1, list.findChapterIndex(1000));
        assertNull(list.getChapter(0));
    }
}
