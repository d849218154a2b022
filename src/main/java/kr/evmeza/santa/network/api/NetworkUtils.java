package kr.evmeza.santa.network.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebSettings;

/**
 * The web view's user agent, read once and sent with every request, and the connection state.
 */
public class NetworkUtils {
    /**
     * Read once per process. Two first calls that race may both read it, and the last write wins.
     */
    private static volatile String userAgent;

    public static void setUserAgent(Context context) {
        // Once set, the agent never changes.
        if (userAgent != null) {
            return;
        }
        try {
            userAgent = WebSettings.getDefaultUserAgent(context);
        } catch (RuntimeException e) {
            // No WebView provider on this device: fall back to the VM's agent.
            userAgent = System.getProperty("http.agent", "");
        }
    }

    /**
     * Fills the agent on the first call.
     */
    public static String getUserAgent(Context context) {
        setUserAgent(context);
        return userAgent;
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        // False without a connectivity manager or an active network.
        return info != null && info.isConnected();
    }
}
