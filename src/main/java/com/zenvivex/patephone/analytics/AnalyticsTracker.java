/*
 * Sends app events to Firebase Analytics through one lazily created shared instance. init must run
 * before any log method, since each one uses the FirebaseAnalytics object it stores. The public
 * log methods map a user action onto a standard Firebase event with its parameters. syncEvents
 * pulls a list of events from the app's API, logs each one to Firebase and through
 * Analytics.reportProductEvent, then sends the newest event date back to the API.
 */
package com.zenvivex.patephone.analytics;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.zenvivex.patephone.helpers.Analytics;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.model.BaseResponse;
import com.zenvivex.patephone.model.EventListResponse;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AnalyticsTracker {

    private FirebaseAnalytics firebase;

    private volatile static AnalyticsTracker instance;

    /**
     * Double-checked locking: the volatile field and the second check inside the lock stop two
     * threads from building separate instances, and the local copy means the fast path reads the
     * volatile field only once.
     */
    public static AnalyticsTracker getInstance() {
        AnalyticsTracker localInstance = instance;
        if (localInstance == null) {
            synchronized (AnalyticsTracker.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new AnalyticsTracker();
                }
            }
        }
        return localInstance;
    }

    private AnalyticsTracker() {

    }

    public void init(Context context) {
        firebase = FirebaseAnalytics.getInstance(context);
    }

    public void logLogin(String method) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.METHOD, method);
        firebase.logEvent(FirebaseAnalytics.Event.LOGIN, params);
    }

    public void logShare(String type, int id) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
        params.putInt(FirebaseAnalytics.Param.ITEM_ID, id);
        firebase.logEvent(FirebaseAnalytics.Event.SHARE, params);
    }

    public void logSearch(String query) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SEARCH_TERM, query);
        firebase.logEvent(FirebaseAnalytics.Event.SEARCH, params);
    }

    /**
     * Logs a server-sent event under its own name, with the product id and every string param
     * copied into the Bundle.
     */
    private void logItem(EventListResponse.Event event) {
        String eventName = event.getEventName();
        String productId = event.getProductId();
        Map<String, String> params = event.getParams();

        Bundle bundle = new Bundle();
        // product_id is written before the event params, so a param with the same key replaces it.
        bundle.putString("product_id", productId);

        for (String key : params.keySet()) {
            bundle.putString(key, params.get(key));
        }

        firebase.logEvent(eventName, bundle);
    }

    public void syncEvents() {
        ApiClient.getInstance().getApi().getFirebaseEvents().enqueue(new Callback<EventListResponse>() {
            @Override
            public void onResponse(@NonNull Call<EventListResponse> call, @NonNull Response<EventListResponse> response) {
                // A missing body or event list ends the sync with nothing logged and no date sent
                // back.
                EventListResponse body = response.body();
                if (body == null) {
                    return;
                }
                List<EventListResponse.Event> events = body.getEvents();
                if (events == null) {
                    return;
                }
                // Tracks the largest event date in the batch; for dates 100, 250 and 180 the value
                // sent back is 250.
                long maxTimestamp = 0;
                for (EventListResponse.Event event : events) {
                    if (event.getEventDate() > maxTimestamp) {
                        maxTimestamp = event.getEventDate();
                    }
                    // Log to Firebase
                    logItem(event);
                    Analytics.reportProductEvent(event);
                }
                // Send back the latest event date
                if (maxTimestamp > 0) {
                    ApiClient.getInstance().getApi().updateFirebasePosition(maxTimestamp).enqueue(new Callback<BaseResponse>() {
                        @Override
                        public void onResponse(@NonNull Call<BaseResponse> call, @NonNull Response<BaseResponse> response) {

                        }

                        @Override
                        public void onFailure(@NonNull Call<BaseResponse> call, @NonNull Throwable t) {

                        }
                    });
                }
            }

            @Override
            public void onFailure(@NonNull Call<EventListResponse> call, @NonNull Throwable t) {

            }
        });
    }
}
