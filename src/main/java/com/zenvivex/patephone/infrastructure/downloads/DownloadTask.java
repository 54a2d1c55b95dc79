/*
 * Downloads a book's audio file in the background, encrypts it as it is written, and resumes a
 * partial download. doInBackground reads the header of an existing file to learn how many content
 * bytes are stored. It asks the server for the rest and appends to the file if the header still
 * matches the response's length, last-modified time and ETag. Otherwise it deletes the file and
 * writes a new header. Progress and the final result go out as local broadcasts tagged with
 * bookId, which doInBackground sets before either callback runs.
 */
package com.zenvivex.patephone.infrastructure.downloads;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.helpers.Analytics;
import com.zenvivex.patephone.helpers.Logger;
import com.zenvivex.patephone.helpers.Preferences;
import com.zenvivex.patephone.helpers.Utils;
import com.zenvivex.patephone.infrastructure.player.FileHeader;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.model.UserSessionManager;
import com.google.android.exoplayer2.upstream.crypto.AesFlushingCipher;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Random;

import javax.crypto.Cipher;

final class DownloadTask extends AsyncTask<Book, Integer, Boolean> {
  private static final int BUFFER_SIZE = 4096;
  /**
   * Set in doInBackground and read by both broadcasts and getBookId; it stays 0 if the book is
   * null.
   */
  private int bookId;
  /**
   * Percent from 0 to 100, sent in the finished broadcast.
   */
  private int progress = 0;
  /**
   * Set only when free space is short, so that onPostExecute shows a toast.
   */
  private boolean noSpaceLeft = false;

  private Context context;

  DownloadTask(Context context) {
    this.context = context;
  }

