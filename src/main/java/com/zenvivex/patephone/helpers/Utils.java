/*
 * Static helpers shared across the app: device and user agent strings, network and storage checks,
 * hashing and per-product key derivation, list helpers, duration formatting and bitmap conversion.
 * Subscription loading fetches products through ApiClient, stores them in BillingManager and then
 * launches purchase of the default subscription. Public static fields hold process-wide state that
 * other classes read and write, such as userAgent once initUserAgent has run and the
 * connectivityManager fallback used by isNetworkAvailable.
 */
package com.zenvivex.patephone.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.PatephoneApplication;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.model.SubscriptionProduct;
import com.zenvivex.patephone.model.SubscriptionsResponse;
import com.zenvivex.patephone.model.UserSessionManager;
import com.zenvivex.patephone.ui.MainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Utils {
    public static long lastRequestTime;
    public static int retryCount;
    public static boolean isLoadingSubscriptions;
    public static String userAgent = "";
    public static String appsFlyerUid = "";

    public static String sessionToken;

    public static boolean isOfflineMode;
    /**
     * Fallback used by isNetworkAvailable when no context is given; while it is null, that call
     * reports no network.
     */
    public static ConnectivityManager connectivityManager;

    /**
     * Avoids repeating the maker when the model already starts with it, using a case-sensitive
     * check: manufacturer acme with model X1 gives ACME X1, while model acme X1 stays as is.
     * Accents are then stripped so the name is ASCII only.
     */
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String name;
        if (model.startsWith(manufacturer)) {
            name = model;
        } else {
            name = manufacturer.toUpperCase() + " " + model;
        }

        return stripDiacritics(name);
    }

    /**
     * Must run before userAgent is read, because until then the field holds its empty initial
     * value.
     */
    public static void initUserAgent() {
        // AppName/1.0.0(build) (Device name; OS version)
        String version = Build.VERSION.RELEASE;
        Utils.userAgent = "FreeLibraryAndroid/10.8.12(307) (" + getDeviceName() +
                "; Android " + version + ")";
    }

    /**
     * Delete all files and folders within a folder recursively, including the folder itself
     *
     * @param folder The folder to be removed
     */
    public static void deleteRecursively(File folder) {
        // Children are deleted first because a directory can only be deleted once it is empty. The
        // result of delete is ignored, so a failure leaves files behind without notice.
        if (folder.isDirectory()) {
            for (File child : folder.listFiles()) {
                deleteRecursively(child);
            }
        }
        folder.delete();
    }

    /**
     * From API 21 the state of the volume holding path is checked; on older versions path is
     * ignored and the primary external storage is checked.
     */
    public static boolean isExternalStorageMounted(File path) {
        String state;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            state = Environment.getExternalStorageState(path);
        } else {
            state = Environment.getExternalStorageState();
        }

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * densityDpi over 160 gives the scale factor, kept as a float: at 480 dpi the factor is 3, so
     * 8 dp becomes 24 px.
     */
    public static float dpToPx(float dp, Context context) {
        float density = context.getResources().getDisplayMetrics().densityDpi;
        return dp * (density / 160);
    }

    /**
     * Returns the 32-byte digest, or null only when the platform lacks the algorithm.
     */
    @Nullable
    public static byte[] sha256(byte[] input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(input);

            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Hashes the UTF-8 bytes of input and returns the 20-byte digest, or null when the algorithm
     * is missing; the key helpers below build on it.
     */
    @Nullable
    public static byte[] sha1(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(input.getBytes(StandardCharsets.UTF_8));

            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static int getGridSpanCount(Configuration configuration) {
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return 3;
        } else {
            return 2;
        }
    }

    /**
     * A given context takes priority; with a null context the static connectivityManager is used,
     * and a network that is still connecting counts as available. The toast is posted to the main
     * looper so this method can be called from any thread, and it is dropped if no main activity
     * exists when it runs.
     */
    public static boolean isNetworkAvailable(boolean showToast, Context context) {
        NetworkInfo activeNetworkInfo;
        if (context != null) {
            activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        } else {
            if (connectivityManager == null) {
                return false;
            }

            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }

        boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        if (!isConnected && showToast) {
            new Handler(Looper.getMainLooper()).post(() -> {
                MainActivity activity = PatephoneApplication.getMainActivity();
                if (activity != null) {
                    Toast.makeText(activity, R.string.no_network_connection, Toast.LENGTH_SHORT).show();
                }
            });
        }

        return isConnected;
    }

    /**
     * Returns true if any one of these build property heuristics matches.
     */
    public static boolean isEmulator() {
        return
                Build.FINGERPRINT.startsWith("generic")
                        || Build.FINGERPRINT.startsWith("unknown")
                        || Build.MODEL.contains("google_sdk")
                        || Build.MODEL.contains("Emulator")
                        || Build.MODEL.contains("Android SDK built for x86")
                        || Build.MANUFACTURER.contains("Genymotion")
                        || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                        || "google_sdk".equals(Build.PRODUCT);
    }

    /**
     * Reads a static <code>int</code> field of a <code>Class</code> by its name.
     *
     * @param fieldName the name of the field to read.
     * @param clazz     the class which has the static field named <code>fieldName</code>.
     * @return the value of the field. If anything fails
     * an undefined value of <code>-1</code> is returned.
     */
    public static int getStaticIntField(String fieldName, Class<?> clazz) {
        // Any failure, such as a missing, inaccessible or non-int field, gives -1, which cannot be
        // told apart from a field that really holds -1.
        int fieldValue;
        try {
            Field field = clazz.getDeclaredField(fieldName);
            fieldValue = field.getInt(field);
        } catch (Exception e) {
            fieldValue = -1;
        }

        return fieldValue;
    }

    /**
     * An empty list gives null, as does any exception from get; a new Random is created on each
     * call.
     */
    public static <T> T randomElement(List<T> array) {
        if (array.size() == 0) {
            return null;
        }

        try {
            Random random = new Random();
            return array.get(random.nextInt(array.size()));
        } catch (Throwable e) {
            return null;
        }
    }

    public static <T> T firstElement(List<T> array) {
        if (array.size() == 0) {
            return null;
        }

        try {
            return array.get(0);
        } catch (Throwable e) {
            return null;
        }
    }

    public static <T> T lastElement(List<T> array) {
        if (array.size() == 0) {
            return null;
        }

        try {
            return array.get(array.size()-1);
        } catch (Throwable e) {
            return null;
        }
    }

    public static void loadSubscriptions(final AppCompatActivity activity, final String ref) {
        // An empty SKU list means the list is not loaded yet, so it is fetched first; a response
        // that is unsuccessful or marked not successful shows the failure toast.
        if (BillingManager.getInstance().getSkus().isEmpty()) {
            ApiClient.getInstance().getApi().getSubscriptions().enqueue(new Callback<SubscriptionsResponse>() {
                @Override
                public void onResponse(@NonNull Call<SubscriptionsResponse> call, @NonNull Response<SubscriptionsResponse> response) {
                    boolean processed = false;
                    if (response.isSuccessful()) {
                        SubscriptionsResponse subscriptionsResponse = response.body();
                        if (subscriptionsResponse != null && subscriptionsResponse.isSuccess()) {
                            processed = true;
                            List<SubscriptionProduct> products = subscriptionsResponse.getSubscriptions();
                            // Products are stored before processSubscriptions runs, because it
                            // iterates BillingManager's SKU list.
                            BillingManager.getInstance().updateSkus(products, activity);
                            processSubscriptions(activity, ref);
                        }
                    }

                    if (!processed && activity != null) {
                        Toast.makeText(activity, R.string.failed_load_subscriptions_short, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(@NonNull Call<SubscriptionsResponse> call, @NonNull Throwable t) {
                    if (activity != null) {
                        Toast.makeText(activity, R.string.failed_load_subscriptions_short, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            processSubscriptions(activity, ref);
        }
    }

    /**
     * Launches a subscription purchase for each product flagged as default, so several flagged
     * products start several launches and none starts nothing. A null activity skips all launches.
     */
    private static void processSubscriptions(final AppCompatActivity activity, final String ref) {
        for (SubscriptionProduct product : BillingManager.getInstance().getSkus()) {
            if (product.isDefaultSubscription()) {
                if (activity != null) {
                    BillingManager.getInstance().launchPurchase(product.getProductId(), "subs", activity, ref);
                }
            }
        }

    }

    /**
     * LinkedHashSet keeps the first occurrence of each element in its original order, judged by
     * equals and hashCode, so [a, b, a, c] becomes [a, b, c]. The list must support clear and
     * addAll.
     */
    public static <T> void removeDuplicates(List<T> list) {
        Set<T> set = new LinkedHashSet<>(list);
        list.clear();
        list.addAll(set);
    }

    /**
     * Long.compare avoids the overflow that subtracting timestamps could cause, and
     * Collections.sort is stable, so books with equal timestamps keep their order.
     */
    public static void sortByTimestampDesc(List<Book> items) {
        // Newest first: getLocalTimestamp() returns the book's local progress timestamp.
        Collections.sort(items, (o1, o2) -> Long.compare(o2.getLocalTimestamp(), o1.getLocalTimestamp()));
    }

    /**
     * Joins the Preferences value, the stored session token and the decimal product id in that
     * order, hashes the string with SHA-1 and keeps the first 16 of its 20 bytes. The key changes
     * whenever the stored token changes. deriveKeyByIdSuffix joins the same parts in reverse
     * order, so the same product id gives a different key.
     */
    public static byte[] deriveKeyByIdPrefix(int productId, Context context) {
        UserSessionManager userSessionManager = UserSessionManager.getInstance();
        String storedToken = userSessionManager.getStoredToken();
        String idStr = String.valueOf(productId);
        String fuckOff = Preferences.getFuckOff(context);
        String derivationString = fuckOff + storedToken + idStr;
        byte[] result = sha1(derivationString);
        return Arrays.copyOfRange(result, 0, 16);
    }

    /**
     * Same inputs as deriveKeyByIdPrefix in reverse order: product id first, then the token, then
     * the Preferences value.
     */
    public static byte[] deriveKeyByIdSuffix(int productId, Context context) {
        UserSessionManager userSessionManager = UserSessionManager.getInstance();
        String storedToken = userSessionManager.getStoredToken();
        String idStr = String.valueOf(productId);
        String fuckOff = Preferences.getFuckOff(context);
        String derivationString = idStr + storedToken + fuckOff;
        byte[] result = sha1(derivationString);
        return Arrays.copyOfRange(result, 0, 16);
    }

    /**
     * Uses only the Preferences value, hashed with SHA-1. The first 16 bytes, Base64-encoded
     * without line breaks, always give 24 characters.
     */
    public static String getEncodedKey(Context context) {
        byte[] keyBytes = sha1(Preferences.getFuckOff(context));

        return Base64.encodeToString(Arrays.copyOfRange(keyBytes, 0, 16), Base64.NO_WRAP);
    }

    /**
     * Input is in seconds: 3725 gives 1 hour, 2 minutes and 5 seconds, so 01:02:05. Hours do not
     * wrap at 24, so 100000 gives 27:46:40, and Locale.US keeps the digits ASCII.
     */
    public static String formatDuration(long currentDuration) {
        int seconds = (int) (currentDuration % 60);
        int minutes = (int) ((currentDuration / 60) % 60);
        int hours = (int) (currentDuration / 3600);
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * A BitmapDrawable that holds a bitmap returns that bitmap directly without drawing; anything
     * else is drawn into a new ARGB bitmap.
     */
    public static Bitmap drawableToBitmap (Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if(bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        // Drawables without an intrinsic size, such as plain colors, report -1, so a 1x1 bitmap is
        // used in place of an invalid size.
        if(drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // The drawable's bounds are set to fill the bitmap and stay changed after this method
        // returns.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * NFKD splits accented letters into a base letter and combining marks. The pattern then
     * removes combining marks, modifier letters and modifier symbols, so é becomes e. Any
     * character still outside ASCII is replaced by a question mark during the ASCII encoding, so a
     * Cyrillic letter becomes ?.
     */
    public static String stripDiacritics(String text) {
        text = Normalizer.normalize(text, Normalizer.Form.NFKD);
        text = Pattern.compile("[\\p{InCombiningDiacriticalMarks}\\p{IsLm}\\p{IsSk}]+").matcher(text).replaceAll("");
        text = new String(text.getBytes(StandardCharsets.US_ASCII), StandardCharsets.US_ASCII);
        return text;
    }
}
