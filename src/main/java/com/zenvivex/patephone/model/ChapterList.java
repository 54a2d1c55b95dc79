/*
 * Gson-mapped list of chapters for one recording, with lookups by playback time and by index.
 */
package com.zenvivex.patephone.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChapterList extends BaseResponse {

    private static final long serialVersionUID = -4382902590684807634L;

    @SerializedName("chapters")
    private List<Chapter> chapters;

    /**
     * Linear scan that returns the index of the last chapter whose start is at or before time,
     * assuming chapters are sorted by start. With starts 0, 60000 and 120000, time 70000 returns 1
     * and time 200000 returns 2. A time before the first start matches no pair, so it also ends at
     * the last index, 2. An empty list returns -1.
     */
    public int findChapterIndex(long time) {
        if (chapters.size() > 0) {
            int i = 0;
            Chapter previous = chapters.get(i);

            for (int index = 1; index < chapters.size(); index++) {
                Chapter current = chapters.get(index);
                if (current.getTimeMillis() > time
                        && previous.getTimeMillis() <= time) {
                    return i;
                } else {
                    i = index;
                    previous = current;
                }
            }
            return i;
        }
        return -1;
    }

    public List<Chapter> getChapters() {
        return chapters;
    }

    public int getChapterCount() {
        return chapters.size();
    }

    /**
     * Returns null for an index at or past the end instead of throwing.
     */
    public Chapter getChapter(int index) {
        if ((chapters.size() > 0) && (index < chapters.size())) {
            return chapters.get(index);
        }
        return null;
    }
}
