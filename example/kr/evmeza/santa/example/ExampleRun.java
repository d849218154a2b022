/*
 * Runs one full ad session of the example activity under Robolectric. It waits until the banner
 * and native ads have shown and the interstitial is ready, then clicks the native layout and waits
 * for the click-tracker requests. Next it shows the interstitial by building MotiviActivity from
 * the intent the app started, and finally prints every request the server recorded. server,
 * idleUntil and idleFor come from SdkTestBase.
 */
package kr.evmeza.santa.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import kr.evmeza.santa.SdkTestBase;
import kr.evmeza.santa.ads.MotiviActivity;
import kr.evmeza.santa.stubs.StubAdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the example under Robolectric against the stand-in ad server:
 * mvn -B test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun extends SdkTestBase {
    @Test
    public void run() {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        idleUntil(() -> activity.events.contains("banner onShow") && activity.events.contains("native onShow")
                && activity.isInterstitialReady());

        System.out.println("[app] taps the native ad");
        activity.nativeLayout.performClick();
        System.out.println("[app] opened " + shadowOf(activity).getNextStartedActivity().getDataString());
        // The wait ends only once exactly two click-tracker requests have been recorded.
        idleUntil(() -> server.requests("/clktracker").size() == 2);

        System.out.println("[app] shows the interstitial");
        activity.showInterstitial();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Robolectric records the started intent but doesn't launch it, so the test builds the
        // interstitial activity from that intent itself.
        MotiviActivity screen = Robolectric.buildActivity(MotiviActivity.class, intent).setup().get();
        // Robolectric renders no page, so the finished load is reported as a WebView would.
        WebView webView = (WebView) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, null);
        idleUntil(() -> activity.events.contains("interstitial onShow"));
        // The extra idle time lets work posted after the show reach the server before the request
        // list is printed.
        idleFor(500);

        System.out.println("[server] requests received:");
        for (StubAdServer.Recorded request : server.requests()) {
            System.out.println("  " + request);
        }
    }
}
