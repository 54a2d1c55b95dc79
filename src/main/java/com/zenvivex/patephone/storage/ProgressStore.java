/*
 * Process-wide singleton that keeps per-product progress in MMKV's default instance, under keys of
 * the form "<prefix>/<productId>". The prefixes are s (state), pp (play progress), dp (download
 * progress), lts and sts (timestamps). init must run before any other method, because each
 * accessor uses the MMKV field that init sets. migrateFromLegacy copies rows from the old SQLite
 * store into these keys. uploadPendingProgress and reportProgress read play progress and send it
 * to the server, ignoring the result.
 */
package com.zenvivex.patephone.storage;

import android.content.Context;
import android.os.Process;
import android.util.SparseArray;

import com.zenvivex.patephone.helpers.Preferences;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.model.BaseResponse;
import com.zenvivex.patephone.model.ProductProgress;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProgressStore {
    /**
     * Volatile, so the double-checked locking in getInstance never hands out a partly built
     * object.
     */
    private static volatile ProgressStore instance;

    private MMKV store;

    private ProgressStore() {
    }

    public static ProgressStore getInstance() {
        // Reading the field once into a local skips a second volatile read on the fast path, when
        // the instance already exists.
        ProgressStore localInstance = instance;
        if (localInstance == null) {
            synchronized (ProgressStore.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new ProgressStore();
                }
            }
        }
        return localInstance;
    }

    /**
     * Needs init first. Every legacy book gets five keys, so book 12 writes lts/12, sts/12, s/12,
     * pp/12 and dp/12.
     */
    public void migrateFromLegacy(Context context) {
        LegacyStorageDatabase legacyStorage = new LegacyStorageDatabase(context);
        SparseArray<BookProgress> legacyProgress = legacyStorage.loadBookStates();
        for (int index = 0; index < legacyProgress.size(); index++) {
            int key = legacyProgress.keyAt(index);
            BookProgress progress = legacyProgress.get(key);
            store.encode(buildKey("lts", key), progress.localTimestamp);
            store.encode(buildKey("sts", key), progress.serverTimestamp);
            store.encode(buildKey("s", key), progress.state);
            store.encode(buildKey("pp", key), progress.playProgress);
            store.encode(buildKey("dp", key), progress.downProgress);
        }
        // The flag is set even when the legacy read returned nothing, for example after a
        // SQLiteException.
        Preferences.setKvDb(true, context);
    }

    public void init(Context context) {
        MMKV.initialize(context);
        store = MMKV.defaultMMKV();
    }

    public int getState(int productId) {
        // 0 is returned for products that have no stored state.
        return store.decodeInt(buildKey("s", productId), 0);
    }

    /**
     * Sends the current stored play progress, 0 if none, and ignores the response or failure.
     */
    public void reportProgress(int productId) {
        ProductProgress progress = new ProductProgress(productId, getPlayProgress(productId));
        ApiClient.getInstance().getApi().updateProgress(progress).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
            }
        });
    }

    public long getLocalTimestamp(int productId) {
        return store.decodeLong(buildKey("lts", productId), 0L);
    }

    public void setPlayProgress(int productId, int progress) {
        store.encode(buildKey("pp", productId), progress);
    }

    public void uploadPendingProgress() {
        // Each call starts a new low-priority thread, so the key scan and the batch build stay off
        // the caller's thread.
        new Thread(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            // allKeys can return null, and then nothing is sent.
            String[] keys = store.allKeys();
            if (keys == null) {
                return;
            }
            List<ProductProgress> items = new ArrayList<>();
            for (String key : keys) {
                // Only products with an lts key are sent, and in this class only migrateFromLegacy
                // writes lts keys. For "lts/42" the split gives ["lts", "42"], so productId is 42.
                if (key.startsWith("lts")) {
                    // Keys have the form "<prefix>/<productId>"
                    int productId = Integer.parseInt(key.split("/")[1]);
                    int progress = getPlayProgress(productId);
                    // Products with zero or unset play progress are left out of the batch.
                    if (progress > 0) {
                        ProductProgress productProgress = new ProductProgress();
                        productProgress.setProductId(productId);
                        productProgress.setProgress(progress);
                        items.add(productProgress);
                    }
                }
            }

            if (items.size() > 0) {
                // The callback ignores the result, and no keys are cleared, so the same items are
                // sent again on the next call.
                ApiClient.getInstance().getApi().updateProgressBatch(items).enqueue(new NoopProgressCallback(this));
            }
        }).start();
    }

    public void setState(int productId, int state) {
        store.encode(buildKey("s", productId), state);
    }

    public int getPlayProgress(int productId) {
        return store.decodeInt(buildKey("pp", productId), 0);
    }

    public void setDownProgress(int productId, int progress) {
        store.encode(buildKey("dp", productId), progress);
    }

    public int getDownProgress(int productId) {
        return store.decodeInt(buildKey("dp", productId), 0);
    }

    private static String buildKey(String prefix, int productId) {
        // Locale.US keeps %d in ASCII digits whatever the device locale, so buildKey("pp", 7)
        // always gives "pp/7" and keys stay stable.
        return String.format(Locale.US, "%s/%d", prefix, productId);
    }
}
