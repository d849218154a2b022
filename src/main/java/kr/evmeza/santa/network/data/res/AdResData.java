/*
 * Holds one ad response that Gson parses from JSON. The annotated fields map the server's keys
 * onto typed values, and the getters return them unchanged, except ad_type, which becomes an
 * AdType. When the response has a native object, a nested NativeAd carries its texts, image and
 * video URLs and tracker lists. instlTimer and isImpressionRequest carry no @Expose and are
 * changed through setters, and refreshTime can be overwritten after parsing. Both classes are
 * Serializable, so an instance can travel whole wherever Java serialization is used.
 */
package kr.evmeza.santa.network.data.res;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import kr.evmeza.santa.AdType;

public class AdResData implements Serializable {

    @SerializedName("result_code") @Expose
    private int resultCode;
    @SerializedName("ad_type") @Expose
    private int adType;
    @SerializedName("refresh_time") @Expose
    private int refreshTime;
    @SerializedName("request_id") @Expose
    private String requestId;
    @SerializedName("dsp_campaign_id") @Expose
    private String dspCampaignId;
    @SerializedName("dsp_creative_id") @Expose
    private String dspCreativeId;
    @Expose private int width;
    @Expose private int height;
    /**
     * Gson fills this from click_url, or from clk when the payload uses that key instead; if both
     * appear, the one processed last wins.
     */
    @SerializedName(value = "click_url", alternate = "clk") @Expose
    private String clickUrl;
    @SerializedName("imp_url") @Expose
    private String impUrl;
    /**
     * The markup comes from either html or video, so a video response stores its VAST XML in the
     * same field that holds HTML creative markup.
     */
    @SerializedName(value = "html", alternate = "video") @Expose
    private String adm;
    @SerializedName("wv_clk") @Expose
    private boolean isInBrowser;     // 웹뷰에서 열기
    @SerializedName("deeplink") @Expose
    private boolean isDeepLink;
    @SerializedName("is_direct") @Expose
    private boolean isDirect;
    @SerializedName("ad_info_url") @Expose
    private String adInfoUrl;
    @SerializedName("ad_info_img_url") @Expose
    private String adInfoImgUrl;
    @SerializedName("native") @Expose
    private NativeAd nativeAd;
    @SerializedName("o") @Expose
    private String orientation;
    private int instlTimer;
    private boolean isImpressionRequest = false;


    public int getResultCode() {
        return resultCode;
    }

    /**
     * Converts the stored integer on every call rather than caching the result; what an unlisted
     * code maps to is decided by AdType.get.
     */
    public AdType getAdType() {
        return AdType.get(adType);
    }

    public int getRefreshTime() {
        return refreshTime;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getDspCampaignId() {
        return dspCampaignId;
    }

    public String getDspCreativeId() {
        return dspCreativeId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getImpUrl() {
        return impUrl;
    }

    public String getAdm() {
        return adm;
    }

    public boolean isInBrowser() {
        return isInBrowser;
    }

    public boolean isDeepLink() {
        return isDeepLink;
    }

    public boolean isDirect() {
        return isDirect;
    }

    public String getAdInfoUrl() {
        return adInfoUrl;
    }

    public String getAdInfoImgUrl() {
        return adInfoImgUrl;
    }

    /**
     * A payload without the native key leaves nativeAd null, and then this returns false.
     */
    public boolean isNativeAd() {
        return nativeAd != null;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    public String getOrientation() {
        return orientation;
    }

    public int getInstlTimer() {
        return instlTimer;
    }

    public boolean getIsImpressionRequest() {
        return isImpressionRequest;
    }

    /**
     * Replaces the value parsed from refresh_time, so getRefreshTime returns whichever value was
     * written last.
     */
    public void setRefreshTime(int refreshTimeMillis){
        this.refreshTime = refreshTimeMillis;
    }

    public void setInstlTimer(int timer) {
        this.instlTimer = timer;
    }

    public void setIsImpressionRequest(boolean isImpReq) {
        this.isImpressionRequest = isImpReq;
    }




    public class NativeAd implements Serializable {

        @Expose private String title;   // 타이틀
        @Expose private String video;   // 동영상 URL
        @Expose private String icon;    // 아이콘 이미지 URL
        @Expose private String main;    // 메인 이미지 URL
        @Expose private String sponsored;
        @Expose private String desc;    // 본문
        @Expose private float rating;
        @Expose private int likes;
        @Expose private int downloads;
        @Expose private String price;
        @Expose private String saleprice;
        @Expose private String phone;
        @Expose private String desc2;
        @Expose private String displayurl;
        @Expose private String ctatext; // 버튼 문구
        @Expose private List<String> imptracker;  // Impression Tracker
        @Expose private List<String> clktracker;  // Click Tracker
        /**
         * Typed as Object, so it holds any config without a type check; setVastVideoConfig can
         * replace it after parsing.
         */
        @Expose private Object vastVideoConfig;

        public String getTitle() {
            return title;
        }

        public String getVideo() {
            return video;
        }

        public String getIcon() {
            return icon;
        }

        public String getMain() {
            return main;
        }

        public String getSponsored() {
            return sponsored;
        }

        public String getDesc() {
            return desc;
        }

        public float getRating() {
            return rating;
        }

        public int getLikes() {
            return likes;
        }

        public int getDownloads() {
            return downloads;
        }

        public String getPrice() {
            return price;
        }

        public String getSaleprice() {
            return saleprice;
        }

        public String getPhone() {
            return phone;
        }

        public String getDesc2() {
            return desc2;
        }

        public String getDisplayurl() {
            return displayurl;
        }

        public String getCtatext() {
            return ctatext;
        }

        public List<String> getImptracker() {
            return imptracker;
        }

        /**
         * False for a missing list and for an empty one, so callers can test this before iterating
         * getImptracker.
         */
        public boolean isImptracker() {
            return imptracker != null && imptracker.size() > 0;
        }

        public List<String> getClktracker() {
            return clktracker;
        }

        /**
         * Same test as isImptracker, applied to the click tracker list.
         */
        public boolean isClktracker() {
            return clktracker != null && clktracker.size() > 0;
        }

        public void setVastVideoConfig(Object config) {
            vastVideoConfig = config;
        }

        public Object getVastVideoConfig() {
            return vastVideoConfig;
        }

        /**
         * TextUtils.isEmpty treats null and "" alike, so this is true only when a non-empty video
         * value was parsed.
         */
        public boolean hasVideoAsset() {
            return !TextUtils.isEmpty(video);
        }
    }
}
