/*
 * Typed getters and setters over the app's default SharedPreferences, each bound to one fixed key.
 * Writes go through private writeX helpers that use apply, so they are saved in the background,
 * and reads go through readX helpers that fall back to 0, false or null when the key is absent. A
 * null Context makes writes do nothing and reads return those same fallbacks. Strings and dates
 * are never stored empty: an empty string or a null date removes the key instead.
 */
package com.zenvivex.patephone.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Date;

public final class Preferences {
    public static String cachedValue;
    public static String cachedValueAlt;

    public static void setLalalaLululu(boolean value, Context context) {
        writeBoolean("pref_lalala_lululu", value, context);
    }

    /**
     * Stored as a long; reads 0 until set.
     */
    public static void setFirstLaunchTs(long value, Context context) {
        writeLong("pref_first_launch_ts", value, context);
    }

    public static long getV2Ms(Context context) {
        return readLong("pref_v2_ms", context);
    }

    public static String getFuckOff(Context context) {
        return readString("pref_fuck_off", context);
    }

    public static void setSaveToExternal(boolean value, Context context) {
        writeBoolean("pref_save_to_external", value, context);
    }

    /**
     * Returns null when never set or last set to an empty value.
     */
    public static String getFirebaseExperiment(Context context) {
        return readString("pref_firebase_experiment", context);
    }

    public static long getFirstLaunchTs(Context context) {
        return readLong("pref_first_launch_ts", context);
    }

    public static void setShowCoverArt(boolean value, Context context) {
        writeBoolean("pref_show_cover_art", value, context);
    }

    public static void setFuckOff(final String value, final Context context) {
        writeString("pref_fuck_off", value, context);
    }

    public static void setBubbleShown(boolean value, Context context) {
        writeBoolean("pref_bubble_shown", value, context);
    }

    public static void setFirebaseExperiment(String fe, Context context) {
        writeString("pref_firebase_experiment", fe, context);
    }

    /**
     * Reads 0 until setSdkInt has stored a value, so 0 means nothing stored yet.
     */
    public static int getSdkInt(Context context) {
        return readInt("pref_sdk_int", context);
    }

    public static void setMerchantId(String merchantId, Context context) {
        writeString("pref_merchant_id", merchantId, context);
    }

    public static boolean hasOpenedFbLink(Context context) {
        return readBoolean("pref_opened_fb_link", context);
    }

    public static boolean hasOpenedPlayer(Context context) {
        return readBoolean("pref_opened_player", context);
    }

    public static boolean isLalalaLululu(Context context) {
        return readBoolean("pref_lalala_lululu", context);
    }

    public static boolean hasSiteAccount(Context context) {
        return readBoolean("pref_site_account", context);
    }

    public static boolean isBubbleShown(Context context) {
        return readBoolean("pref_bubble_shown", context);
    }

    public static boolean isTutorialShown(Context context) {
        return readBoolean("pref_tutorial_shown", context);
    }

    public static boolean isNewEncryption(Context context) {
        return readBoolean("pref_new_encryption", context);
    }

    public static boolean isSaveToExternal(Context context) {
        return readBoolean("pref_save_to_external", context);
    }

    /**
     * Unlike the other flags this one reads true when never set, so cover art shows by default.
     */
    public static boolean isShowCoverArt(Context context) {
        return readBooleanOrDefault("pref_show_cover_art", true, context);
    }

    public static boolean isKvDb(Context context) {
        return readBoolean("pref_kv_db", context);
    }

    public static void setSdkInt(int sdkInt, Context context) {
        writeInt("pref_sdk_int", sdkInt, context);
    }

    public static void setOpenedPlayer(boolean value, Context context) {
        writeBoolean("pref_opened_player", value, context);
    }

    public static void setOpenedFbLink(boolean value, Context context) {
        writeBoolean("pref_opened_fb_link", value, context);
    }

    public static void setReceivePush(boolean value, Context context) {
        writeBoolean("pref_receive_push", value, context);
    }

    public static String getEditorsChoiceTitle(Context context) {
        return readString("pref_editors_choice_title", context);
    }

    public static void setNewEncryption(boolean value, Context context) {
        writeBoolean("pref_new_encryption", value, context);
    }

    public static void setKvDb(boolean value, Context context) {
        writeBoolean("pref_kv_db", value, context);
    }

    public static void setV2(final String value, final Context context) {
        writeString("pref_v2", value, context);
    }

    public static void setSiteAccount(boolean value, Context context) {
        writeBoolean("pref_site_account", value, context);
    }

    public static void setEditorsChoiceTitle(final String value, final Context context) {
        writeString("pref_editors_choice_title", value, context);
    }

    public static void setTutorialShown(boolean value, Context context) {
        writeBoolean("pref_tutorial_shown", value, context);
    }

