/*
 * Exposes device, app, carrier, location and targeting data to JavaScript in a WebView through its
 * @JavascriptInterface methods. The constructor takes a one-time snapshot of build fields, country
 * and carrier codes from ClientMetadata, and the app version, then reads the last known location.
 * Native code can later replace the location with setGeo, re-read it with setLocation, and set the
 * COPPA flag and segment entries; the page can read these back but cannot write them. Each has*
 * method lets the page test for a null or empty value before calling the matching getter.
 */
package kr.evmeza.santa.ads;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import java.util.HashMap;
import java.util.Map;

import kr.evmeza.santa.common.ClientMetadata;
import kr.evmeza.santa.log.MLog;
import kr.evmeza.santa.utils.AdvertisingUtils;
import kr.evmeza.santa.utils.LocationService;

public class WebViewInterface {
    private final Context context;
    private final String deviceMake;
    private final String deviceModel;
    private final String deviceOsVersion;
    private final String countryIso;
    private final String mcc;
    private final String mnc;
    private final String appVersion;
    /**
     * Boxed so null can mean no location is known; hasGeo, getLat and getLon all depend on that.
     */
    private Double latitude;
    private Double longitude;
    private boolean isCoppa;
    private final Map<String, String> segment;

    public WebViewInterface(Context context) {
        this.context = context;

        ClientMetadata clientMetadata = ClientMetadata.getInstance(context);

        // getIfa asks ClientMetadata for the ID on every call instead of caching it, so a later
        // call can see a value stored after this fetch.
        if(!clientMetadata.isAdvertisingInfoSet()){
            AdvertisingUtils.fetch(this.context);
        }

        this.deviceModel = Build.MODEL;
        this.deviceMake = Build.BRAND;
        this.deviceOsVersion = Build.VERSION.RELEASE;
        this.countryIso = clientMetadata.getIsoCountryCode();
        this.mcc = clientMetadata.getMcc();
        this.mnc = clientMetadata.getMnc();
        this.appVersion = getAppVersionFromContext();
        this.segment = new HashMap<>();
        // With no last-known location, latitude and longitude stay null, hasGeo returns false and
        // getLat/getLon return "".
        setLocation();
    }

    public void setLocation(){
        Location location = LocationService.getLastKnownLocation(this.context);
        if(location != null){
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }

    @JavascriptInterface
    public String getIfa(){
        return ClientMetadata.getInstance(this.context).getGoogleId();
    }

    @JavascriptInterface
    public boolean isCoppa(){
        return isCoppa;
    }

    /**
     * Not annotated, so the page can read the flag through isCoppa but cannot change it.
     */
    public void setIsCoppa(boolean coppa){
        isCoppa = coppa;
    }

    @JavascriptInterface
    public int getSegmentSize(){
        return segment.size();
    }

    /**
     * Null or empty values are dropped, and a repeated key replaces its earlier value, so
     * getSegmentSize counts distinct keys.
     */
    public void setSegment(String key, String val){
        if (TextUtils.isEmpty(val)) {
            return;
        }
        segment.put(key, val); // segment 추가
    }

    @JavascriptInterface
    public String getSegment(){
        // Entries {age=20, sex=m} give "age:20,sex:m," with a trailing comma. The order follows
        // HashMap iteration, not insertion order, and an empty map gives "".
        StringBuilder segmentBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : segment.entrySet()) {
            String key = entry.getKey();
            String val = entry.getValue();
            segmentBuilder.append(key);
            segmentBuilder.append(":");
            segmentBuilder.append(val);
            segmentBuilder.append(",");
        }
        return segmentBuilder.toString();
    }

    @JavascriptInterface
    public boolean hasMobileCountryCode(){
        return !TextUtils.isEmpty(mcc);
    }

    @JavascriptInterface
    public boolean hasMobileNetworkCode(){
        return !TextUtils.isEmpty(mnc);
    }

    @JavascriptInterface
    public boolean hasCountryIso(){
        return !TextUtils.isEmpty(countryIso);
    }

    @JavascriptInterface
    public boolean hasDeviceModel(){
        return !TextUtils.isEmpty(deviceModel);
    }

    @JavascriptInterface
    public boolean hasDeviceMake(){
        return !TextUtils.isEmpty(deviceMake);
    }

    @JavascriptInterface
    public boolean hasOsVersion(){
        return !TextUtils.isEmpty(deviceOsVersion);
    }

    @JavascriptInterface
    public String getOsVersion(){
        return deviceOsVersion;
    }

    @JavascriptInterface
    public boolean hasAppVersion(){
        return !TextUtils.isEmpty(appVersion);
    }

    @JavascriptInterface
    public String getAppVersion(){
        return appVersion;
    }

    @JavascriptInterface
    public String getMobileCountryCode(){
        return mcc;
    }

    @JavascriptInterface
    public String getMobileNetworkCode(){
        return mnc;
    }

    @JavascriptInterface
    public String getCountryIso(){
        return countryIso;
    }

    @JavascriptInterface
    public String getDeviceModel(){
        return deviceModel;
    }

    @JavascriptInterface
    public String getDeviceMake(){
        return deviceMake;
    }

    /**
     * A partial pair is ignored, so latitude and longitude are always both set or both unset.
     */
    public void setGeo(Double lat, Double lon){
        if(lat != null && lon != null){
            this.latitude = lat;
            this.longitude = lon;
        }
    }

    @JavascriptInterface
    public boolean hasGeo(){
        return latitude != null && longitude != null;
    }

    @JavascriptInterface
    public String getLat(){
        // Double.toString turns 37.5 into "37.5".
        return latitude != null ? Double.toString(latitude) : "";
    }

    @JavascriptInterface
    public String getLon(){
        return longitude != null ? Double.toString(longitude) : "";
    }

    /**
     * Any failure, such as a missing package, yields "", and hasAppVersion then reports false. A
     * null versionName is also treated as absent, because TextUtils.isEmpty counts null as empty.
     */
    private String getAppVersionFromContext() {
        String versionName = "";

        try {
            String packageName = this.context.getPackageName();
            PackageInfo info = this.context.getPackageManager().getPackageInfo(packageName, 0);

            versionName = info.versionName;
        } catch (Exception exception) {
            MLog.d("Failed to retrieve PackageInfo#versionName.");
        }
        return versionName;
    }

}
