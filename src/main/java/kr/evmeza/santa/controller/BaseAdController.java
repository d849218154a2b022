package kr.evmeza.santa.controller;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Objects;

import kr.evmeza.santa.AdType;
import kr.evmeza.santa.NoAdCode;
import kr.evmeza.santa.common.Constants;
import kr.evmeza.santa.log.MLog;
import kr.evmeza.santa.network.data.res.AdResData;
import kr.evmeza.santa.network.service.AdService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Requests an ad and turns the Retrofit result into either loadAdSuccess or noAd on the callback.
 */
public class BaseAdController implements Callback<AdResData> {
    protected Context context;
    protected ControllerCallbackListener controllerCallback;
    protected AdResData adResData;

    protected AdService adService;
    protected String adUnitId;
    protected Location location;

    protected boolean isLoading;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Refresh Task
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * The amount of time to wait before initiating the next ad request, in milliseconds.
     */
    protected int refreshTimeMillis;

    public BaseAdController(@NonNull Context context, ControllerCallbackListener callbackListener) {
        this.context = context;
        adService = new AdService(context);
        controllerCallback = callbackListener;
    }

    /////////////////////////   BaseAdController Setting Function     ////////////////////////////

    public void load() {
        // Without an ad unit id, nothing is requested and no callback fires.
        if (TextUtils.isEmpty(adUnitId)) {
            MLog.d("Can't load an ad in this ad view because the ad unit ID is not set. "
               + "Did you forget to call setAdUnitId()?");
            return;
        }

        bindData();

        adService.request(this);
    }

    protected void bindData() {
        adService.withAdUnitId(adUnitId)
                .withLocation(location);
    }

    /**
     * To set Ad Unit ID
     *
     * @param adUnitId String
     */
    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * To set current location
     *
     * @param location Location
     */
    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * To add keywords
     *
     * @param key   Keyword field
     * @param value Keyword value
     */
    public void addKeyword(String key, String value) {
        adService.addKeyword(key, value);
    }

    /**
     * To set Gender of user
     *
     * @param isMale gender of user
     *               If not set, do nothing
     *               If female, call false, otherwise call true
     */
    @Deprecated
    public void setGender(boolean isMale) {
        adService.setGender(isMale);
    }

    /**
     * To set Year of birth of user
     *
     * @param yob year of birth
     */
    @Deprecated
    public void setYob(String yob) {
        if (!TextUtils.isEmpty(yob)) {
            // A year that is not empty must be exactly four characters. Otherwise it is ignored
            // and an error is logged.
            if (yob.length() != 4) {
                MLog.e("Yob는 생년월일 4자리를 설정 하여야 합니다.");
                return;
            }
            adService.setYob(yob);
        }
    }

    /**
     * To set for test mode
     *
     * @param testMode true is api test mode otherwise real mode
     */
    public void setTestMode(boolean testMode) {
        adService.setTestMode(testMode);
    }

    /**
     * coppa 광고 요청
     */
    public void setCoppa(boolean coppa) {
        adService.setCoppa(coppa);
    }

    public void setRewarded(boolean rewarded) {
        adService.setRewarded(rewarded);
    }

    public void setTimer(int seconds) {
        adService.setTimer(seconds);
    }

    public void setInstl(boolean instl) {
        adService.setInstl(instl);
    }

    @Override
    public void onResponse(@NonNull Call<AdResData> call, Response<AdResData> response) {
        // A 204 never has a body, so it is tested before the body: a 204 is no fill and any other
        // answer without a body is BAD_BODY.
        adResData = response.body();
        if (response.code() == Constants.RESULT_NO_ADS) {
            controllerCallback.noAd(NoAdCode.NO_FILL);
            return;
        }

        if(adResData == null) {
            controllerCallback.noAd(NoAdCode.BAD_BODY);
            return;
        }

        Objects.requireNonNull(call, "call == null");
        Log.d("RETROFIT", "RESPONSE " + response.toString());

        // An unknown ad type is also reported as no fill.
        if (adResData.getAdType() == AdType.ADTYPE_UNKNOWN) {
            controllerCallback.noAd(NoAdCode.NO_FILL);
            return;
        }

        int timer = adService.getTimer();
        // The timer is in seconds and is stored in milliseconds, for example 5 becomes 5000.
        if (timer > 0) {
            adResData.setInstlTimer(timer * 1000);
        }

        controllerCallback.loadAdSuccess(adResData);
    }

    public void setControllerCallbackListener(ControllerCallbackListener callbackListener) {
        controllerCallback = callbackListener;
    }

    @Override
    public void onFailure(@NonNull Call<AdResData> call, Throwable t) {
        // A network failure is reported as no fill, the same as an empty response.
        Log.d("RETROFIT", "Error " + t.toString());
        controllerCallback.noAd(NoAdCode.NO_FILL);
    }

    public interface ControllerCallbackListener {
        void loadAdSuccess(AdResData resData);
        void noAd(NoAdCode noAdCode);
    }
}
