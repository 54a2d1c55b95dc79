/*
 * Keeps one shared holder for the in-app billing service, the app's product list and the store
 * details fetched for those products. updateSkus stores and sorts the products and has
 * loadSkuDetails fetch their details on a background handler thread, which fills the detail and
 * type maps and then broadcasts "skus-loaded"; the price getters read those maps and start a fetch
 * on a miss. launchPurchase starts the store purchase flow, registering an anonymous user first
 * when no token is stored. handlePurchaseResult and finishPurchase process the result, re-query
 * owned purchases and pass them to the session manager. setBillingService and setPackageName must
 * come before any store query, since every query uses both.
 */
package com.zenvivex.patephone.helpers;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.vending.billing.IInAppBillingService;
import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.model.SubscriptionProduct;
import com.zenvivex.patephone.model.UserSessionManager;
import com.zenvivex.patephone.infrastructure.api.ApiService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager {
  /**
   * Created lazily in getInstance; volatile, so the double-checked locking there publishes a fully
   * constructed object to other threads.
   */
  private static volatile BillingManager instance;

  /**
   * Sent with every detail and purchase query; launchPurchase uses the activity's own package name
   * instead.
   */
  private String packageName;
  /**
   * Null until set and after a disconnect; methods either check for null first or catch the
   * resulting NullPointerException.
   */
  private IInAppBillingService billingService;
  /**
   * Caller-supplied payload of the purchase in progress: set in launchPurchase only once the buy
   * intent starts, passed to analytics in handlePurchaseResult and finishPurchase, and cleared on
   * launchPurchase's error paths, on a non-cancel failure and after finishPurchase's callback.
   */
  private String pendingPayload = null;
  /**
   * Store details JSON keyed by productId; written on the handler thread in loadSkuDetails and
   * read by the price getters.
   */
  private final Map<String, JSONObject> skuDetailsMap = new HashMap<>();
  /**
   * Maps productId to "subs" or "inapp" by which query returned it; an id returned by both ends up
   * as "inapp" because that query runs second.
   */
  private final Map<String, String> skuTypes = new HashMap<>();
  /**
   * Products from the caller, kept sorted by period; getSkus returns this same list instance, not
   * a copy.
   */
  private final List<SubscriptionProduct> skus = new ArrayList<>();
  /**
   * One background thread, so posted detail queries run one at a time in posting order.
   */
  private HandlerThread skusThread = new HandlerThread("SkusHandlerThread");
  private Handler skusHandler;

  private BillingManager() {
    // getLooper returns null for a thread that has not been started, so start must come first.
    skusThread.start();
    skusHandler = new Handler(skusThread.getLooper());
  }

  /**
   * The unsynchronized read skips the lock once the instance exists; the second check inside the
   * lock stops two threads that both saw null from each creating one.
   */
  public static BillingManager getInstance() {
    if (instance == null) {
      synchronized (BillingManager.class) {
        if (instance == null) {
          instance = new BillingManager();
        }
      }
    }
    return instance;
  }

  /**
   * Passing null stops the detail-loading thread; a later non-null service does not start it
   * again.
   */
  public void setBillingService(IInAppBillingService billingService) {
    this.billingService = billingService;
    if (this.billingService == null && skusThread != null) {
      Logger.logInfo(this, "SKUs loader handler thread quitting");
      skusThread.quit();
    }
  }

  public void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  public List<SubscriptionProduct> getSkus() {
    return skus;
  }

  /**
   * Runs on the handler thread and queries the given ids twice, first as subscriptions and then as
   * one-time products, reusing one request bundle. Each returned JSON line is stored by productId
   * along with its kind, and lines that fail to parse are skipped. A failed query, or a null
   * service, just leaves that kind empty, and "skus-loaded" is broadcast in every case, so
   * listeners cannot assume anything new was stored.
   */
  private void loadSkuDetails(final List<String> skus, final Context context) {
    skusHandler.post(() -> {
      Bundle skuDetails = null;
      Bundle bundle = new Bundle();
      // The bundle needs an ArrayList, and callers may pass an immutable singleton list, so the
      // ids are copied.
      bundle.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
      try {
        // Failures are swallowed; skuDetails stays null and the subscription step below is
        // skipped.
        skuDetails = billingService.getSkuDetails(5, packageName, "subs", bundle);
      } catch (RemoteException | NullPointerException e) { }

      if (skuDetails != null) {
        final ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
        if (responseList != null && responseList.size() > 0) {
          for (String thisResponse : responseList) {
            try {
              JSONObject object = new JSONObject(thisResponse);
              String id = object.getString("productId");
              skuDetailsMap.put(id, object);
              skuTypes.put(id, "subs");
            } catch (Exception ignored) {
              // Unable to parse SKU details JSON
            }
          }
        }
      }

      try {
        // A failure is mapped to null here so that the earlier subscription result is not
        // processed a second time as "inapp".
        skuDetails = billingService.getSkuDetails(5, packageName, "inapp", bundle);
      } catch (RemoteException | NullPointerException e) {
        skuDetails = null;
      }

      if (skuDetails != null) {
        final ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
        if (responseList != null && responseList.size() > 0) {
          for (String thisResponse : responseList) {
            try {
              JSONObject object = new JSONObject(thisResponse);
              String id = object.getString("productId");
              skuDetailsMap.put(id, object);
              skuTypes.put(id, "inapp");
            } catch (Exception ignored) {
              // Unable to parse SKU details JSON
            }
          }
        }
      }

      // Sent from the handler thread after both queries, whether or not anything was stored.
      LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("skus-loaded"));
    });
  }

  public IInAppBillingService getBillingService() {
    return billingService;
  }

  /**
   * Null for any id that no detail query has returned yet.
   */
  private String getSkuType(final String sku) {
    return skuTypes.get(sku);
  }

  /**
   * A null list keeps the previous products. The period sorts them ascending. Only non-empty
   * Google ids are queried, and never on an emulator.
   */
  public void updateSkus(List<SubscriptionProduct> skuList, Context context) {
    // The stored copy is sorted: periods 12, 1, 3 come out as 1, 3, 12. The ids below are read
    // from the caller's unsorted list, so the query follows the input order.
    if (skuList != null) {
      skus.clear();
      skus.addAll(skuList);
      Collections.sort(skus, (subscriptionPackage, subscriptionPackage1) -> subscriptionPackage.getPeriod()
          - subscriptionPackage1.getPeriod());

      ArrayList<String> skuAndroidIds = new ArrayList<>();
      for (SubscriptionProduct subscriptionPackage : skuList) {
        final String googleId = subscriptionPackage.getProductId();
        if (googleId != null && googleId.length() > 0) {
          skuAndroidIds.add(googleId);
        }
      }

      // An empty id list posts no query, so no "skus-loaded" broadcast follows.
      if (skuAndroidIds.size() > 0 && !Utils.isEmulator()) {
        loadSkuDetails(skuAndroidIds, context);
      }
    }
  }

  /**
   * Scans the period-sorted list, so when several products are flagged as default the one with the
   * shortest period wins; returns null when none is flagged.
   */
  public SubscriptionProduct getSelectedSku() {
    for (SubscriptionProduct sku : skus) {
      if (sku.isDefaultSubscription()) {
        return sku;
      }
    }
    return null;
  }

  /**
   * Converts the cached micros value to currency units, e.g. 1990000 micros gives 1.99. On a cache
   * miss it posts a background fetch and returns 0 at once, so callers see 0 until they call again
   * after "skus-loaded". A malformed entry also returns 0, without a refetch.
   */
  public double getPriceAmount(String googleId, Context context) {
    final JSONObject details = skuDetailsMap.get(googleId);
    if (details != null) {
      try {
        final double amountMicros = details.getDouble("price_amount_micros");
        return amountMicros / 1000000;
      } catch (JSONException ignored) {
      }
    } else if (!Utils.isEmulator()) {
      loadSkuDetails(Collections.singletonList(googleId), context);
    }

    return 0;
  }

  /**
   * Appends owned subscriptions to the three parallel lists, following continuation tokens
   * recursively until the store returns none; the first call passes a null token. A nonzero
   * response code shows a toast and stops paging but keeps what earlier pages added; a remote
   * failure stops paging silently.
   */
  private void collectSubscriptionPurchases(ArrayList<String> items, ArrayList<String> data,
      ArrayList<String> signatures, String token, Context context) {
    Bundle ownedItems = null;
    try {
      ownedItems = this.billingService.getPurchases(5, packageName, "subs", token);
    } catch (RemoteException ignored) {
    }
    if (ownedItems != null) {
      final int response = ownedItems.getInt("RESPONSE_CODE");
      final ArrayList<String> purchaseDataList;
      final ArrayList<String> signatureList;
      final ArrayList<String> skuList;
      if (response == 0) {
        skuList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

        if (skuList != null) {
          items.addAll(skuList);
        }
        if (purchaseDataList != null) {
          data.addAll(purchaseDataList);
        }
        if (signatureList != null) {
          signatures.addAll(signatureList);
        }

        // Reassigning the parameter is what carries the next page's token into the recursive call.
        token = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        if (token != null) {
          collectSubscriptionPurchases(items, data, signatures, token, context);
        }
      } else {
        Toast.makeText(context, context.getString(R.string.toast_failed_load_purchased_subs),
            Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Returns the store's formatted price text, or null on a malformed entry or a cache miss; a miss
   * also posts a fetch, except on an emulator.
   */
  public String getPriceString(String googleId, Context context) {
    final JSONObject details = skuDetailsMap.get(googleId);
    if (details != null) {
      try {
        return details.getString("price");
      } catch (JSONException ignored) {
      }
    } else if (!Utils.isEmulator()) {
      loadSkuDetails(Collections.singletonList(googleId), context);
    }

    return null;
  }

  /**
   * Maps the cached currency code to its symbol for the default locale. It never starts a fetch,
   * so it returns null until the details have been cached by another call.
   */
  public String getCurrencySymbol(String googleId) {
    final JSONObject details = skuDetailsMap.get(googleId);
    if (details != null) {
      String currencyCode = null;
      try {
        currencyCode = details.getString("price_currency_code");
      } catch (JSONException ignored) {
      }
      if (!TextUtils.isEmpty(currencyCode)) {
        Currency currency = Currency.getInstance(currencyCode);
        return currency.getSymbol();
      }
    }

    return null;
  }

  /**
   * Returns null when there is no service. Otherwise it pairs each owned purchase's data with its
   * signature by list index to build one backend request per owned item.
   */
  public List<ApiService.BuySubscriptionRequest> getSubscriptionRequests(Context context) {
    if (billingService == null) return null;

    ArrayList<String> ownedItems = new ArrayList<>();
    ArrayList<String> purchaseDataList = new ArrayList<>();
    ArrayList<String> signatureList = new ArrayList<>();
    collectSubscriptionPurchases(ownedItems, purchaseDataList, signatureList, null, context);
    // Runs after the subscription query, so in-app purchases follow subscriptions in all three
    // lists.
    collectInAppPurchases(ownedItems, purchaseDataList, signatureList, null, context);

    List<ApiService.BuySubscriptionRequest> requests = new ArrayList<>();
    for (int i = 0; i < ownedItems.size(); i++) {
      ApiService.BuySubscriptionRequest request = new ApiService.BuySubscriptionRequest(
          purchaseDataList.get(i), signatureList.get(i));
      requests.add(request);
    }
    return requests;
  }

  /**
   * With no service, the session manager is asked to fetch state by itself, and the given callback
   * is not forwarded from here.
   */
  public void queryPurchases(Context context, final UserSessionManager.SubscriptionCallback callback) {
    if (billingService == null) {
      UserSessionManager.getInstance().fetchSubscriptionState(null);
      return;
    }

    ArrayList<String> ownedItems = new ArrayList<>();
    ArrayList<String> purchaseDataList = new ArrayList<>();
    ArrayList<String> signatureList = new ArrayList<>();
    collectSubscriptionPurchases(ownedItems, purchaseDataList, signatureList, null, context);
    collectInAppPurchases(ownedItems, purchaseDataList, signatureList, null, context);

    // finishPurchase relies on the status code this callback receives, with 0 meaning success.
    UserSessionManager.getInstance().subscribe(ownedItems, purchaseDataList, signatureList,
        callback);
  }

  /**
   * Lists owned subscription ids followed by owned in-app ids. It reads only the first page of
   * each query and does not check response codes. Returns null when there is no service or either
   * remote call throws.
   */
  private List<String> queryOwnedSkus() {
    if (billingService == null) return null;

    final Bundle ownedSubs, ownedInapps;
    try {
      ownedSubs = this.billingService.getPurchases(5, packageName, "subs", null);
      ownedInapps = this.billingService.getPurchases(5, packageName, "inapp", null);
    } catch (RemoteException e) {
      return null;
    }

    final List<String> ownedItems, inAppItems, subsItems;
    subsItems = ownedSubs.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    inAppItems = ownedInapps.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

    ownedItems = new ArrayList<>();
    if (subsItems != null) {
      ownedItems.addAll(subsItems);
    }
    if (inAppItems != null) {
      ownedItems.addAll(inAppItems);
    }

    return ownedItems;
  }

  /**
   * Same paging and failure handling as collectSubscriptionPurchases, but for one-time products
   * and with its own failure toast.
   */
  private void collectInAppPurchases(ArrayList<String> items, ArrayList<String> data,
      ArrayList<String> signatures, String token, Context context) {
    Bundle ownedItems = null;
    try {
      ownedItems = this.billingService.getPurchases(5, packageName, "inapp", token);
    } catch (RemoteException ignored) {
    }
    if (ownedItems != null) {
      final int response = ownedItems.getInt("RESPONSE_CODE");
      final ArrayList<String> purchaseDataList;
      final ArrayList<String> signatureList;
      final ArrayList<String> skuList;
      if (response == 0) {
        skuList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

        if (skuList != null) {
          items.addAll(skuList);
        }
        if (purchaseDataList != null) {
          data.addAll(purchaseDataList);
        }
        if (signatureList != null) {
          signatures.addAll(signatureList);
        }

        token = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        if (token != null) {
          collectInAppPurchases(items, data, signatures, token, context);
        }
      } else {
        Toast.makeText(context, context.getString(R.string.toast_failed_load_purchased_inapps),
            Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Starts the store purchase flow for one product after checking that billing supports the
   * product kind. With no stored token it shows a blocking progress dialog, registers an anonymous
   * user and, on success, runs again. With a token it puts that token into the developer payload,
   * and for a subscription it asks to replace an owned one. Every failure that has an activity
   * ends in a "purchase_cancelled" broadcast, either here or in the login callback.
   */
  public void launchPurchase(final String googleId, final String skuType, final AppCompatActivity activity,
      final String payload) {
    final IInAppBillingService service = getBillingService();

    if (activity == null) {
      Analytics.reportBuyError("No activity");
    } else if (service == null) {
      Toast.makeText(activity, R.string.failed_to_initiate_purchase, Toast.LENGTH_LONG).show();
      Analytics.reportBuyError("Billing service inactive");
      LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("purchase_cancelled"));
    } else {
      try {
        if (service.isBillingSupported(5, activity.getPackageName(), skuType) == 0) {
          try {
            // Null sends the flow through anonymous registration before any buy intent is
            // requested.
            final String merchantId = UserSessionManager.getInstance().getStoredToken();
            if (merchantId == null) {
              final ProgressDialog dialog = new ProgressDialog(activity);
              dialog.setCancelable(false);
              dialog.setIndeterminate(true);
              dialog.setMessage(activity.getString(R.string.starting_purchase));
              dialog.show();

              UserSessionManager.getInstance().registerAnonymously(new UserSessionManager.LoginCallback() {
                @Override
                public void onLoginResult(boolean success) {
                  if (dialog.getWindow() != null) {
                    dialog.dismiss();
                  }

                  if (success) {
                    // Re-enters with the same arguments, so the billing support check and the
                    // token lookup both run again.
                    launchPurchase(googleId, skuType, activity, payload);
                  } else {
                    Analytics.reportBuyError("Failed to create user");
                    Logger.logVerbose(this, "Failed to create user");
                    Toast.makeText(activity, R.string.failed_to_create_user,
                        Toast.LENGTH_LONG).show();
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("purchase_cancelled"));
                  }
                }
              });
              // Returning skips the final cancellation broadcast; on failure, the login callback
              // sends its own.
              return;
            } else {
              // e.g. token abc gives the payload {"merchantId": "abc"}.
              final String PURCHASE_PAYLOAD = "{\"merchantId\": \"" + merchantId + "\"}";
              final String packageName = activity.getPackageName();
              String oldSku = null;
              // Only subscriptions look for an owned product to replace. The first owned id
              // containing "subscription" is used, searching subscriptions before in-app ids.
              if ("subs".equals(skuType)) {
                final List<String> ownedSkus = queryOwnedSkus();
                if (ownedSkus != null) {
                  for (String sku : ownedSkus) {
                    if (sku.contains("subscription")) {
                      oldSku = sku;
                      break;
                    }
                  }
                }
              }

              final Bundle buyIntentBundle;
              if (oldSku != null) {
                buyIntentBundle = service.getBuyIntentToReplaceSkus(5, packageName,
                    Collections.singletonList(oldSku), googleId, skuType, PURCHASE_PAYLOAD);
              } else {
                buyIntentBundle = service.getBuyIntent(5, packageName, googleId,
                    skuType, PURCHASE_PAYLOAD);
              }
              // Needs both an OK response (0) and a non-null pending intent; anything else falls
              // through to the error report and the cancellation broadcast.
              final PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
              final int response = buyIntentBundle.getInt("RESPONSE_CODE");

              if (response == 0 && pendingIntent != null) {
                // Stored only now, just before the flow starts, so handlePurchaseResult and
                // finishPurchase can attach it to analytics.
                pendingPayload = payload;
                // 1003 is the request code the activity receives back with the result intent.
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                    1003, new Intent(), 0, 0, 0);
                return;
              }
              Analytics.reportBuyError("Wrong response from billing service");
            }
          } catch (final RemoteException e) {
            pendingPayload = null;
            Logger.logVerbose(this, "No connection: " + e);
            Analytics.reportBuyError("No connection");
            Toast.makeText(activity, R.string.no_network_connection, Toast.LENGTH_LONG).show();
          } catch (final IntentSender.SendIntentException e) {
            pendingPayload = null;
            Logger.logVerbose(this, "Unable to initiate purchase: " + e);
            Analytics.reportBuyError("Unable to initiate purchase");
            Toast.makeText(activity, R.string.failed_to_initiate_purchase, Toast.LENGTH_LONG).show();
          } catch (NullPointerException e) {
            pendingPayload = null;
            Logger.logVerbose(this, "buySubscription fail: " + e);
            Analytics.reportBuyError("Failed to buy subs due to NPE");
            Toast.makeText(activity, R.string.failed_to_purchase_unknown_error,
                Toast.LENGTH_LONG).show();
          }
        } else {
          pendingPayload = null;
          Logger.logInfo(this, "Subscription purchase is not available");
          Analytics.reportBuyError("Billing is not supported");
          Toast.makeText(activity, R.string.failed_to_purchase_not_available,
              Toast.LENGTH_LONG).show();
        }
      } catch (RemoteException e) {
        pendingPayload = null;
        Logger.logVerbose(this, "Buy subscription exception: " + e);
        Analytics.reportBuyError("Remote exception");
        Toast.makeText(activity, R.string.failed_to_purchase_unknown_error, Toast.LENGTH_LONG).show();
      }

      // Reached by every path that did not return above, both the caught failures and a non-OK buy
      // intent.
      LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("purchase_cancelled"));
    }
  }

  /**
   * Takes the purchase data and signature from the result intent and reads productId from the data
   * JSON; a parse failure leaves sku null but keeps both strings. Success needs both strings and
   * RESULT_OK, and moves on to finishPurchase after a "purchase_started" broadcast. A user cancel
   * broadcasts "purchase_cancelled" and keeps pendingPayload; any other outcome shows an error
   * toast and clears it.
   */
  public void handlePurchaseResult(final int responseCode, final Intent data, final AppCompatActivity activity) {
    String purchaseData = null;
    String signature = null;
    String sku = null;
    if (data != null) {
      try {
        purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        final JSONObject object = new JSONObject(purchaseData);
        sku = object.getString("productId");
      } catch (JSONException | NullPointerException ignored) {
      }
    }

    if (purchaseData != null && signature != null && responseCode == Activity.RESULT_OK) {
      LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("purchase_started"));
      finishPurchase(sku, responseCode, activity);
    } else {
      Analytics.reportTransaction(pendingPayload, sku, false, responseCode);
      if (responseCode != Activity.RESULT_CANCELED) {
        Toast.makeText(activity, R.string.failed_to_purchase_unknown_error, Toast.LENGTH_LONG).show();
        pendingPayload = null;
      } else {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("purchase_cancelled"));
      }
    }
  }

  /**
   * Reports the transaction, then re-queries all owned purchases so the session manager can
   * update, and reports the purchase outcome in the callback. The product kind comes from
   * skuTypes, so a product whose details were never loaded is handled as one-time. A subscription
   * counts as bought when the session reports an active subscription, whatever the status code. A
   * one-time product counts only on status 0, which then broadcasts "user.subs_state_changed".
   */
  private void finishPurchase(final String sku, final int responseCode, final Context activity) {
    Analytics.reportTransaction(pendingPayload, sku, true, responseCode);
    final boolean isSubscription = "subs".equals(getSkuType(sku));
    queryPurchases(activity, statusCode -> {
      final boolean codeOk = statusCode == 0;
      // false once an error toast has already been shown for this status code
      boolean showError = true;
      if (!codeOk) {
        // Codes 1 and 2 get their own toasts; any other nonzero code leaves showError true, so a
        // failed subscription still gets the generic toast below.
        switch (statusCode) {
          case 1:
            Logger.logVerbose(this, "NO_PURCHASE_DATA");
            Toast.makeText(activity, R.string.failed_to_purchase_unknown_error,
                Toast.LENGTH_LONG).show();
            showError = false;
            break;
          case 2:
            Toast.makeText(activity, R.string.failed_to_create_user,
                Toast.LENGTH_LONG).show();
            showError = false;
            break;
        }
      }

      if (isSubscription) {
        if (UserSessionManager.getInstance().isSubscriptionActive()) {
          Analytics.reportPurchase(pendingPayload, sku, true, 0);
        } else {
          if (showError) {
            Logger.logVerbose(this, "NO_PURCHASE_DATA");
            Toast.makeText(activity, R.string.failed_to_purchase_unknown_error,
                Toast.LENGTH_LONG).show();
          }
          Analytics.reportPurchase(pendingPayload, sku, false, statusCode);
        }
      } else if (codeOk) {
        Analytics.reportPurchase(pendingPayload, sku, true, 0);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("user.subs_state_changed"));
      } else {
        Analytics.reportPurchase(pendingPayload, sku, false, statusCode);
      }
      // Cleared after every outcome inside the callback, success or failure.
      pendingPayload = null;
    });
  }
}
