/*
 * Each call builds a new OkHttp client and Retrofit instance and returns a service proxy. The
 * short form uses the default ad base URL and no interceptor.
 */
package kr.evmeza.santa.network.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import kr.evmeza.santa.network.common.APIUrl;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services; their callbacks run on the main thread.
 */
public class APIAdapter {
    public static <T> T retrofit(Context context, Class<T> service) {
        return retrofit(context, service, APIUrl.getBaseAdUrl(), null);
    }

    public static <T> T retrofit(Context context, Class<T> service, String baseUrl, @Nullable Interceptor interceptor) {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        // An interceptor such as TestInterceptor can answer requests in place of the server.
        if (interceptor != null) {
            client.addInterceptor(interceptor);
        }
        // Retrofit callbacks are posted to the main looper, so callers may touch views from them;
        // Retrofit also rejects a base URL whose path doesn't end in "/".
        Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client.build())
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(mainHandler::post)
                .build()
                .create(service);
    }
}
