/*
 * Collects targeting and device parameters into a BaseAdReqData that a subclass then sends. A
 * subclass constructor must assign baseAdreqData, because every setter here writes straight into
 * it. Chained calls such as withAdUnitId and withLocation, and the plain setters, fill fields; the
 * subclass's request calls setDefaultAdParams just before sending to add app, device, network,
 * keyword and uid values. setLocation picks the newer of a caller-supplied fix and the last known
 * one, and records its age, accuracy and source. The flag setters only ever write 1, so passing
 * false later leaves a flag that is already set in place.
 */
package kr.evmeza.santa.network.service;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.evmeza.santa.common.ClientMetadata;
import kr.evmeza.santa.network.data.req.BaseAdReqData;
import kr.evmeza.santa.utils.AdvertisingUtils;
import kr.evmeza.santa.utils.LocationService;
import kr.evmeza.santa.utils.Preconditions;
import kr.evmeza.santa.utils.TimeUtils;

/**
 * T is the response body type passed through to BaseService's request callback.
 */
public abstract class BaseAdService<T> extends BaseService<T> {
    /**
     * param constant
     */
    public static final String KEY_UID = "uid";
    public static final String KEY_UID_TYPE = "uid_type";
    public static final String KEY_WIDTH = "w";
    public static final String KEY_HEIGHT = "h";
    public static final String KEY_DO_NOT_TRACKING = "dnt";
    public static final String KEY_DEVICE_MAKE = "make";
    public static final String KEY_DEVICE_MODEL = "model";
    public static final String KEY_LOCATION_LATITUDE = "lat";
    public static final String KEY_LOCATION_LONGITUDE = "lon";
    public static final String KEY_LOCATION_ACCURACY = "lla";
    public static final String KEY_LOCATION_FRESHNESS = "llf";
    public static final String KEY_LOCATION_FROM_SDK = "llsdk";
    public static final String KEY_LOCATION_TYPE = "lltype";
    public static final String KEY_AD_UNIT_ID = "id";
    public static final String KEY_KEYWORD = "keyword";
    public static final String KEY_TIMEZONE_OFFSET = "z";
    public static final String KEY_ORIENTATION = "o";
    public static final String KEY_SCREEN_SCALE = "sc_a";
    public static final String KEY_CARRIER_NAME = "cn";
    public static final String KEY_CONNECTION_TYPE = "ct";
    public static final String KEY_TEST_MODE = "test";
    public static final String KEY_IS_COPPA = "coppa";
    public static final String KEY_FONT_SCALE = "fos";
    public static final String KEY_REWARDED = "rewarded";
    public static final String KEY_TIMER = "timer";
    public static final String KEY_INSTL = "instl";
    public static final String KEY_HAS_WIFI_SCAN_PERMISSION = "wsp";

    /**
     * deprecated
     */
    public static final String KEY_YOB = "e_yob"; //Year of birth
    public static final String KEY_GENDER = "e_gender"; //"M" or "F"

    public static final String KEY_UID20 = "uidtoken";

    /**
     * MRAID
     */
    public static final String KEY_MRAID = "mr";

    /**
     * native base assets
     */
    public static final String KEY_BASE_ASSETS = "base_assets";

    /**
     * native required assets
     */
    public static final String KEY_REQUITED_ASSETS = "required_assets";

    /**
     * setDefaultAdParams copies this into the request, so a withAdUnitId call made after request
     * has no effect on that request.
     */
    protected String adUnitId;
    /**
     * Maps each keyword name to its values; setDefaultAdParams hands this map object to the
     * request.
     */
    private HashMap<String, List<String>> keywordMap = new HashMap<>();
    /**
     * volatile makes the assigned reference visible across threads; it stays null until a subclass
     * constructor sets it.
     */
    protected volatile BaseAdReqData baseAdreqData;


    public BaseAdService(@NonNull Context context) {
        super(context);
    }

