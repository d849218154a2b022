/*
 * Handles navigation inside an ad's HTML WebView. Every link is taken over and never loaded in
 * place. For an HtmlWebView the link goes through the ad's click-tracking URL with AdClick, unless
 * the listener intercepts it, and then the listener gets a redirect callback. The listener is also
 * told when a page finishes. Any SSL error cancels the load.
 */
package kr.evmeza.santa.ads.view;

import android.content.Context;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLEncoder;

import kr.evmeza.santa.controller.AdClick;
import kr.evmeza.santa.log.MLog;
import kr.evmeza.santa.network.data.res.AdResData;
import kr.evmeza.santa.network.service.TrackingService;
import kr.evmeza.santa.utils.IntentUtils;

class HtmlWebViewClient extends WebViewClient {

    private final Context context;
    private final OnHtmlWebViewListener listener;
    private AdClick adClick;

    HtmlWebViewClient(Context context, OnHtmlWebViewListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        MLog.d("HtmlWebViewClient", "[shouldOverrideUrlLoading]" + url);
        try {
            if (view instanceof HtmlWebView) {
                HtmlWebView webView = (HtmlWebView) view;
                AdResData adResData = webView.adResData;
                // When the listener claims the click, only the click URL is fired and the method
                // returns at once, with no redirect callback.
                if (listener != null && listener.onClickInterceptor(view, url)) {
                    // 차단하였다면 클릭 트레킹싸인 처리만 하고 빠진다 (로딩을 하지 않습니다)
                    TrackingService.execute(context, adResData.getClickUrl());
                    return true;
                }
                String targetUrl = URLEncoder.encode(url, "UTF-8");
                String redirectUrl = adResData.getClickUrl() + targetUrl;
                adClick = new AdClick(redirectUrl);
                adClick.processClick(view.getContext());
            } else {
                // A plain WebView gets no click tracking; the link is opened directly.
                IntentUtils.clickLink(view.getContext(), url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Exceptions above are only printed, so the redirect callback still fires after a failed
        // click.
        if (listener != null) listener.onPageRedirect(view, url);
        // Returning true keeps the WebView from loading the URL itself.
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (listener != null) listener.onPageFinished(view);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
        // Cancelling the handler stops the load of the page with the certificate error.
        handler.cancel();
    }

}
