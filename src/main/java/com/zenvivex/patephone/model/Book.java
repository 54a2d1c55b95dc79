/*
 * Models one audiobook from the server and ties it to local playback and download state. Gson
 * fills the fields, and the URL getters turn relative server paths into absolute ones by prefixing
 * BuildConfig.API_ENDPOINT. getPlaybackUrl picks a full stream, an ad stream or null from the
 * session's subscription state and the purchase flag. Download checks combine the per-book state
 * kept in ProgressStore with the length of the content file on disk, and getContentDirectory
 * decides which volume holds that file. Author, reader and publisher lines are built from the
 * authors list by matching role abbreviations.
 */
package com.zenvivex.patephone.model;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.BuildConfig;
import com.zenvivex.patephone.storage.ProgressStore;
import com.zenvivex.patephone.helpers.Preferences;
import com.zenvivex.patephone.helpers.Utils;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Book implements Serializable {
    private static final long serialVersionUID = -2619335455376089892L;

    @SerializedName("id")
    private int bookId;

    @SerializedName("images")
    private List<ImageLink> images;

    @SerializedName("stream_url")
    private String streamUrl;

    @SerializedName("m4b")
    private String m4b;

    @SerializedName("m4b_file_size")
    private long m4bFileSize;

    @SerializedName("preview_stream_url")
    private String previewStreamUrl;

    @SerializedName("free_stream_url")
    private String freeStreamUrl;

    @SerializedName("free_period_end")
    private long freePeriodEnd;

    @SerializedName("publish")
    private String publish;

    @SerializedName("title")
    private String title;

    @SerializedName("authors")
    private List<Author> authors;

    @SerializedName("description")
    private String description;

    @SerializedName("purchased")
    private boolean purchased;

    @SerializedName("duration")
    private int duration;

    @SerializedName("file_size")
    private long fileSize;

    @SerializedName("series_collections")
    private List<BookCollection> seriesCollections;

    /**
     * Builds a stub with only id and title set; every other field stays null, zero or false until
     * a full copy replaces it.
     */
    public static Book create(int bookId, String bookName) {
        Book b = new Book();
        b.bookId = bookId;
        b.title = bookName;
        return b;
    }

    /**
     * Names the content file after the id, so book 42 stores "42.content" inside its content
     * directory.
     */
    private String contentFileName() {
        return bookId + ".content";
    }

    /**
     * This getter and getReaderLine both delegate to buildRoleLine, with the role abbreviations
     * "publisher" and "reader".
     */
    public String getPublisherLine(boolean isHtml, Context context) {
        return buildRoleLine("publisher", isHtml, context);
    }

    public String getReaderLine(boolean isHtml, Context context) {
        return buildRoleLine("reader", isHtml, context);
    }

    public File getContentFile(Context ctx) {
        return new File(getContentDirectory(ctx), contentFileName());
    }

    /**
     * A relative path such as "/stream/x" comes back with BuildConfig.API_ENDPOINT prepended; a
     * URI that has a scheme is returned unchanged.
     */
    public String getFreeStreamUrl() {
        Uri downloadUri = Uri.parse(freeStreamUrl);
        if (downloadUri.isAbsolute()) {
            return freeStreamUrl;
        }
        return BuildConfig.API_ENDPOINT + freeStreamUrl;
    }

    /**
     * Two books are equal when their ids match, whatever their other fields hold, so a stub from
     * create equals the full server copy of the same book.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Book) {
            Book book = (Book) obj;
            return bookId == book.bookId;
        } else {
            return false;
        }
    }

    /**
     * freePeriodEnd is read as milliseconds since the epoch, the unit Date's constructor takes; a
     * missing value of 0 gives the epoch itself.
     */
    public Date getFreePeriodEndDate() {
        return new Date(freePeriodEnd);
    }

    public int getId() {
        return bookId;
    }

    public List<ImageLink> getImages() {
        return images;
    }

    @Override
    public int hashCode() {
        // Folds the high 16 bits into the low ones while depending on the id alone, which keeps it
        // consistent with equals; id 65537 gives 65537 ^ 1 = 65536.
        return bookId ^ (bookId >>> 16);
    }

    public long getLocalTimestamp() {
        return ProgressStore.getInstance().getLocalTimestamp(bookId);
    }

    /**
     * Unlike the other stream getters, this one checks for null first and returns null when the
     * book has no m4b file.
     */
    public String getM4bUrl() {
        if (m4b != null) {
            Uri m4bUri = Uri.parse(m4b);
            if (m4bUri.isAbsolute()) {
                return m4b;
            } else {
                return BuildConfig.API_ENDPOINT + m4b;
            }
        } else {
            return null;
        }
    }

    public String getPreviewStreamUrl() {
        Uri streamUri = Uri.parse(previewStreamUrl);
        if (streamUri.isAbsolute()) {
            return previewStreamUrl;
        }
        return BuildConfig.API_ENDPOINT + previewStreamUrl;
    }

    public String getPublish() {
        return publish;
    }

    public List<BookCollection> getSeriesCollections() {
        return seriesCollections;
    }

    /**
     * Divides the byte count by 1024 twice, so 52428800 bytes give 50.0.
     */
    public double getM4bFileSizeMb() {
        return (double) m4bFileSize / 1024 / 1024;
    }

    /**
     * Subscribers and buyers get the full stream, made absolute if needed, or null if streamUrl is
     * null. Anyone else gets the ad playlist only when a preview URL exists and the session needs
     * renewal. Every other case returns null, so callers must handle it.
     */
    public String getPlaybackUrl() {
        if (UserSessionManager.getInstance().isSubscriptionActive() || purchased) {
            if (streamUrl != null) {
                Uri streamUri = Uri.parse(streamUrl);
                return streamUri.isAbsolute() ? streamUrl : BuildConfig.API_ENDPOINT + streamUrl;
            }
        } else if (previewStreamUrl != null) {
            // The ad stream is served from the host of the preview stream
            Uri previewUri = Uri.parse(previewStreamUrl);
            // A relative preview path falls back to the API endpoint; for an absolute preview URL
            // only the scheme and authority are kept and its path is dropped.
            String adDomain = BuildConfig.API_ENDPOINT;
            if (previewUri.isAbsolute()) {
                adDomain = new Uri.Builder()
                        .scheme(previewUri.getScheme())
                        .encodedAuthority(previewUri.getEncodedAuthority())
                        .build()
                        .toString();
            }
            if (UserSessionManager.getInstance().needsRenewal()) {
                return adDomain + "/stream/hls/ad/" + bookId + "/fileList.m3u8";
            }
        }
        return null;
    }

    public String getTitle() {
        return title;
    }

    /**
     * True only when a non-empty free URL exists and the end time is still in the future; an end
     * of 0 is always in the past.
     */
    public boolean hasActiveFreePeriod() {
        return freeStreamUrl != null && freeStreamUrl.length() > 0 && getFreePeriodEndDate().after(new Date());
    }

    /**
     * Because && binds tighter than ||, this reads as (non-empty streamUrl and an active
     * subscription) or needsRenewal or purchased, so renewal or purchase alone is enough even
     * without a streamUrl.
     */
    public boolean isStreamable() {
        return !TextUtils.isEmpty(streamUrl) && UserSessionManager.getInstance().isSubscriptionActive()
                || UserSessionManager.getInstance().needsRenewal()
                || purchased;
    }

    public boolean isPurchased() {
        return purchased;
    }

    /**
     * Strips HTML tags and decodes entities. On API 24 and later the overload that takes a mode
     * flag is used, and older versions use the one-argument form. A null description is returned
     * as null.
     */
    public String getPlainDescription() {
        if (description == null) {
            return null;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY).toString();
        } else {
            return Html.fromHtml(description).toString();
        }
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Returns the m4b size, the same value isDownloaded and getContentDirectory compare file
     * lengths against, not the file_size field.
     */
    public long getFileSize() {
        return m4bFileSize;
    }

    public boolean isDownloaded(Context ctx) {
        // download state 2: the content has been fully downloaded
        if (ProgressStore.getInstance().getState(bookId) == 2) {
            // The file must be at least as long as the expected m4b size, so a partial file under
            // state 2 still counts as not downloaded; with a size of 0, any existing file passes.
            File f = getContentFile(ctx);
            try {
                return f.exists() && f.length() >= m4bFileSize;
            } catch (SecurityException ignored) {}
            return false;
        }
        return false;
    }

    public void deleteLocalFiles(Context ctx) {
        // The content directory is resolved before the state is reset, because getContentDirectory
        // only looks for an existing complete external copy while the state is still 2. Resetting
        // first could send the delete to a different, empty folder.
        Utils.deleteRecursively(getContentDirectory(ctx));
        Utils.deleteRecursively(getCacheDirectory(ctx));
        ProgressStore.getInstance().setDownProgress(bookId, 0);
        ProgressStore.getInstance().setState(bookId, 0);
        // Notifies in-process listeners through a local broadcast with the action "book_removed";
        // the intent carries no book id.
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("book_removed"));
    }

    /**
     * First choice, with external saving on and state 2: the first mounted external volume whose
     * "cont<id>" folder holds a complete file. Otherwise "cont<id>" on the last mounted volume
     * reporting nonzero total space, created if needed. Last of all, the private app directory
     * named after the id.
     */
    public File getContentDirectory(Context ctx) {
        if (Preferences.isSaveToExternal(ctx)) {
            File[] dirs = ctx.getExternalFilesDirs(null);
            if (dirs != null) {
                String folderName = "cont" + bookId;
                int state = ProgressStore.getInstance().getState(bookId);

                // Prefer an external directory that already holds the complete content
                if (state == 2) {
                    for (File dir: dirs) {
                        if (Utils.isExternalStorageMounted(dir)) {
                            File targetDir = new File(dir, folderName);
                            if (targetDir.exists()) {
                                File contentFile = new File(targetDir, contentFileName());
                                if (contentFile.exists() && contentFile.length() >= m4bFileSize) {
                                    return targetDir;
                                }
                            }
                        }
                    }
                }

                // The loop keeps overwriting bestDir, so the last qualifying volume wins, not the
                // first.
                File bestDir = null;
                for (File dir: dirs) {
                    if (Utils.isExternalStorageMounted(dir)) {
                        try {
                            if (dir.getTotalSpace() > 0) {
                                bestDir = dir;
                            }
                        } catch (SecurityException ignored) {}
                    }
                }

                if (bestDir != null) {
                    File targetDir = new File(bestDir, folderName);
                    // mkdirs returns false when the folder already exists, so isDirectory accepts
                    // that case; if both fail, the internal fallback below is used.
                    if (targetDir.mkdirs() || targetDir.isDirectory()) return targetDir;
                }
            }
        }
        // Context.getDir creates the folder if it does not exist, so this fallback yields a
        // directory keyed by the id.
        return ctx.getDir(Integer.toString(bookId), Context.MODE_PRIVATE);
    }

    public List<Author> getAuthors() {
        return authors;
    }

    public int getDownloadState(Context ctx) {
        int state = ProgressStore.getInstance().getState(bookId);
        // A stale state 2 whose file is gone or short is reported as 0, while the stored state
        // itself is left unchanged.
        if (state == 2 && !isDownloaded(ctx)) {
            return 0;
        }

        return state;
    }

    /**
     * Plain-text author line, the same as getAuthorText(false, context).
     */
    public String getAuthorNames(Context context) {
        return buildRoleLine("author", false, context);
    }

    public String getAuthorText(boolean isTextHtml, Context context) {
        return buildRoleLine("author", isTextHtml,context);
    }

    /**
     * Only builds the path "<cache dir>/<id>"; the folder is not created here.
     */
    public File getCacheDirectory(Context ctx) {
        File cacheDir = ctx.getCacheDir();
        return new File(cacheDir.getPath() + File.separator + bookId);
    }

    /**
     * Applies the same role and non-empty-name filter as buildRoleLine so the two stay in step; it
     * is only called after buildRoleLine has checked authors for null.
     */
    private int countRole(String role) {
        int count = 0;
        for (Author author: authors) {
            if (author.getRole() != null && role.equals(author.getRole().abbr)) {
                String fullName = author.getFullName();
                if (fullName != null && fullName.length() > 0) {
                    count++;
                }
            }
        }
        return count;
    }

    // Joins at most two names of the given role, optionally as author links
    private String buildRoleLine(String role, boolean isHtml, Context context) {
        StringBuilder sb = new StringBuilder();
        if (authors != null) {
            int counter = 0;
            for (Author author: authors) {
                if (author.getRole() != null && role.equals(author.getRole().abbr)) {
                    String fullName = author.getFullName();
                    if (fullName != null && fullName.length() > 0) {
                        if (sb.length() == 0) {
                            if (isHtml) {
                                // Each link's href is "author/<id>/<full name>", with the name
                                // inserted as it is, and the same name is used as the link text.
                                sb.append("<a href=\"");
                                sb.append("author/");
                                sb.append(author.getId());
                                sb.append("/");
                                sb.append(fullName);
                                sb.append("\">");
                                sb.append(fullName);
                                sb.append("</a>");
                            } else {
                                sb.append(fullName);
                            }
                        } else {
                            if (isHtml) {
                                sb.append(", <a href=\"");
                                sb.append("author/");
                                sb.append(author.getId());
                                sb.append("/");
                                sb.append(fullName);
                                sb.append("\">");
                                sb.append(fullName);
                                sb.append("</a>");
                            } else {
                                sb.append(", ").append(fullName);
                            }
                        }
                        counter++;
                        // With role "author" and names A, B and C, the line becomes A, then ", B".
                        // The counter then reaches 2, and since countRole finds 3, a space and the
                        // localized "others" text are appended.
                        if (counter >= 2) {
                            // Only a further name of the same role adds the "others" suffix.
                            if (countRole(role) > 2) {
                                sb.append(" ").append(context.getString(R.string.others));
                            }
                            break;
                        }
                    }
                }
            }
        }
        return sb.toString();
    }
}
