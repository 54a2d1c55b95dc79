/*
 * Builds the profile screen. onCreateView inflates the layout, caches the labels and switches that
 * later refreshes rewrite, and wires each row to an action: copying an id to the clipboard,
 * opening a web page, showing the subscribe dialog, starting a QR scan or resetting the user.
 * refreshSubscriptionInfo reads UserSessionManager and Preferences to fill the merchant id button,
 * the notifications switch and the subscription texts. onResume calls it and registers a local
 * receiver that calls it again, and onPause unregisters that receiver. A scanned QR result comes
 * back through onActivityResult, which hands app-scheme route or auth links to DeepLinkRouter.
 */
package com.zenvivex.patephone.ui.profile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.helpers.BillingManager;
import com.zenvivex.patephone.helpers.CustomTypefaceSpan;
import com.zenvivex.patephone.helpers.DeepLinkRouter;
import com.zenvivex.patephone.helpers.LinkTextHelper;
import com.zenvivex.patephone.helpers.Preferences;
import com.zenvivex.patephone.helpers.RemoteConfigManager;
import com.zenvivex.patephone.model.UserSessionManager;
import com.zenvivex.patephone.shared.Titled;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.feedback.FeedbackActivity;
import com.zenvivex.patephone.ui.purchase.SubscribeDialog;
import com.zenvivex.patephone.ui.widgets.CustomFontTextView;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Profile screen. Subscription labels are redrawn from UserSessionManager each time onResume runs and
 * whenever one of the broadcasts registered there arrives.
 */
public class ProfileFragment extends Fragment implements Titled {

  /**
   * Taken from the class's simple name, so its value is "ProfileFragment".
   */
  public static final String TAG = ProfileFragment.class.getSimpleName();

  /**
   * Enabled only while a non-empty merchant token is stored. Each refresh reloads its checked
   * state from Preferences.
   */
  @Nullable private Switch mNotificationsSwitch;
  /**
   * Used only for active subscriptions: hidden for site accounts and shown for the rest. The
   * free-access branch leaves its visibility as it was.
   */
  @Nullable private CustomFontTextView mHelpButton;
  /**
   * A tap copies the stored session token, and a long press copies the instance token instead.
   */
  @Nullable private CustomFontTextView mMerchantIdButton;
  /**
   * Holds either the expiry text of an active subscription or the free-access text.
   */
  @Nullable private CustomFontTextView mSubsStatusLabel;
  @Nullable private CustomFontTextView mSubsLabel;
  /**
   * Shows "on website" for active site accounts and the subscribe description in free mode. It is
   * hidden for other active subscriptions.
   */
  @Nullable private CustomFontTextView mSubsNoteLabel;

