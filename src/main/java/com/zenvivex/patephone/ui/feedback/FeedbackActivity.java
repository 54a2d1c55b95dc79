/*
 * Collects a feedback email and message from a form, checks them, and posts them as a multipart
 * request to the app's API. When the attach checkbox is ticked, submitForm also builds a JSON
 * receipt of subscription purchases and a text block of device and session details. In that case
 * it first looks up the device IP on a background thread and then hands everything to
 * submitFeedback on the main thread. onCreate must bind the form fields before the submit menu
 * action can run submitForm. A blocking progress dialog stays up from submission until the network
 * callback dismisses it.
 */
package com.zenvivex.patephone.ui.feedback;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.BuildConfig;
import com.zenvivex.patephone.helpers.Analytics;
import com.zenvivex.patephone.helpers.BillingManager;
import com.zenvivex.patephone.helpers.CustomTypefaceSpan;
import com.zenvivex.patephone.helpers.TypefaceCache;
import com.zenvivex.patephone.helpers.Utils;
import com.zenvivex.patephone.model.BaseResponse;
import com.zenvivex.patephone.model.UserSessionManager;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.api.ApiService;
import com.google.gson.Gson;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedbackActivity extends AppCompatActivity {
  private EditText emailField;
  private EditText messageField;
  private CheckBox attachPurchasesCheckBox;

  /**
   * Each argument becomes a form part; details and receipt are optional and passed to postFeedback
   * as null when their text is empty or null.
   */
  private void submitFeedback(
      String email,
      String message,
      String receipt,
      String debugInfo,
      final ProgressDialog progressDialog) {

    // Prepare body
    MultipartBody.Part emailPart = MultipartBody.Part.createFormData("email", email);
    MultipartBody.Part messagePart = MultipartBody.Part.createFormData("message", message);

    // Details go up as a text/plain file part named details.txt rather than a plain field, so long
    // diagnostic text is sent as a file.
    MultipartBody.Part detailsPart = null;
    if (!TextUtils.isEmpty(debugInfo)) {
      detailsPart = MultipartBody.Part.createFormData("details", "details.txt",
          RequestBody.create(MediaType.parse("text/plain"), debugInfo));
    }

    MultipartBody.Part receiptPart = null;
    if (!TextUtils.isEmpty(receipt)) {
      receiptPart = MultipartBody.Part.createFormData("receipt", "receipt.txt",
          RequestBody.create(MediaType.parse("text/plain"), receipt));
    }

    // Launch actual call
    Call<BaseResponse> call = ApiClient.getInstance().getApi().postFeedback(emailPart,
        messagePart, receiptPart, detailsPart);
    // enqueue returns at once; Retrofit on Android delivers these callbacks on the main thread, so
    // they can show toasts and call finish() directly.
    call.enqueue(new Callback<BaseResponse>() {
      @Override public void onResponse(Call<BaseResponse> call,
          Response<BaseResponse> response) {
        // Dismissed before any branch so the dialog never outlives the request, whatever the
        // outcome.
        progressDialog.dismiss();

        // Success needs both an HTTP 2xx and a non-null body whose isSuccess() is true; a 200
        // reply with isSuccess() false still shows the failure toast.
        boolean success = false;
        if (response.isSuccessful()) {
          BaseResponse resp = response.body();
          if (resp != null && resp.isSuccess()) {
            success = true;
            Toast.makeText(FeedbackActivity.this, R.string.feedback_sent_thanks,
                Toast.LENGTH_SHORT).show();
            // The screen closes only on success; on failure the form stays filled so the user can
            // submit again.
            FeedbackActivity.this.finish();
          }
        }

        if (!success) {
          Toast.makeText(FeedbackActivity.this, R.string.feedback_failed,
              Toast.LENGTH_SHORT).show();
        }
      }

      @Override
      public void onFailure(Call<BaseResponse> call, Throwable t) {
        Toast
            .makeText(FeedbackActivity.this, R.string.feedback_failed, Toast.LENGTH_SHORT)
            .show();
        // Transport errors such as a timeout or no connection land here, with the same failure
        // toast as a rejected reply.
        progressDialog.dismiss();
      }
    });
  }

  /**
   * Reads trimmed field text; an empty email or message stops submission silently, with no toast.
   */
  private void submitForm() {
    String email = emailField.getText().toString().trim();
    if (TextUtils.isEmpty(email)) {
      return;
    }

    String message = messageField.getText().toString().trim();
    if (TextUtils.isEmpty(message)) {
      return;
    }

    String debugInfo = null;
    String receipt = null;
    // Only when ticked are purchase receipts and device diagnostics gathered; otherwise both stay
    // null and only email and message are sent.
    if (attachPurchasesCheckBox.isChecked()) {
      // BUILD debug info and receipt
      List<ApiService.BuySubscriptionRequest> receipts =
          BillingManager.getInstance().getSubscriptionRequests(this);

      // A missing (no billing service) or empty purchase list leaves receipt null, so no receipt
      // is sent.
      if (receipts != null && receipts.size() > 0) {
        receipt = new Gson().toJson(receipts);
      }

      // Built as newline-separated "Label: value" lines; when Build.MODEL is empty the text starts
      // with a newline.
      String deviceInfo = "";

      if (!TextUtils.isEmpty(Build.MODEL)) {
        deviceInfo += "Device: " + Build.MODEL;
      }

      deviceInfo += "\nAndroid version: " + Build.VERSION.RELEASE;
      deviceInfo += "\nAndroid version SDK: " + Build.VERSION.SDK_INT;
      deviceInfo += "\nAndroid version incremental: " + Build.VERSION.INCREMENTAL;
      // Build.VERSION.SECURITY_PATCH exists only from API 23 (M), so older devices skip this line.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        deviceInfo += "\nAndroid security patch: " + Build.VERSION.SECURITY_PATCH;
      }
      deviceInfo += "\nAndroid build ID: " + Build.ID;
      deviceInfo += "\nAndroid fingerprint: " + Build.FINGERPRINT;
      deviceInfo += "\nApp ID: com.zenvivex.freelibrary";
      deviceInfo += "\nApp version: 10.8.12 (307)";

      if (!TextUtils.isEmpty(Utils.appsFlyerUid)) {
        deviceInfo += "\nAppsFlyer ID: " + Utils.appsFlyerUid;
      }
      // Adds the short zone name and its ID, for example "CET (Europe/Berlin)".
      TimeZone tz = TimeZone.getDefault();
      deviceInfo += "\nTimezone: " +
          tz.getDisplayName(false, TimeZone.SHORT) + " (" + tz.getID() + ")";

      // Session values follow a blank line and are added only when non-empty, so a signed-out user
      // sends neither token line.
      String accessToken = UserSessionManager.getInstance().getToken();
      if (!TextUtils.isEmpty(accessToken)) {
        deviceInfo += "\n\nAccess token: " + accessToken;
      }

      String adToken = UserSessionManager.getInstance().getSessionKey();
      if (!TextUtils.isEmpty(adToken)) {
        deviceInfo += "\nAd token: " + adToken;
      }

      deviceInfo += "\nSubscription active: " +
          UserSessionManager.getInstance().isSubscriptionActive();

      debugInfo = deviceInfo;
    } else {
      if (TextUtils.isEmpty(message)) {
        // Message should be provided if there is
        // no automatic debug info attached
        return;
      }
    }

    // Copied into a final local so the lambdas below can capture it.
    final String receiptFinal = receipt;

    // The email format is checked only after diagnostics are built; a malformed address shows a
    // toast and nothing is sent.
    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
      Toast.makeText(this, R.string.malformed_email, Toast.LENGTH_SHORT).show();
      return;
    }

    if (!Utils.isNetworkAvailable(true, this)) {
      return;
    }

    // Done with validation, show progress while sending
    final ProgressDialog progressDialog = new ProgressDialog(this);
    progressDialog.setIndeterminate(true);
    progressDialog.setCancelable(false);
    progressDialog.setMessage(getString(R.string.feedback_sending));
    progressDialog.show();

    // Without diagnostics the request starts at once; with them, the IP fetch is network I/O,
    // which Android forbids on the main thread, so it runs on AsyncTask's executor.
    if (TextUtils.isEmpty(debugInfo)) {
      submitFeedback(email, message, receiptFinal, null, progressDialog);
    } else {
      final String debugInfoFinal = debugInfo;
      AsyncTask.execute(() -> {
        String debugInfoIp = debugInfoFinal;

        // The "\\A" delimiter makes the Scanner return the whole response as one token; an empty
        // response gives hasNext() false and so an empty ip.
        try (Scanner s = new Scanner(new URL(BuildConfig.API_ENDPOINT + "/ip").openStream(), "UTF-8")
            .useDelimiter("\\A")) {
          String ip = s.hasNext() ? s.next() : "";
          if (!TextUtils.isEmpty(ip)) {
            // The IP line is appended only when the lookup returned text.
            debugInfoIp += "\nIP: " + ip;
          }
        } catch (java.io.IOException e) {
          // skip
        }

        String finalDebugInfo = debugInfoIp;
        // Hands back to the main thread so the request starts there, as on the path without
        // diagnostics.
        runOnUiThread(
            () -> submitFeedback(email, message, receiptFinal, finalDebugInfo,
                progressDialog));
      });
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Phones are locked to portrait; tablets keep free rotation.
    if (!getResources().getBoolean(R.bool.is_tablet)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    setContentView(R.layout.activity_support);
    Toolbar toolbar = findViewById(R.id.toolbar);
    if (toolbar != null) {
      // Failures while setting up the toolbar are ignored.
      try {
        setSupportActionBar(toolbar);
      } catch (Throwable e) {
        // no-op
      }
    }
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    // Apply custom font
    SpannableString s = new SpannableString(actionBar.getTitle());
    s.setSpan(new CustomTypefaceSpan(this, "OpenSans-Regular.ttf"), 0, s.length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    actionBar.setTitle(s);

    // The same typeface from TypefaceCache is applied to both input fields.
    Typeface openSansRegular = TypefaceCache.loadTypeface(this, "OpenSans-Regular.ttf");

    emailField = findViewById(R.id.email_field);
    emailField.setTypeface(openSansRegular);

    messageField = findViewById(R.id.message_field);
    messageField.setTypeface(openSansRegular);

    attachPurchasesCheckBox = findViewById(R.id.attach_purchases_checkbox);

    // Apply initial data passed in the intent extras
    Bundle bundle = getIntent().getExtras();
    // Intent extras can prefill the message and tick the checkbox; "include_details" defaults to
    // false when absent.
    if (bundle != null) {
      messageField.setText(bundle.getString("message"));
      attachPurchasesCheckBox.setChecked(bundle.getBoolean("include_details", false));
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.support, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The toolbar up button closes the screen, the submit action runs validation and sending, and
    // any other item goes to the superclass.
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
      case R.id.action_submit:
        submitForm();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Runs on every resume, so returning to this screen reports another view.
    Analytics.reportScreenView(FeedbackActivity.class.getSimpleName());
  }
}
