/*
 * Builds a vertical screen with a banner view on top and a column of plain views below that the
 * native ad is bound into, then starts loading all three ads together. Each ad gets its own
 * Listener, which appends every callback to the shared events list as "<ad> <event>" and prints
 * it. The native listener shows the native ad as soon as it loads. The views get their ids before
 * the NativeViewBinder is built, because the binder is given those ids.
 */
package kr.evmeza.santa.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.evmeza.santa.NoAdCode;
import kr.evmeza.santa.ads.BannerAdView;
import kr.evmeza.santa.ads.InterstitialAd;
import kr.evmeza.santa.ads.OnAdListener;
import kr.evmeza.santa.ads.view.NativeAd;
import kr.evmeza.santa.ads.view.NativeViewBinder;

/**
 * An app screen that uses the SDK as an app would: a banner on top, a native ad bound into the
 * app's own views, and an interstitial that the app shows once it is ready.
 */
public class ExampleActivity extends Activity {
    /**
     * A copy-on-write list, so a caller on another thread can read it while listener callbacks
     * append to it.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public LinearLayout nativeLayout;
    private BannerAdView banner;
    private NativeAd nativeAd;
    private InterstitialAd interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);

        banner = new BannerAdView(this);
        screen.addView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150));
        banner.setAdUnitId("banner");
        banner.setAdListener(new Listener("banner"));

        nativeLayout = new LinearLayout(this);
        nativeLayout.setOrientation(LinearLayout.VERTICAL);
        // add() uses the nativeLayout field, so it must be assigned first; the heights are pixel
        // sizes passed straight to LayoutParams.
        TextView title = add(new TextView(this), 40);
        TextView text = add(new TextView(this), 40);
        ImageView icon = add(new ImageView(this), 64);
        ImageView main = add(new ImageView(this), 64);
        Button cta = add(new Button(this), 48);
        screen.addView(nativeLayout);
        setContentView(screen);

        nativeAd = new NativeAd(this, "native", new Listener("native"));
        // The binder is given the generated ids of the views added above, which is why they were
        // created first.
        nativeAd.setNativeViewBinder(new NativeViewBinder.Builder(nativeLayout)
                .titleTextViewId(title.getId()).textTextViewId(text.getId()).iconImageId(icon.getId())
                .mainImageId(main.getId()).callToActionButtonId(cta.getId()).build());

        interstitial = new InterstitialAd(this, "interstitial");
        interstitial.setAdListener(new Listener("interstitial"));

        // Loading starts only after the content view and all listeners are in place, so no
        // callback can arrive before its listener is set.
        banner.loadAd();
        nativeAd.loadAd();
        interstitial.loadAd();
    }

    /**
     * generateViewId gives an id that won't clash with resource ids, and returning the view as T
     * lets callers keep its concrete type.
     */
    private <T extends View> T add(T view, int height) {
        view.setId(View.generateViewId());
        nativeLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        return view;
    }

    public boolean isInterstitialReady() {
        return interstitial.isReady();
    }

    public void showInterstitial() {
        interstitial.show();
    }

    @Override
    protected void onDestroy() {
        // Each ad is destroyed before the activity's own teardown runs.
        banner.onDestroy();
        nativeAd.onDestroy();
        interstitial.onDestroy();
        super.onDestroy();
    }

    private class Listener implements OnAdListener {
        private final String ad;

        Listener(String ad) {
            this.ad = ad;
        }

        private void log(String event) {
            events.add(ad + " " + event);
            System.out.println("[listener] " + ad + " " + event);
        }

        @Override public void onLoad() {
            log("onLoad");
            // The label string picks the ad, so only the native ad is shown automatically on load;
            // the banner and interstitial are left to their own views or to showInterstitial.
            if (ad.equals("native")) nativeAd.show();
        }
        @Override public void onShow() { log("onShow"); }
        @Override public void onClick() { log("onClick"); }
        @Override public void onNoAd(NoAdCode code) { log("onNoAd " + code); }
    }
}
