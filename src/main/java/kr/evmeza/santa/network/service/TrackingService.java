/*
 * Sends tracking hits through the TrackingAPI that APIAdapter builds, as one asynchronous request
 * per URL with no response body. The static execute helpers create a short-lived service for each
 * URL. They pass a callback that only logs the result, so callers are never told the outcome.
 */
package kr.evmeza.santa.network.service;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kr.evmeza.santa.log.MLog;
import kr.evmeza.santa.network.api.TrackingAPI;
import kr.evmeza.santa.network.core.APIAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TrackingService extends BaseService<Void> {
    private String trackUrl;

    public TrackingService(@NonNull Context context, String trackingUrl) {
        super(context);

        this.trackUrl = trackingUrl;
    }

    @Override
    public void request(Callback<Void> callback) {
        // Gets the API from APIAdapter on every request instead of keeping it in a field.
        TrackingAPI trackingAPI = APIAdapter.retrofit(context, TrackingAPI.class);

        // enqueue returns at once and the callback runs later, so request never blocks.
        trackingAPI.tracking(trackUrl).enqueue(callback);
    }

    public static void execute(final Context context, final String trackingUrl) {
        new TrackingService(context, trackingUrl).request(new Callback<Void>() {
            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                // Retrofit delivers every HTTP status here, including 4xx and 5xx; only network or
                // conversion errors go to onFailure.
                MLog.d("RequestTracking", "onResponse : " + response.code() + ", trackingUrl : " + trackingUrl);
            }

            @Override
            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                MLog.d("RequestTracking", "onFailure : " + t.getMessage());
            }
        });
    }

    public static void execute(final Context context, @Nullable Iterable<String> trackingUrls) {
        if (trackingUrls == null || context == null) {
            return;
        }

        for(String trackingUrl: trackingUrls) {
            // TextUtils.isEmpty is true for both null and "", so ["a", "", null] sends one
            // request.
            if (TextUtils.isEmpty(trackingUrl)) {
                continue;
            }

            execute(context, trackingUrl);
        }
    }
}
