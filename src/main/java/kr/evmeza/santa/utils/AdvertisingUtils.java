/*
 * Wraps Google Play services. One method checks whether Play services can be used on this device.
 * The other starts a background thread that reads the advertising id and the limit-ad-tracking
 * flag and stores both in ClientMetadata.
 */
package kr.evmeza.santa.utils;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import kr.evmeza.santa.common.ClientMetadata;
import kr.evmeza.santa.log.MLog;

/**
 * Reads the Google advertising id off the main thread (the client blocks) into ClientMetadata.
 */
public class AdvertisingUtils {
    public static boolean isPlayServicesAvailable(Context context) {
        return GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS;
    }

    public static void fetch(Context context) {
        // The thread holds the application context rather than the caller's context, so an
        // activity passed in is not kept alive by the thread.
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                    ClientMetadata.getInstance(appContext)
                            .setAdvertisingInfo(info.getId(), info.isLimitAdTrackingEnabled());
                } catch (Exception e) {
                    // Any failure, such as Play services being missing, is only logged, and
                    // setAdvertisingInfo is not called.
                    MLog.d("Advertising id unavailable: " + e);
                }
            }
        }).start();
    }
}
