/*
 * Shows an HTML ad and keeps the ad data that goes with it. initialize must be called before
 * loading: it enables JavaScript, installs an HtmlWebViewClient carrying the listener and exposes
 * a WebViewInterface to the page. loadHtmlResponse then loads the ad's markup.
 */
package kr.evmeza.santa.ads.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

import kr.evmeza.santa.ads.WebViewInterface;
import kr.evmeza.santa.network.data.res.AdResData;

/**
 * The web view that shows an HTML ad; the ad's script reaches the SDK as window.santa.
 */
public class HtmlWebView extends WebView {
    AdResData adResData;

    public HtmlWebView(Context context, AdResData adResData) {
        super(context);
        this.adResData = adResData;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void initialize(OnHtmlWebViewListener listener) {
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new HtmlWebViewClient(getContext(), listener));
        addJavascriptInterface(new WebViewInterface(getContext()), "santa");
    }

    public void setAdData(AdResData adResData) {
        this.adResData = adResData;
    }

    public void loadHtmlResponse(String html) {
        // With a null base URL the page's origin is about:blank, so relative URLs in the markup
        // have nothing to resolve against.
        loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }
}
