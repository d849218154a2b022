/*
 * Callbacks from an HTML ad web view for page load, redirects and clicks.
 */
package kr.evmeza.santa.ads.view;

import android.view.View;

public interface OnHtmlWebViewListener {
    void onPageFinished(View webView);

    void onPageRedirect(View webView, String url);

    boolean onClickInterceptor(View webView, String url);
}
