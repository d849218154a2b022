package kr.evmeza.santa.network.data.req;

import com.google.gson.annotations.SerializedName;

/**
 * Holds the fields shared by every request. Subclasses add ad-specific fields, and Gson writes all
 * of them into one JSON object.
 */
public class BaseReqData {
    /**
     * Deprecated, but a value set here is still serialized under "v".
     */
    @Deprecated @SerializedName("v")            protected String apiVersion;    // 광고 API version
    @SerializedName("bundle")                   protected String bundle;        // 어플리케이션 패키지명
    @SerializedName("sv")                       protected String sv;            // SDK version
    @SerializedName("av")                       protected String av;            // 애플리케이션 버전
    /**
     * The field is named ov, yet the JSON key is "os".
     */
    @SerializedName("os")                       protected String ov;            // OS 버전명(major, minor, build 가 명시, - Android 6.0.1) 즉, android version 을 의미
    @SerializedName("mcc")                      protected String mcc;           // MCC (Mobile Country Code)
    @SerializedName("mnc")                      protected String mnc;           // MNC (Mobile Network Code)
    @SerializedName("iso")                      protected String iso;           // ISO Country Code (ALPHA-2 Format)(Ex KR)

    @Deprecated
    public void setApiVersion(final String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public void setBundle(final String bundle) {
        this.bundle = bundle;
    }

    public void setSv(final String sv) {
        this.sv = sv;
    }

    public void setAv(final String av) {
        this.av = av;
    }

    public void setOv(final String ov) {
        this.ov = ov;
    }

    public void setMcc(final String mcc) {
        this.mcc = mcc;
    }

    public void setMnc(final String mnc) {
        this.mnc = mnc;
    }

    public void setIso(final String iso) {
        this.iso = iso;
    }

}
