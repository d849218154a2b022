/*
 * Renders a loaded ad response inside an inline view, as an HTML web view for banner responses or
 * a VAST video player for video responses. loadInternalAdView overrides the AdView hook and takes
 * the response. The HTML path keeps one HtmlWebView across loads. The video path prepares a VAST
 * configuration asynchronously and builds a fresh ExoVastPlayerView when it arrives. Either way,
 * the content view goes to adViewController and onAdListener.onShow fires once it is attached.
 */
package kr.evmeza.santa.ads;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kr.evmeza.santa.AdType;
import kr.evmeza.santa.NoAdCode;
import kr.evmeza.santa.ads.view.AdView;
import kr.evmeza.santa.ads.view.BaseVastPlayerView;
import kr.evmeza.santa.ads.view.ExoVastPlayerView;
import kr.evmeza.santa.ads.view.HtmlWebView;
import kr.evmeza.santa.cache.CacheService;
import kr.evmeza.santa.log.MLog;
import kr.evmeza.santa.network.data.res.AdResData;
import kr.evmeza.santa.utils.MotivInterface;
import kr.evmeza.santa.vast.VastManager;
import kr.evmeza.santa.vast.common.VastManagerFactory;
import kr.evmeza.santa.vast.config.VastVideoConfig;

public class BannerAdView extends AdView {

    private HtmlWebView htmlWebView;

    @MotivInterface
    public BannerAdView(@NonNull Context context) {
        this(context, null);
    }

    @MotivInterface
    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void loadInternalAdView(@NonNull AdResData adResData) {
        // Ad types other than banner and video return early, leaving isDataChanged untouched.
        if(adResData.getAdType() == AdType.ADTYPE_BANNER) {
            HtmlWebView _htmlWebView = htmlWebView;
            // The first load creates the web view and initializes it with this view as host. Later
            // loads only swap the new ad data into the existing view before reloading its HTML.
            if (_htmlWebView == null) {
                _htmlWebView = new HtmlWebView(this.getContext(), adResData);
                _htmlWebView.initialize(this);
            } else {
                _htmlWebView.setAdData(adResData);
            }
            _htmlWebView.loadHtmlResponse(adResData.getAdm());

            // Only the first load attaches the view to the controller and fires onShow. Later
            // loads refresh the content in place without another onShow.
            if (htmlWebView == null) {
                htmlWebView = _htmlWebView;

                if(adViewController != null) {
                    adViewController.setAdContentView(htmlWebView, adResData);
                    if (onAdListener != null) onAdListener.onShow();
                }
            }
        }
        else if(adResData.getAdType() == AdType.ADTYPE_VIDEO) {
            // video ads need a disk cache for the downloaded files
            if (!CacheService.initializeDiskCache(this.getContext())) {
                MLog.e(NoAdCode.VIDEO_CACHE_ERROR.getErrorMessage());
                return;
            }

            try {
                VastManager vastManager = VastManagerFactory.create(getContext());
                // The markup and ad data for preparation come from the adResData field, whereas
                // setAdContentView in the callback receives the method parameter.
                vastManager.prepareVastVideoConfiguration(this.adResData.getAdm(), new VastManager.VastManagerListener() {
                    @Override
                    public void onVastVideoConfigurationPrepared(@Nullable VastVideoConfig vastVideoConfig) {
                        // A null config is reported as a download error and no player is created.
                        if (vastVideoConfig == null) {
                            MLog.e("ERROR");
                            onNoAd(NoAdCode.VIDEO_DOWNLOAD_ERROR);
                            return;
                        }

                        BaseVastPlayerView vastPlayerView = new ExoVastPlayerView(getContext());

                        if(adViewController != null) {
                            adViewController.setAdContentView(vastPlayerView, adResData);
                            if (onAdListener != null) onAdListener.onShow();
                        }

                        int seekerPositionOnPause = -1;
                        // setVastConfig runs before onCreate, so the player holds its
                        // configuration before its creation step runs.
                        vastPlayerView.setVastConfig(vastVideoConfig, seekerPositionOnPause, -1);
                        vastPlayerView.onCreate();
                    }
                }, this.adResData, getContext());
            } catch (IllegalStateException e) {
                // An IllegalStateException from creating the manager or starting preparation is
                // only logged. No onNoAd is reported for it.
                MLog.e(e.toString());
            }
        }
        else {
            return;
        }
        // For video, this runs as soon as preparation is started, before the callback returns. A
        // disk-cache failure returns earlier and leaves the flag as it was.
        isDataChanged = false;
    }

}
