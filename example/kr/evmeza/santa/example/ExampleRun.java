package kr.evmeza.santa.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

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
public class ExampleRun {
    @Test
    public void run() throws Exception {
        StubAdServer server = new StubAdServer(Path.of("stubs", "data"));
        System.setProperty("santa.api.url", server.baseUrl());
        try {
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            waitFor(() -> activity.events.contains("banner onShow") && activity.events.contains("native onShow")
                    && activity.isInterstitialReady());

            System.out.println("[app] taps the native ad");
            activity.nativeLayout.performClick();
            System.out.println("[app] opened " + shadowOf(activity).getNextStartedActivity().getDataString());
            waitFor(() -> server.requests("/clktracker").size() == 2);

            System.out.println("[app] shows the interstitial");
            activity.showInterstitial();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            MotiviActivity screen = Robolectric.buildActivity(MotiviActivity.class, intent).setup().get();
            // Robolectric renders no page, so the finished load is reported as a WebView would.
            WebView webView = (WebView) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content))
                    .getChildAt(0)).getChildAt(0);
            shadowOf(webView).getWebViewClient().onPageFinished(webView, null);
            waitFor(() -> activity.events.contains("interstitial onShow"));
            waitFor(() -> false, 500);

            System.out.println("[server] requests received:");
            for (StubAdServer.Recorded request : server.requests()) {
                System.out.println("  " + request);
            }
        } finally {
            server.stop();
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        if (!waitFor(condition, 20_000)) throw new AssertionError("the example timed out");
    }

    private static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        return true;
    }
}