    /**
     * Returns the raw BaseAdService type, so a chain of calls loses the generic parameter.
     */
    public BaseAdService withAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        return this;
    }

    public BaseAdService withLocation(Location location) {
        setLocation(location);
        return this;
    }

    protected Map<String, List<String>> getKeywordMap() {
        return this.keywordMap;
    }

    protected void setLocation(@Nullable Location location) {
        Location bestLocation = location;

        final Location locationFromLocationService =
                LocationService.getLastKnownLocation(getContext());

        // Prefers the LocationService fix when it is at least as new as the argument: with both
        // stamped 5000, the service fix wins because of the >= test. A null argument also yields
        // to it, and when both are null nothing is written.
        if (locationFromLocationService != null
                && (location == null || locationFromLocationService.getTime() >= location.getTime())) {
            bestLocation = locationFromLocationService;
        }

        if (bestLocation != null) {
            baseAdreqData.setLatitude(String.valueOf(bestLocation.getLatitude()));
            baseAdreqData.setLongitude(String.valueOf(bestLocation.getLongitude()));
            baseAdreqData.setLla((int) bestLocation.getAccuracy());
            baseAdreqData.setLlf(calculateLocationStalenessInMilliseconds(bestLocation));
            baseAdreqData.setLltype(getLatLongTypeKey(bestLocation, locationFromLocationService));

            // Identity comparison: llsdk becomes 1 only when the service's own object was chosen;
            // otherwise it keeps its earlier value.
            if (bestLocation == locationFromLocationService) {
                baseAdreqData.setLlsdk(1);
            }
        }
    }

    /**
     * Age is now minus the fix time, so a fix taken 1500 ms ago gives 1500, and a future timestamp
     * gives a negative value. The int cast keeps only the low 32 bits, so an age above
     * Integer.MAX_VALUE ms (about 24.8 days) wraps.
     */
    protected static int calculateLocationStalenessInMilliseconds(Location location) {
        Preconditions.checkNotNull(location);
        final long locationLastUpdatedInMillis = location.getTime();
        final long nowInMillis = System.currentTimeMillis();
        long staleness = nowInMillis - locationLastUpdatedInMillis;
        return (int) staleness;
    }

    /**
     * Codes the source: 1 for GPS, 2 for network, 4 for a LocationService fix from another
     * provider, 3 for a caller fix from another provider. The provider checks run first, so a GPS
     * fix is 1 whichever source supplied it.
     */
    private int getLatLongTypeKey(Location location, Location locationFromLocationService) {
        if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            return 1;
        } else if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
            return 2;
        } else if (location == locationFromLocationService) { // if chosen better location
            return 4;
        } else {
            return 3;
        }
    }

    protected void setHasWifiPermission(boolean hasWifiScanPermission) {
        if (hasWifiScanPermission) {
            baseAdreqData.setWsp(1);
        }
    }

    protected void setUid20(String uid20) {
        baseAdreqData.setUidtoken(uid20);
    }

    /**
     * Appends rather than replaces: calling addKeyword("k", "a") twice leaves [a, a] under k, so
     * duplicates are kept.
     */
    public void addKeyword(String key, String value) {
        List<String> keyList = keywordMap.get(key);
        if (keyList == null) {
            keyList = new ArrayList<>();
        }
        keyList.add(value);
        keywordMap.put(key, keyList);
    }

    @Deprecated
    public void setGender(boolean isMale) {
        baseAdreqData.setGender(isMale ? "M" : "F");
    }

    @Deprecated
    public void setYob(String yob) {
        baseAdreqData.setYob(yob);
    }

    public void setTestMode(boolean testMode) {
        if (testMode) {
            baseAdreqData.setTest(1);
        }
    }

    public void setCoppa(boolean coppa) {
        if (coppa) {
            baseAdreqData.setCoppa(1);
        }
    }

    public void setRewarded(boolean rewarded) {
        if (rewarded) {
            baseAdreqData.setRewarded(1);
        }
    }

    /**
     * Negative times are clamped, so setTimer(-5) stores 0; zero and positive values pass through
     * unchanged.
     */
    public void setTimer(int time) {
        if (time < 0) {
            time = 0;
        }
        baseAdreqData.setTimer(time);
    }

    public int getTimer() {
        return baseAdreqData.getTimer();
    }

    public void setInstl(boolean instl) {
        if (instl) {
            baseAdreqData.setInstl(1);
        }
    }

    /**
     * An empty list is ignored and leaves any earlier assets in place; a null list throws
     * NullPointerException at size().
     */
    public void setBaseAssets(ArrayList<String> baseAssets) {
        if (baseAssets.size() > 0) { baseAdreqData.setBaseAssets(baseAssets);}
    }

    public void setRequiredAssets(ArrayList<String> requiredAssets) {
        if (requiredAssets.size() > 0) { baseAdreqData.setRequiredAssets(requiredAssets); }
    }

    /**
     * Reads fresh values from ClientMetadata each time it runs, so repeated requests pick up
     * changes such as orientation or network type.
     */
    protected void setDefaultAdParams() {
        baseAdreqData.setAdUnitId(adUnitId);

        ClientMetadata clientMetadata = ClientMetadata.getInstance(getContext());
        baseAdreqData.setBundle(clientMetadata.getAppPackageName());
        baseAdreqData.setSv(clientMetadata.getSdkVersion());
        baseAdreqData.setOv(clientMetadata.getDeviceOsVersion());
        baseAdreqData.setAv(clientMetadata.getAppVersion());
        baseAdreqData.setMcc(clientMetadata.getMcc());
        baseAdreqData.setMnc(clientMetadata.getMnc());
        baseAdreqData.setIso(clientMetadata.getIsoCountryCode());
        baseAdreqData.setDeviceMake(clientMetadata.getDeviceManufacturer());
        baseAdreqData.setDeviceModel(clientMetadata.getDeviceModel());
        baseAdreqData.setZ(TimeUtils.getTimeZoneOffsetString());
        baseAdreqData.setO(clientMetadata.getOrientationString());

        // The width and height sent are the device dimensions from ClientMetadata.
        Point adSize = clientMetadata.getDeviceDimensions();
        baseAdreqData.setWidth(adSize.x);
        baseAdreqData.setHeight(adSize.y);

        baseAdreqData.setSc_a(String.valueOf(clientMetadata.getDensity()));
        baseAdreqData.setCn(clientMetadata.getNetworkOperatorName());
        baseAdreqData.setCt(clientMetadata.getActiveNetworkType().getId());

        baseAdreqData.setFos(String.valueOf(clientMetadata.getFontScale()));


        // 키워드 설정
        baseAdreqData.setKeywordMap(getKeywordMap());

        // UID 설정(IDFA, GAID, ADID...)
        String uid = clientMetadata.getUid();
        String uidType = clientMetadata.getUidType();
        // uid and uidType were read above, before fetch starts, so this request sends the values
        // held at that moment. fetch runs only when Play Services is available and the advertising
        // info is not yet set.
        if (AdvertisingUtils.isPlayServicesAvailable(getContext()) && !clientMetadata.isAdvertisingInfoSet()) {
            AdvertisingUtils.fetch(getContext());
        }
        baseAdreqData.setUid(uid);
        baseAdreqData.setUidType(uidType);

        // Do Not Tracking
        baseAdreqData.setDnt(clientMetadata.isDoNotTrackSet() ? 1 : 0);

        // WIFI permission
        if (clientMetadata.hasWifiScanPermission()) {
            // Has the same effect as setHasWifiPermission, driven by ClientMetadata; it never
            // clears a wsp value that is already set.
            baseAdreqData.setWsp(1); // Yes
        }
    }
}
