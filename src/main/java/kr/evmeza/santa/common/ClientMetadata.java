/*
 * A lazily created singleton that reads the package name, app version and carrier fields once, in
 * its constructor, and keeps them as final values. Network type, orientation, display size,
 * density and font scale are read fresh from the system on each call. The advertising id and the
 * limit-tracking flag arrive later through setAdvertisingInfo; until then the id and uid type are
 * empty and isAdvertisingInfoSet is false. These later fields are volatile, so a write on one
 * thread is seen by readers on others.
 */
package kr.evmeza.santa.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import kr.evmeza.santa.ads.BuildConfig;

/**
 * What the ad request and the ad's JavaScript learn about the app, the device, its carrier and
 * network, its display and its advertising id. One per process.
 */
public class ClientMetadata {
    private static final String UID_TYPE_GOOGLE = "gaid";

    private static volatile ClientMetadata instance;

    private final Context context;
    private final String appPackageName;
    private final String appVersion;
    private final String mcc;
    private final String mnc;
    private final String isoCountryCode;
    private final String networkOperatorName;

    private volatile String googleId = "";
    private volatile boolean doNotTrack;
    private volatile boolean advertisingInfoSet;

    public static ClientMetadata getInstance(Context context) {
        // Double-checked locking: the volatile field and the second check inside the lock make
        // racing first callers share one instance.
        if (instance == null) {
            synchronized (ClientMetadata.class) {
                if (instance == null) {
                    // Only the application context is kept, so the singleton holds no activity;
                    // context arguments to later calls are ignored.
                    instance = new ClientMetadata(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private ClientMetadata(Context context) {
        this.context = context;
        appPackageName = context.getPackageName();

        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(appPackageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "";
        }
        // PackageInfo.versionName can itself be null, and then appVersion is null rather than
        // empty.
        appVersion = versionName;

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telephonyManager == null ? null : telephonyManager.getNetworkOperator();
        // The operator is the MCC (3 digits) followed by the MNC.
        if (operator != null && operator.length() > 3) {
            mcc = operator.substring(0, 3);
            // For example, an operator of "310260" gives mcc "310" and mnc "260"; a null operator
            // or one of three characters or fewer leaves both empty.
            mnc = operator.substring(3);
        } else {
            mcc = "";
            mnc = "";
        }
        // Without a telephony service both are empty strings.
        isoCountryCode = telephonyManager == null ? "" : telephonyManager.getNetworkCountryIso();
        networkOperatorName = telephonyManager == null ? "" : telephonyManager.getNetworkOperatorName();
    }

    /**
     * OpenRTB connection types.
     */
    public enum NetworkType {
        /**
         * getId gives each type's numeric code.
         */
        UNKNOWN(0), ETHERNET(1), WIFI(2), CELLULAR(3);

        private final int id;

        NetworkType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public NetworkType getActiveNetworkType() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        // A missing connectivity service and no active network both count as UNKNOWN.
        if (info == null) {
            return NetworkType.UNKNOWN;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkType.ETHERNET;
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                // Every mobile subtype collapses into CELLULAR; any other type, such as Bluetooth
                // or VPN, falls through to UNKNOWN.
                return NetworkType.CELLULAR;
            default:
                return NetworkType.UNKNOWN;
        }
    }

    public void setAdvertisingInfo(String advertisingId, boolean limitAdTracking) {
        // A null id is stored as empty, which also empties getUidType, yet advertisingInfoSet
        // still becomes true; a later call overwrites both values.
        googleId = advertisingId == null ? "" : advertisingId;
        doNotTrack = limitAdTracking;
        advertisingInfoSet = true;
    }

    public boolean isAdvertisingInfoSet() {
        return advertisingInfoSet;
    }

    public boolean isDoNotTrackSet() {
        return doNotTrack;
    }

    public String getGoogleId() {
        return googleId;
    }

    public String getUid() {
        // Returns the same value as getGoogleId.
        return googleId;
    }

    public String getUidType() {
        // "gaid" only when an id is present, otherwise empty.
        return TextUtils.isEmpty(googleId) ? "" : UID_TYPE_GOOGLE;
    }

    public boolean hasWifiScanPermission() {
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public String getSdkVersion() {
        // The SDK's own build constant, unlike getAppVersion, which is the host app's version.
        return BuildConfig.VERSION;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDeviceOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getMcc() {
        return mcc;
    }

    public String getMnc() {
        return mnc;
    }

    public String getIsoCountryCode() {
        return isoCountryCode;
    }

    public String getNetworkOperatorName() {
        return networkOperatorName;
    }

    /**
     * "p" portrait, "l" landscape, "s" square, "u" unknown.
     */
    public String getOrientationString() {
        // Read from the current configuration on each call, so it follows rotation.
        switch (context.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                return "p";
            case Configuration.ORIENTATION_LANDSCAPE:
                return "l";
            case Configuration.ORIENTATION_SQUARE:
                return "s";
            default:
                return "u";
        }
    }

    public Point getDeviceDimensions() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixel size from the current metrics, so width and height swap after the screen rotates.
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public float getDensity() {
        return context.getResources().getDisplayMetrics().density;
    }

    public float getFontScale() {
        return context.getResources().getConfiguration().fontScale;
    }
}
