/*
 * Shows an HTML interstitial ad in the activity. The web view fills the root layout and loads the
 * ad markup.
 */
package kr.evmeza.santa.controller;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import kr.evmeza.santa.ads.view.HtmlWebView;
import kr.evmeza.santa.ads.view.OnHtmlWebViewListener;
import kr.evmeza.santa.common.Constants;
import kr.evmeza.santa.resource.Drawables;
import kr.evmeza.santa.utils.Dips;
import kr.evmeza.santa.utils.IntentUtils;

public class AdInterstitialController extends BaseAdInterstitialController {
    private HtmlWebView htmlWebView;

    public AdInterstitialController(Activity activity){
        super(activity);
    }

    /**
     * The activity, adResData and rootLayout used here are those held by the base class after
     * super.onCreate() returns. The order of steps matters: the web view is added first, the ad
     * info icon second so it draws over the ad, and the close button is set up before the root
     * layout becomes the content view.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        htmlWebView = new HtmlWebView(activity, adResData);
        if(htmlWebView == null) {
            if (activity == null){
                return;
            }
            activity.finish();
            return;
        }
        htmlWebView.initialize(webViewListener);
        htmlWebView.loadHtmlResponse(adResData.getAdm());

        FrameLayout.LayoutParams webViewLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webViewLayout.gravity = Gravity.CENTER;
        rootLayout.addView(htmlWebView, webViewLayout);

        // The ad info icon is added only when the response carries an info URL. If no icon image
        // URL is given, it falls back to the built-in privacy icon.
        if (!TextUtils.isEmpty(adResData.getAdInfoUrl())){
            ImageView img = new ImageView(rootLayout.getContext());

            if(TextUtils.isEmpty(adResData.getAdInfoImgUrl())) {
                Drawable drawable = Drawables.PRIVACY_INFORMATION_ICON.createDrawable(activity);
                img.setImageDrawable(drawable);
            } else {
                Glide.with(rootLayout.getContext()).load(adResData.getAdInfoImgUrl()).diskCacheStrategy(DiskCacheStrategy.ALL).into(img);
            }

            final String url = adResData.getAdInfoUrl();

            adResData.isInBrowser();

            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentUtils.clickLink(activity, url);
                }
            });

            // The margin is a quarter of the icon size, using integer division. For example, a 42
            // px icon gets a 10 px margin on the end and bottom edges.
            int iconSize = Dips.asIntPixels(20.0F, activity);

            int margin = iconSize / 4;

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.END | Gravity.BOTTOM);
            params.setMargins(0, 0, margin, margin);
            rootLayout.addView(img, params);
        }
        // instlTimer is in milliseconds when BaseAdController fills it from a request timer, since
        // it multiplies the seconds by 1000.
        setCloseButton(adResData.getInstlTimer());

        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        activity.setContentView(rootLayout, layoutParams);
    }

    /**
     * The web view is destroyed before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if(htmlWebView != null) {
            htmlWebView.destroy();
        }

        super.onDestroy();
    }

    /**
     * A finished page is reported as the interstitial being shown, and any redirect is reported as
     * a click. onClickInterceptor returns false for every URL.
     */
    private final OnHtmlWebViewListener webViewListener = new OnHtmlWebViewListener() {
        @Override
        public void onPageFinished(View webView) {
            broadcastAction(Constants.ACTION_INTERSTITIAL_SHOW);
        }

        @Override
        public void onPageRedirect(View webView, String url) {
            broadcastAction(Constants.ACTION_INTERSTITIAL_CLICK);
        }

        @Override
        public boolean onClickInterceptor(View webView, String url) {
            return false;
        }
    };
}
