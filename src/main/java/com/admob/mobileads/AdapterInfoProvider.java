/*
 * Builds a new map that describes the adapter: a fixed network name and adapter version, plus the
 * Google Mobile Ads SDK version when it can be read.
 */
package com.admob.mobileads;

import com.google.android.gms.ads.MobileAds;

import java.util.HashMap;
import java.util.Map;

final class AdapterInfoProvider {
    static Map<String, String> getAdapterInfo() {
        Map<String, String> info = new HashMap<>();
        info.put("adapter_network_name", "admob");
        String sdkVersion = getSdkVersion();
        if (sdkVersion != null) {
            info.put("adapter_network_sdk_version", sdkVersion);
        }
        info.put("adapter_version", "0.1.1");
        return info;
    }

    private static String getSdkVersion() {
        // Any Throwable from the SDK call becomes null, so the map leaves out the SDK version key
        // instead of failing.
        try {
            return MobileAds.getVersionString();
        } catch (Throwable t) {
            return null;
        }
    }
}