  /**
   * Fetches the instance token asynchronously, then copies it under the clip label "instance id"
   * and shows a toast. A null or empty token does nothing. The activity is captured before the
   * call, so the callback never calls getActivity itself.
   */
  private void copyInstanceId() {
    Activity activity = getActivity();
    if (activity == null) return;
    RemoteConfigManager.fetchInstanceToken(instanceId -> {
      if (!TextUtils.isEmpty(instanceId)) {
        ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null) {
          ClipData clipData = ClipData.newPlainText("instance id", instanceId);
          clipboardManager.setPrimaryClip(clipData);
          Toast.makeText(activity, R.string.firebase_id_copied, Toast.LENGTH_SHORT).show();
        }
      }
    });
  }

  /**
   * Synchronous counterpart of copyInstanceId for the stored session token. A null token copies
   * nothing, while an empty one passes this check, unlike the TextUtils.isEmpty test used when the
   * label is drawn.
   */
  private void copyMerchantId() {
    Activity activity = getActivity();
    if (activity == null) return;

    String token = UserSessionManager.getInstance().getStoredToken();
    if (token != null) {
      ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
      if (clipboardManager != null) {
        ClipData clipData = ClipData.newPlainText("merchant id", token);
        clipboardManager.setPrimaryClip(clipData);
        Toast.makeText(activity, R.string.merchant_id_copied, Toast.LENGTH_SHORT).show();
      }
    }
  }

  public static ProfileFragment newInstance() {
    return new ProfileFragment();
  }

  /**
   * Hands the gift page address to whichever app handles ACTION_VIEW for it.
   */
  private void openGiftPage() {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse("https://audiobooks.example/gift"));
    startActivity(intent);
  }

  /**
   * Opens the open-source licenses screen from Play services' OSS licenses library. Nothing
   * happens while the fragment is detached.
   */
  private void openLicenses() {
    Context context = getActivity();
    if (context == null) return;
    startActivity(new Intent(context, OssLicensesMenuActivity.class));
  }

  private void openPrivacyPage() {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse("https://audiobooks.example/privacy.html"));
    startActivity(intent);
  }

  /**
   * Shown with the child fragment manager, so the dialog belongs to this fragment rather than to
   * the activity. The arguments are passed through unchanged to SubscribeDialog.newInstance.
   */
  private void showSubscribeDialog() {
    SubscribeDialog fragment = SubscribeDialog.newInstance("Profile screen", false, R.string.continue_with_ads, true,
        false, null);
    fragment.show(getChildFragmentManager(), SubscribeDialog.TAG);
  }

  /**
   * Used instead of the in-app dialog when the account is a site account.
   */
  private void openSubscriptionSite() {
    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://audiobooks.example")));
  }

  /**
   * Both actions registered in onResume lead here and redraw the subscription labels.
   */
  private final BroadcastReceiver mSubsStateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      refreshSubscriptionInfo();
    }
  };

  @NonNull
  @Override
  public String getKind() {
    // A fixed kind string that Titled callers receive for this screen.
    return "Profile";
  }

  /**
   * Returns early while detached, because getString and Preferences need a context. Every cached
   * view must already be set by onCreateView; that holds when this runs from onResume or from the
   * receiver registered there.
   */
  private void refreshSubscriptionInfo() {
    Context context = getActivity();
    if (context == null) return;

    UserSessionManager userSessionManager = UserSessionManager.getInstance();
    String merchantId = userSessionManager.getStoredToken();
    // With a non-empty token the id is shown and push can be toggled. Otherwise the switch is
    // disabled but still shows the stored preference.
    if (!TextUtils.isEmpty(merchantId)) {
      mMerchantIdButton.setText(getString(R.string.merchant_id_format, merchantId));
      mNotificationsSwitch.setEnabled(true);
    } else {
      mMerchantIdButton.setText(getString(R.string.missing_merchant_id));
      mNotificationsSwitch.setEnabled(false);
    }
    // CompoundButton.setChecked notifies the change listener only when the state actually changes.
    // So this line calls updateProfileFlag only if the view's state differed from Preferences.
    mNotificationsSwitch.setChecked(Preferences.isReceivePush(context));

    if (userSessionManager.isSubscriptionActive()) {
      Date expiryDate = userSessionManager.getSubscriptionExpiry();
      Date now = new Date();

      long diff = expiryDate.getTime() - now.getTime();
      // toDays truncates toward zero. For example, 36 or 47 hours left gives 1 and the "tomorrow"
      // text, 20 hours gives 0 and the hours branch, and 30 minutes gives 0 days and 0 hours and
      // the within-an-hour text.
      long days = TimeUnit.MILLISECONDS.toDays(diff);

      String status;
      if (days == 1) {
        status = getString(R.string.subs_expiration_tomorrow,
            DateFormat.getDateInstance(DateFormat.MEDIUM).format(expiryDate));
      } else if (days == 0) {
        long hours = TimeUnit.MILLISECONDS.toHours(diff);
        if (hours > 0) {
          // The hour count is cast to int both to pick the plural form and to fill it, so 5 hours
          // yields the plural resource's "5" form.
          status = getString(R.string.subs_expiration_hours_format, getResources().getQuantityString(R.plurals.hours, (int) hours, (int) hours));
        } else {
          status = getString(R.string.subs_expiration_in_hour);
        }
      } else {
        // Two or more days left shows the expiry as a medium-style localized date.
        status = getString(R.string.subs_expiration_format,
            DateFormat.getDateInstance(DateFormat.MEDIUM).format(expiryDate));
      }
      mSubsStatusLabel.setText(status);

      // Site-account subscriptions are managed on the website, so the help button is hidden and
      // the note points there.
      if (userSessionManager.isSiteAccount()) {
        mSubsLabel.setText(R.string.switch_or_cancel_subscription);

        mSubsNoteLabel.setText(R.string.on_website);
        mSubsNoteLabel.setVisibility(View.VISIBLE);
        mHelpButton.setVisibility(View.GONE);
      } else {
        mSubsLabel.setText(R.string.switch_subscription);

        mSubsNoteLabel.setVisibility(View.GONE);
        mHelpButton.setVisibility(View.VISIBLE);
      }
    } else {
      // Free access rewrites all three labels but leaves mHelpButton's visibility from the last
      // active-subscription refresh.
      mSubsStatusLabel.setText(R.string.free_access_active);
      mSubsLabel.setText(R.string.subscribe);
      mSubsNoteLabel.setText(R.string.subscribe_desc);
      mSubsNoteLabel.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Unregisters before calling super. Each registration made in onResume is undone here.
   */
  @Override
  public void onPause() {
    // LocalBroadcastManager keeps one instance per application, so this reaches the same manager
    // that onResume registered with.
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mSubsStateReceiver);
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Redrawing before registering shows the current state at once. Broadcasts sent while the
    // fragment was paused were not received, and this call covers them.
    refreshSubscriptionInfo();

    IntentFilter filter = new IntentFilter();
    // These action strings must match exactly what the senders broadcast, or the labels will not
    // update.
    filter.addAction("user.subs_state_changed");
    filter.addAction("user.profile_loaded");
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mSubsStateReceiver, filter);
  }

  public ProfileFragment() {
    // Required empty public constructor
  }

  /**
   * On confirmation it logs out, asks BillingManager to re-query purchases with a callback that
   * redraws the labels, then pops the back stack at once. If the fragment is detached by the time
   * the query returns, the refresh returns early.
   */
  private void confirmReset() {
    Activity activity = getActivity();
    if (activity == null) return;

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(R.string.reset_user_alert_title);
    builder.setMessage(R.string.reset_user_alert_message);
    builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
    builder.setPositiveButton(R.string.yes, (dialog, which) -> {
      UserSessionManager.getInstance().logout();

      BillingManager.getInstance().queryPurchases(activity, status -> refreshSubscriptionInfo());

      getActivity().getSupportFragmentManager().popBackStackImmediate();
    });

    builder.create().show();
  }

  private void startQrScan() {
    // The scan is started for this fragment, so its result returns through this fragment's
    // onActivityResult. IntentIntegrator of zxing-android-embedded 3.6.0 is built on the old
    // support library, so the scan intent for its CaptureActivity carries the same extras here.
    Intent scanIntent = new Intent(getActivity(), CaptureActivity.class).setAction(Intents.Scan.ACTION);
    // Limits decoding to QR codes only.
    scanIntent.putExtra(Intents.Scan.FORMATS, "QR_CODE");
    scanIntent.putExtra(Intents.Scan.ORIENTATION_LOCKED, false);
    scanIntent.putExtra(Intents.Scan.PROMPT_MESSAGE, getString(R.string.qr_scanner_prompt));
    // Camera index 0 selects the device's first camera.
    scanIntent.putExtra(Intents.Scan.CAMERA_ID, 0);
    scanIntent.putExtra(Intents.Scan.BEEP_ENABLED, true);
    scanIntent.putExtra(Intents.Scan.BARCODE_IMAGE_ENABLED, true);
    // The same request code is checked in onActivityResult to tell the scan result apart from
    // other results.
    startActivityForResult(scanIntent, IntentIntegrator.REQUEST_CODE);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_profile, container, false);

    mSubsStatusLabel = view.findViewById(R.id.subs_status_label);
    mSubsLabel = view.findViewById(R.id.subs_label);
    mSubsNoteLabel = view.findViewById(R.id.subs_label_note);

    // The site-account check runs at click time, so it follows the session state current at that
    // moment.
    View orderSubsButton =  view.findViewById(R.id.buy_subs_button_layout);
    orderSubsButton.setOnClickListener(v -> {
      UserSessionManager userSessionManager = UserSessionManager.getInstance();
      if (userSessionManager.isSiteAccount()) {
        openSubscriptionSite();
      } else {
        showSubscribeDialog();
      }
    });

    View giftButton = view.findViewById(R.id.gift_button_layout);
    giftButton.setOnClickListener(v -> openGiftPage());

    View activateSubsButton = view.findViewById(R.id.activate_subs_button_layout);
    activateSubsButton.setOnClickListener(v -> startQrScan());

    mHelpButton = view.findViewById(R.id.help_button);
    mHelpButton.setOnClickListener(v -> startActivity(new Intent(getActivity(), HelpActivity.class)));

    mMerchantIdButton = view.findViewById(R.id.merchant_id_button);
    mMerchantIdButton.setOnClickListener(v -> copyMerchantId());
    // Returning true consumes the long press, so it is not also delivered as a plain click.
    mMerchantIdButton.setOnLongClickListener(v -> {
      copyInstanceId();
      return true;
    });

    View resetButton = view.findViewById(R.id.reset_button);
    resetButton.setOnClickListener(v -> confirmReset());

    View supportButton = view.findViewById(R.id.support_button_layout);
    supportButton.setOnClickListener(v -> startActivity(new Intent(getActivity(), FeedbackActivity.class)));

    Context context = view.getContext();
    Switch downloadsSwitch = view.findViewById(R.id.downloads_switch);
    // The checked state is set before the listener is attached, so loading the preference does not
    // write it back.
    downloadsSwitch.setChecked(Preferences.isSaveToExternal(context));
    downloadsSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
        Preferences.setSaveToExternal(isChecked, buttonView.getContext()));

    Switch coverSwitch = view.findViewById(R.id.cover_switch);
    coverSwitch.setChecked(Preferences.isShowCoverArt(context));
    coverSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
      Preferences.setShowCoverArt(isChecked, buttonView.getContext());
      // Broadcast locally so that other screens listening for this action can redraw their covers.
      LocalBroadcastManager.getInstance(buttonView.getContext())
          .sendBroadcast(new Intent("coverArtPrefChanged"));
    });

    mNotificationsSwitch = view.findViewById(R.id.notifications_switch);
    // This switch gets its initial state from refreshSubscriptionInfo, which runs after this
    // listener is attached.
    mNotificationsSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
        UserSessionManager.getInstance().updateProfileFlag(isChecked));

    view.findViewById(R.id.privacy_button).setOnClickListener(v -> openPrivacyPage());
    view.findViewById(R.id.licenses_button).setOnClickListener(v -> openLicenses());

    UserSessionManager.SubscriptionCallback callback = null;

    UserSessionManager.getInstance().fetchSubscriptionState(callback);

    return view;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Requests that did not come from the scanner go to super.
    if (requestCode == IntentIntegrator.REQUEST_CODE) {
      // A cancelled scan or a missing intent leaves contents null, which leads to the failure
      // toast.
      String contents = resultCode == Activity.RESULT_OK && intent != null
          ? intent.getStringExtra(Intents.Scan.RESULT) : null;
      Context context = getContext();
      // Without a context no toast can be shown, so the result goes to super instead.
      if (context == null) {
        super.onActivityResult(requestCode, resultCode, intent);
        return;
      }

      if (contents == null) {
        Toast.makeText(context, R.string.failed_to_scan_qr, Toast.LENGTH_LONG).show();
      } else {
        boolean supported = false;
        Uri uri = Uri.parse(contents);
        if (uri != null) {
          // Only links whose scheme DeepLinkRouter accepts as the app's own, with host "route" or
          // "auth", are handled. Anything else leaves supported false.
          if (DeepLinkRouter.isAppScheme(uri.getScheme(), context) &&
              ("route".equals(uri.getHost()) || "auth".equals(uri.getHost()))) {
            // The path is whitespace-trimmed, then passed through LinkTextHelper.trimEdges with
            // "/" before routing.
            String route = LinkTextHelper.trimEdges(uri.getPath().trim(), "/");
            // The host activity must be a MainActivity for this cast to succeed.
            DeepLinkRouter.handleLink(route, (MainActivity) getActivity());
            supported = true;
          }
        }

        if (!supported) {
          Toast.makeText(context, R.string.qr_unsupported, Toast.LENGTH_LONG).show();
        }
      }
    } else {
      super.onActivityResult(requestCode, resultCode, intent);
    }
  }

  @Override
  @NonNull
  public SpannableString getTitle() {
    // The whole title is spanned with the OpenSans-Regular face, from index 0 to its full length.
    SpannableString spannableString = new SpannableString(getString(R.string.menu_profile));
    spannableString.setSpan(new CustomTypefaceSpan(getContext(),"OpenSans-Regular.ttf"),
        0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    return spannableString;
  }


}
