// Stand-in: a Robolectric shadow for MMKV's native library (Android-only), values kept in memory.
package com.zenvivex.patephone.shadows;

import com.tencent.mmkv.MMKV;
import com.tencent.mmkv.MMKVLogLevel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

/**
 * MMKV's libmmkv.so is built for Android (bionic) and cannot load on a desktop JVM. This shadow
 * replaces its native methods with in-memory maps, so code that uses MMKV runs under Robolectric.
 * Registered for every test by shadows=... in src/test/resources/robolectric.properties
 * (or per test class with @Config(shadows = ShadowMMKV.class), which costs a new sandbox).
 */
@Implements(MMKV.class)
public class ShadowMMKV {
    private static final Map<Long, Map<String, Object>> stores = new ConcurrentHashMap<>();
    private static final Map<String, Long> handles = new ConcurrentHashMap<>();

    @Resetter
    public static void reset() {
        stores.clear();
        handles.clear();
    }

    private static Map<String, Object> store(long handle) {
        return stores.computeIfAbsent(handle, h -> new HashMap<>());
    }

    @Implementation
    protected static String doInitialize(String rootDir, String cacheDir, MMKV.LibLoader loader, MMKVLogLevel logLevel, boolean wantLogRedirecting) {
        // what the real method does, less System.loadLibrary and jniInitialize
        ReflectionHelpers.setStaticField(MMKV.class, "rootDir", rootDir);
        return rootDir;
    }

    @Implementation
    protected static long getMMKVWithID(String mmapID, int mode, String cryptKey, String rootPath, long expectedCapacity) {
        return handles.computeIfAbsent(mmapID, id -> (long) handles.size() + 1);
    }

    @Implementation
    protected static long getDefaultMMKV(int mode, String cryptKey) {
        return getMMKVWithID("mmkv.default", mode, cryptKey, null, 0);
    }

    @Implementation protected boolean encodeString(long h, String key, String value) { store(h).put(key, value); return true; }
    @Implementation protected String decodeString(long h, String key, String def) { Object v = store(h).get(key); return v instanceof String ? (String) v : def; }
    @Implementation protected boolean encodeInt(long h, String key, int value) { store(h).put(key, value); return true; }
    @Implementation protected int decodeInt(long h, String key, int def) { Object v = store(h).get(key); return v instanceof Integer ? (Integer) v : def; }
    @Implementation protected boolean encodeLong(long h, String key, long value) { store(h).put(key, value); return true; }
    @Implementation protected long decodeLong(long h, String key, long def) { Object v = store(h).get(key); return v instanceof Long ? (Long) v : def; }
    @Implementation protected boolean encodeBool(long h, String key, boolean value) { store(h).put(key, value); return true; }
    @Implementation protected boolean decodeBool(long h, String key, boolean def) { Object v = store(h).get(key); return v instanceof Boolean ? (Boolean) v : def; }
    @Implementation protected boolean encodeFloat(long h, String key, float value) { store(h).put(key, value); return true; }
    @Implementation protected float decodeFloat(long h, String key, float def) { Object v = store(h).get(key); return v instanceof Float ? (Float) v : def; }
    @Implementation protected boolean containsKey(long h, String key) { return store(h).containsKey(key); }
    @Implementation protected void removeValueForKey(long h, String key) { store(h).remove(key); }
    @Implementation protected String[] allKeys(long h, boolean filterExpire) { return store(h).keySet().toArray(new String[0]); }
    @Implementation protected void clearAll() { /* all stores: the real handle is private */ stores.clear(); }
}