    public static void setGcmToken(final String value, final Context context) {
        writeString("pref_gcm_token", value, context);
    }

    /**
     * Null when never set or cleared; otherwise rebuilt from the stored epoch milliseconds.
     */
    public static Date getExpirationDate(final Context context) {
        return readDate("pref_expiration_date", context);
    }

    /**
     * Null when no token is stored; setAccessToken with null or an empty value clears it.
     */
    public static String getAccessToken(final Context context) {
        return readString("pref_access_token", context);
    }

    public static String getV2(final Context context) {
        return readString("pref_v2", context);
    }

    /**
     * Falls back to 0.0f for a missing key or null context, which getSpeed relies on.
     */
    private static float readFloat(final String name, final Context context) {
        if (context != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            return pref.getFloat(name, 0.0f);
        }
        return 0.0f;
    }

    private static int readInt(final String name, final Context context) {
        if (context != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            return pref.getInt(name, 0);
        }
        return 0;
    }

    private static long readLong(final String name, final Context context) {
        if (context != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            return pref.getLong(name, 0);
        }
        return 0;
    }

    /**
     * writeString never stores an empty value, so a non-null result here is never empty.
     */
    private static String readString(final String name, final Context context) {
        if (context != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            return pref.getString(name, null);
        }
        return null;
    }

    public static void setAccessToken(final String value, final Context context) {
        writeString("pref_access_token", value, context);
    }

    public static String getMerchantId(Context context) {
        return readString("pref_merchant_id", context);
    }

    /**
     * A stored or missing 0 reads as normal speed 1.0, so 0 never comes back from here.
     */
    public static float getSpeed(final Context context) {
        float speed = readFloat("pref_speed", context);
        if (speed == 0.0f)
            speed = 1.0f;
        return speed;
    }

    public static boolean isReceivePush(Context context) {
        return readBoolean("pref_receive_push", context);
    }

    public static String getGcmToken(final Context context) {
        return readString("pref_gcm_token", context);
    }

    public static void setV2Ms(long value, Context context) {
        writeLong("pref_v2_ms", value, context);
    }

    /**
     * apply updates memory at once and disk later; unlike commit it reports no success or failure.
     */
    private static void writeBoolean(final String name, boolean value, final Context context) {
        if (context != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            pref.edit().putBoolean(name, value).apply();
        }
    }

    /**
     * A null date removes the key rather than storing 0.
     */
    public static void setExpirationDate(final Date value, final Context context) {
        writeDate("pref_expiration_date", value, context);
    }

    /**
     * Saving 0 is allowed, but getSpeed reads it back as 1.0.
     */
    public static void setSpeed(final float value, final Context context) {
        writeFloat("pref_speed", value, context);
    }

    /**
     * Only positive timestamps count: 0, whether stored or missing, and negative values read as
     * null.
     */
    private static Date readDate(final String name, final Context context) {
        if (context != null) {
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            final long timestamp = pref.getLong(name, 0);
            if (timestamp > 0)
                return new Date(timestamp);
        }

        return null;
    }

    /**
     * Null or empty values remove the key, so readString then returns null rather than an empty
     * string.
     */
    private static void writeString(final String name, final String val, final Context context) {
        if (context != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            if (!TextUtils.isEmpty(val))
                pref.edit().putString(name, val).apply();
            else pref.edit().remove(name).apply();
        }
    }

    private static boolean readBoolean(final String name, final Context context) {
        if (context != null) {
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            return pref.getBoolean(name, false);
        }

        return false;
    }

    /**
     * Used where an unset key must read as something other than false.
     */
    private static boolean readBooleanOrDefault(final String name, boolean defaultValue, final Context context) {
        if (context != null) {
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            return pref.getBoolean(name, defaultValue);
        }

        return false;
    }

    /**
     * Stored as getTime(), milliseconds since the epoch, the form readDate expects.
     */
    private static void writeDate(final String name, final Date value, final Context context) {
        if (context != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            if (value != null)
                pref.edit().putLong(name, value.getTime()).apply();
            else pref.edit().remove(name).apply();
        }
    }

    private static void writeLong(final String name, final long val, final Context context) {
        if (context != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            pref.edit().putLong(name, val).apply();
        }
    }

    /**
     * SharedPreferences keeps int and long values apart; a key written here must be read with
     * readInt, as getLong on it throws ClassCastException.
     */
    private static void writeInt(final String name, final int val, final Context context) {
        if (context != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            pref.edit().putInt(name, val).apply();
        }
    }

    private static void writeFloat(final String name, final float val, final Context context) {
        if (context != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            pref.edit().putFloat(name, val).apply();
        }
    }
}
