/*
 * Ad request body. Each field carries its wire key in @SerializedName, and every field is a boxed
 * number or a reference, so anything never set stays null, which Gson leaves out of the JSON by
 * default. Callers fill it through plain setters before it is posted. Only getTimer reads a value
 * back, turning an unset timer into 0. It adds these ad and device fields to the app fields of
 * BaseReqData.
 */
package kr.evmeza.santa.network.data.req;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class BaseAdReqData extends BaseReqData {
    @SerializedName("uid")      protected String uid;                                   // 광고요청 유저에 대한 고유 ID
    @SerializedName("uid_type") protected String uidType;                               // UID Type
    /**
     * Sent under the key id, so the Java name and the wire name differ.
     */
    @SerializedName("id")       protected String adUnitId;                              // 광고 슬롯 Unit ID
    @SerializedName("w")        protected Integer width;                                 // 요청 광고 사이즈
    @SerializedName("h")        protected Integer height;                                // 요청 광고 사이즈
    @SerializedName("dnt")      protected Integer dnt;                                   // 추적거부 동의여부
    @SerializedName("make")     protected String make;                                  // 단말 모델의 제조사 (ex Samsung)
    @SerializedName("model")    protected String model;                                 // 단말의 모델명
    /**
     * Latitude and longitude are private, unlike the fields around them, so subclasses can set
     * them only through the setters; both travel as strings.
     */
    @SerializedName("lat")      private String latitude;                                // 위도
    @SerializedName("lon")      private String longitude;                               // 경도
    @SerializedName("lla")      protected Integer lla;                                   // 위치정보 제공여부 (1: 제공동의, 나머지:비동의)
    @SerializedName("llf")      protected Integer llf;                                   // 가져온 위치의 신뢰성(1:gps의 실시간 데이터, 나머지:그외)
    @SerializedName("llsdk")    protected Integer llsdk;                                 // GPS SDK 이용여부(1:사용,2:이용안함)
    @SerializedName("lltype")   protected Integer lltype;                                // 위치정보 타입(1: 자신의서비스로 수집한 데이터(애드_방식),2:그외(서드파티_방식))
    /**
     * Serialized as a JSON object in which each key maps to an array of strings.
     */
    @SerializedName("keyword")  protected Map<String, List<String>> keywordMap; // 키워드 맵
    @SerializedName("z")        protected String z;                                     // 광고 구좌에 정의되는 키워드
    @SerializedName("o")        protected String o;                                     // 광고 구좌에 정의되는 키워드
    @SerializedName("sc_a")     protected String sc_a;                                  // 광고 구좌에 정의되는 키워드
    @SerializedName("cn")       protected String cn;                                    // 광고 구좌에 정의되는 키워드
    @SerializedName("ct")       protected Integer ct;                                    // 광고 구좌에 정의되는 키워드
    @SerializedName("test")                     protected Integer test;                                  // 테스트 여부
    @SerializedName("coppa")                    protected Integer coppa;                                 // 아동 소비자 보호법
    @SerializedName("fos")                      protected String fos;                                   // firebase Instance 토큰 값
    @SerializedName("rewarded")                 protected Integer rewarded;                              // 리워드 광고 Test
    /**
     * timer, instl and wsp are separate keys; only timer has a getter here.
     */
    @SerializedName("timer")                    protected Integer timer;                                 // Instl close
    @SerializedName("instl")                    protected Integer instl;                                 // Instl close
    @SerializedName("wsp")                      protected Integer wsp;                                   // Instl close
    @SerializedName("e_yob")                    protected String yob;                                   // year of birth (4 digit)
    @SerializedName("e_gender")                 protected String gender;                                // gender (male, female, other)
    @SerializedName("uidtoken")                 protected String uidtoken;                               // SDK에서 사용할 uid 의 token값
    @SerializedName("base_assets")              protected List<String> baseAssets;                         // 네이티브 광고 요약형 데이터
    @SerializedName("required_assets")          protected List<String> requiredAssets;                     // 필수 요구 데이터

    public void setUid(final String uid) {
        this.uid = uid;
    }

    public void setUidType(final String uidType) {
        this.uidType = uidType;
    }

    public void setAdUnitId(final String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setWidth(final Integer width) {
        this.width = width;
    }

    public void setHeight(final Integer height) {
        this.height = height;
    }

    public void setDnt(final Integer dnt) {
        this.dnt = dnt;
    }

    public void setDeviceMake(String make) {
        this.make = make;
    }

    public void setDeviceModel(String model) {
        this.model = model;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude){
        this.longitude = longitude;
    }

    /**
     * These four setters take int, so once one is called its field holds a boxed value and can no
     * longer go back to null, and the key is sent from then on.
     */
    public void setLla(int lla){
        this.lla = lla;
    }

    public void setLlf(int llf){
        this.llf = llf;
    }

    public void setLlsdk(int llsdk){
        this.llsdk = llsdk;
    }

    public void setLltype(int lltype){
        this.lltype = lltype;
    }

    /**
     * Stores the caller's map reference, so later changes to that map show up in the request body.
     */
    public void setKeywordMap(final Map<String, List<String>> keywordMap) {
        this.keywordMap = keywordMap;
    }

    public void setZ(final String z) {
        this.z = z;
    }

    public void setO(final String o) {
        this.o = o;
    }

    public void setSc_a(final String sc_a) {
        this.sc_a = sc_a;
    }

    public void setCn(final String cn) {
        this.cn = cn;
    }

    public void setCt(final Integer ct) {
        this.ct = ct;
    }

    public void setTest(final Integer test) {
        this.test = test;
    }

    public void setCoppa(Integer coppa) {
        this.coppa = coppa;
    }

    public void setFos(String fos) {
        this.fos = fos;
    }

    public void setRewarded(Integer rewarded) {
        this.rewarded = rewarded;
    }

    public void setTimer(Integer timer) {
        this.timer = timer;
    }

    /**
     * Unboxes for callers that need a primitive: a null timer reads as 0, the same as an explicit
     * zero. For example, setTimer(null) followed by getTimer() gives 0.
     */
    public int getTimer(){
        if(timer != null){
            return timer;
        }else {
            return 0;
        }
    }
    public void setInstl(Integer instl) {
        this.instl = instl;
    }

    public void setWsp(Integer wsp) {
        this.wsp = wsp;
    }

    /**
     * Still assigns the field, so the value is still sent; the annotation only flags the setter.
     */
    @Deprecated
    public void setYob(String yob) {
        this.yob = yob;
    }

    @Deprecated
    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setUidtoken(String uidtoken){this.uidtoken = uidtoken;}

    /**
     * Both setters keep the list reference they are given, so a list changed later is serialized
     * in its changed form, and a null list leaves the key out.
     */
    public void setBaseAssets(List<String> assets){this.baseAssets = assets;}
    public void setRequiredAssets(List<String> assets){this.requiredAssets = assets;}

}