  @Override
  protected Boolean doInBackground(Book... params) {
    Book book = params[0];
    if (book == null) {
      return false;
    }
    bookId = book.getId();
    boolean result;
    String fileUrl;
    FileHeader fileHeader = null;
    HttpURLConnection connection = null;
    RandomAccessFile outputFile = null;
    InputStream stream = null;
    boolean firstRequest = true;
    long offset = 0;
    try {
      Analytics.reportDownloadToExternal(Preferences.isSaveToExternal(context));
      File outfile = book.getContentFile(context);
      fileUrl = book.getM4bUrl();
      // A missing file means a fresh download, and opening it in "rw" mode creates it.
      firstRequest = !outfile.exists();
      outputFile = new RandomAccessFile(outfile, "rw");
      if (!firstRequest) {
        byte[] fileHeaderBytes = new byte[FileHeader.HEADER_SIZE];
        if (outputFile.read(fileHeaderBytes, 0, FileHeader.HEADER_SIZE) != -1) {
          fileHeader = FileHeader.parse(fileHeaderBytes);
          // The first 100 bytes of the file hold the header, the rest is downloaded content
          offset = outputFile.length() - 100;
        } else {
          // An existing but empty file has no header, so it is handled like a new download.
          firstRequest = true;
        }
      }
      // Compares free space with the bytes still needed. With a file size of 5000 and an offset of
      // 3000, 2000 bytes must be free.
      if (outfile.getFreeSpace() < book.getFileSize() - offset) {
        noSpaceLeft = true;
        result = false;
      } else if (book.getFileSize() - offset == 0) {
        // When nothing is left to fetch, the task reports success at 100 percent without making a
        // network call.
        result = true;
        progress = 100;
      } else if (UserSessionManager.getInstance().isSubscriptionActive() || book.isPurchased()) {
        // The request is made only for an active subscription or a purchased book; otherwise the
        // result is false.
        URL url = new URL(fileUrl);
        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("X-CLIENT-IDENTIFIER", "pateclone_freelibrary_android");
        connection.setRequestProperty("X-APPSFLYER-UID", Utils.appsFlyerUid);
        connection.setRequestProperty("User-Agent", Utils.userAgent);
        connection.setRequestProperty("X-FEATURES", "F_SHARD,FREE_BOOKS,V2_CATALOG,JWT_AUTH");

        UserSessionManager userSessionManager = UserSessionManager.getInstance();
        if (userSessionManager.getToken() != null) {
          connection.setRequestProperty("X-AUTH-TOKEN", userSessionManager.getToken());
        }

        if (Utils.sessionToken != null) {
          connection.setRequestProperty("X-DEVICE-ID", Utils.sessionToken);
        }

        if (!firstRequest) {
          // A resumed download asks only for the missing tail; an offset of 3000 sends
          // "bytes=3000-".
          connection.addRequestProperty("Range", String.format(Locale.US, "bytes=%d-", offset));
        }
        stream = new BufferedInputStream(connection.getInputStream());
        byte[] outputBytes = new byte[BUFFER_SIZE];
        byte[] data = new byte[BUFFER_SIZE];
        int count;
        int progress_count = 0;
        // getContentLengthLong only exists from API 24, so older devices use the int length.
        long lengthOfFile =
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                ? connection.getContentLength()
                : connection.getContentLengthLong();
        // An unknown length (-1) falls back to the book's size. A ranged response reports only the
        // remaining bytes, so the offset is added back to give the full length.
        if (lengthOfFile == -1) {
          lengthOfFile = book.getFileSize();
        } else {
          lengthOfFile += offset;
        }
        long lastModified = connection.getLastModified();
        String etagHeader = connection.getHeaderField("ETag");
        // Quotes are stripped so the value compares equal to what the header stores; a fixed value
        // is used when the server sends no ETag.
        String etag =
            TextUtils.isEmpty(etagHeader)
                ? "57f1ed2f-3083900"
                : etagHeader.replace("\"", "");
        long dataOffset;
        // If the stored header still matches the server's file, writing continues at the end of
        // the file and reuses the stored data offset.
        if (!firstRequest && fileHeader != null && fileHeader.matches(lengthOfFile, lastModified, etag)) {
          dataOffset = fileHeader.getDataOffset();
          outputFile.seek(outputFile.length());
        } else {
          if (outfile.exists()) {
            outputFile.close();
            //noinspection ResultOfMethodCallIgnored
            outfile.delete();
            // The server's copy changed under a ranged request, so the download starts over.
            if (offset > 0) return doInBackground(params);
            outputFile = new RandomAccessFile(outfile, "rw");
          }
          // A new random data offset is saved in the header, so later resumes can restart the
          // cipher at the same position.
          Random rnd = new SecureRandom();
          dataOffset = rnd.nextLong();

          FileHeader newHeader = new FileHeader();
          newHeader.setFileLength(170706246617784253L);
          newHeader.setDataOffset(dataOffset);
          newHeader.setModifiedTime(lengthOfFile);
          newHeader.setChecksum(lastModified);
          newHeader.setKey(etag);
          // The plain header and its encrypted form are written before any content, so content
          // starts after them.
          outputFile.write(newHeader.toBytes());
          outputFile.write(
              newHeader.encrypt(
                  Utils.deriveKeyByIdPrefix(bookId, context),
                  Utils.deriveKeyByIdSuffix(bookId, context),
                  Preferences.isNewEncryption(context)));
        }

        byte[] key = Utils.deriveKeyByIdPrefix(book.getId(), context);
        // The cipher starts at dataOffset plus the content offset, so bytes added on resume
        // continue the same stream as the bytes already stored.
        AesFlushingCipher cipher =
            new AesFlushingCipher(Cipher.ENCRYPT_MODE, key, dataOffset, offset);
        while ((count = stream.read(data)) != -1) {
          cipher.update(data, 0, count, outputBytes, 0);

          outputFile.write(outputBytes, 0, count);
          offset += count;
          progress_count++;
          // Percent of the full length; 2500 of 10000 bytes gives 25.
          progress = (int) (((double) offset / (double) lengthOfFile) * 100);
          // Progress is published every 30 chunks (about 120 KB with 4096-byte reads), and
          // cancellation is only checked at those points.
          if (progress_count >= 30) {
            publishProgress(progress);
            if (isCancelled()) {
              break;
            }
            progress_count = 0;
          }
        }
        // Cancellation counts as failure even if the loop reached the end of the stream.
        result = !isCancelled();
      } else {
        result = false;
      }
    } catch (Exception e) {
      // Any exception gives false, and the partial file stays on disk for a later resume.
      Logger.logVerbose(this, "Failed to download book: " + e);
      result = false;
    } finally {
      try {
        if (outputFile != null) {
          outputFile.close();
        }
      } catch (IOException ignored) {

      }

      try {
        if (stream != null) {
          stream.close();
        }
      } catch (IOException ex) {
        Logger.logWarning(this, "Failed to close input stream: " + ex);
      }
      if (connection != null) {
        connection.disconnect();
      }
    }
    return result;
  }

  @Override
  protected void onProgressUpdate(Integer... values) {
    int progress = values[0];
    // Each update carries the book id, so receivers can tell concurrent downloads apart.
    Intent intent = new Intent("dlmgr.dlprgrsch");
    intent.putExtra("dlmgr.bookid", bookId);
    intent.putExtra("dlmgr.progress", progress);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  @Override
  protected void onPostExecute(Boolean result) {
    Intent intent = new Intent("dlmgr.finished");
    intent.putExtra("dlmgr.dlst", result);
    intent.putExtra("dlmgr.bookid", bookId);
    intent.putExtra("dlmgr.progress", progress);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    // The toast runs here because onPostExecute is on the main thread.
    if (noSpaceLeft) Toast.makeText(context, R.string.no_space_left, Toast.LENGTH_SHORT).show();
    // The context is released so the finished task no longer holds a reference to it.
    context = null;
  }

  public int getBookId() {
    return bookId;
  }
}
