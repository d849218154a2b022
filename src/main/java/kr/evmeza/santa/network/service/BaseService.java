/*
 * Base for network services. It keeps the Context and a header map that subclasses send with their
 * calls, and fills User-Agent and Accept-Language once, in the constructor. Subclasses implement
 * request to send their call and deliver the parsed body of type T to a Retrofit callback.
 */
package kr.evmeza.santa.network.service;

import android.content.Context;
import android.os.Build;
import android.os.LocaleList;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Locale;

import kr.evmeza.santa.network.api.NetworkUtils;

import retrofit2.Callback;

public abstract class BaseService<T> {
    /**
     * param constant
     */
    public static final String KEY_API_VERSION = "v";
    public static final String KEY_BUNDLE_ID = "bundle";
    public static final String KEY_SDK_VERSION = "sv";
    public static final String KEY_OS_VERSION = "os";
    public static final String KEY_APP_VERSION = "av";
    public static final String KEY_MOBILE_COUNTRY_CODE = "mcc";
    public static final String KEY_MOBILE_NETWORK_CODE = "mnc";
    public static final String KEY_ISO_COUNTRY_CODE = "iso";

    protected Context context;
    protected HashMap<String, String> headers;

    public abstract void request(Callback<T> callback);


    public BaseService(@NonNull Context context) {
        this.context = context;
        headers = new HashMap<>();
        // Runs before any subclass constructor body, so the headers are ready as soon as a service
        // exists; the language is fixed at this point, and later locale changes are not picked up.
        setDefaultHeaderParam();
    }

    public Context getContext() {
        return context;
    }

    private void setDefaultHeaderParam() {
        // UA 셋팅
        headers.put("User-Agent", NetworkUtils.getUserAgent(context));

        Locale userLocale = null;
        // From Android N the first entry of the locale list is used; before N, the single
        // configuration locale is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = getContext().getResources().getConfiguration().getLocales();
            if (localeList.size() > 0) {
                userLocale = localeList.get(0);
            }
        } else {
            userLocale = getContext().getResources().getConfiguration().locale;
        }

        String language;
        String country;
        // Falls back to the JVM default locale when no locale was found or its language is blank.
        if (userLocale != null && !userLocale.getLanguage().trim().isEmpty()) {
            language = userLocale.getLanguage().trim();
            country = userLocale.getCountry().trim();
        } else {
            language = Locale.getDefault().getLanguage().trim();
            country = Locale.getDefault().getCountry().trim();
        }

        // Only the language code, for example ko, is sent, and the header is left out when that
        // code is empty.
        if (!language.isEmpty()) {
            headers.put("Accept-Language", language);
        }
    }
}
