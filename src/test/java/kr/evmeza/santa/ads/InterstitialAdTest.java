/*
 * Exercises InterstitialAd from loadAd through the full-screen activity that show starts. HTML ads
 * open MotiviActivity with a WebView, an ad-info image, a radial countdown and a close button.
 * Video ads open VideoPlayerActivity with a VastVideoConfig extra. Because Robolectric records
 * started activities instead of launching them, each test builds the activity by hand from the
 * captured intent. The last test binds the ad into an app layout through loadView instead.
 */
package kr.evmeza.santa.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kr.evmeza.santa.NoAdCode;
import kr.evmeza.santa.SdkTestBase;
import kr.evmeza.santa.ads.view.ExoVastPlayerView;
import kr.evmeza.santa.ads.view.HtmlWebView;
import kr.evmeza.santa.resource.CloseButtonWidget;
import kr.evmeza.santa.resource.RadialCountdownWidget;
import kr.evmeza.santa.utils.Dips;
import kr.evmeza.santa.vast.VideoPlayerActivity;
import kr.evmeza.santa.vast.config.VastVideoConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest extends SdkTestBase {

    /**
     * setTimer comes before loadAd because its value is sent in the request body as timer.
     */
    private InterstitialAd loaded(Activity activity, String unit, Events events, int timerSeconds) {
        InterstitialAd ad = new InterstitialAd(activity, unit);
        ad.setAdListener(events);
        ad.setTimer(timerSeconds);
        ad.loadAd();
        idleUntil(ad::isReady);
        return ad;
    }

    @Test
    public void anHtmlInterstitialShowsFullScreenAndClosesAfterItsTimer() {
        Activity activity = activity();
        Events events = new Events();
        InterstitialAd ad = loaded(activity, "interstitial", events, 2);
        assertEquals(List.of("onLoad"), events.list);
        assertEquals(2, json(server.requests("/exelbid/adv2").get(0).body).get("timer").getAsInt());
        Events otherEvents = new Events();
        // A second interstitial is shown so that its show receiver registers too, and its intent
        // is discarded on the next line. The final check that its listener saw only onLoad shows
        // that one ad's show does not reach the other.
        assertTrue(loaded(activity, "interstitial", otherEvents, 0).show()); // its receiver listens too
        shadowOf(activity).getNextStartedActivity();

        assertTrue(ad.show());
        // Both receivers for the show action are registered with RECEIVER_NOT_EXPORTED, so other
        // apps cannot deliver that broadcast.
        assertEquals(List.of(Context.RECEIVER_NOT_EXPORTED, Context.RECEIVER_NOT_EXPORTED), shadowOf(app()).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction("kr.evmeza.snata.interstitial.show")).map(r -> r.flags).collect(Collectors.toList()));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MotiviActivity.class.getName(), intent.getComponent().getClassName());
        MotiviActivity screen = Robolectric.buildActivity(MotiviActivity.class, intent).setup().get();
        // The first child of the content root holds the overlay in order: WebView, ad-info image,
        // countdown, close button.
        List<View> views = children((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0));
        HtmlWebView webView = (HtmlWebView) views.get(0);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Santa interstitial"));
        assertNotNull(((ImageView) views.get(1)).getDrawable());
        RadialCountdownWidget countdown = (RadialCountdownWidget) views.get(2);
        CloseButtonWidget close = (CloseButtonWidget) views.get(3);

        // The page is reported as finished before a link is followed. The click then arrives as
        // onClick after onShow.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://advertiser.example/x");
        idleUntil(() -> events.has("onClick"));
        assertEquals(List.of("onLoad", "onShow", "onClick"), events.list);

        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertEquals(View.GONE, close.getVisibility());
        // Back is ignored while the countdown runs.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        // 2250 ms of looper time passes the 2 s timer. The countdown then hides and the close
        // button appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2250));
        assertEquals(View.GONE, countdown.getVisibility());
        assertEquals(View.VISIBLE, close.getVisibility());
        // An ACTION_UP touch on the close button finishes the activity.
        close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(screen.isFinishing());
        assertEquals(List.of("onLoad"), otherEvents.list);
    }

    @Test
    public void aVideoInterstitialPlaysInTheVideoPlayerActivity() {
        Activity activity = activity();
        Events events = new Events();
        InterstitialAd ad = loaded(activity, "video", events, 1);

        assertTrue(ad.show());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        VastVideoConfig config = (VastVideoConfig) intent.getSerializableExtra("vast_video_config");
        // The 1 s timer becomes a 1000 ms close delay, and the media url points at a cached file,
        // not the network.
        assertEquals(1000, config.getCloseDelayMillis());
        assertTrue(config.getDiskMediaFileUrl().startsWith("file:"));
        VideoPlayerActivity screen = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        idleUntil(() -> events.has("onShow"));
        assertEquals(1, server.requests("/vast/impression").size());

        ExoVastPlayerView player = (ExoVastPlayerView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // Back is ignored here too until the close delay passes.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        // A tap on the player's first child opens the clickthrough url, hits the clicktracking url
        // and reports onClick.
        player.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(server.baseUrl() + "/vast/clickthrough", shadowOf(screen).getNextStartedActivity().getDataString());
        idleUntil(() -> events.has("onClick") && server.requests("/vast/clicktracking").size() == 1);

        // backButtonEnabled turns true once the close delay has passed. The close button is the
        // player's third child, and tapping it finishes the screen.
        idleUntil(player::backButtonEnabled);
        CloseButtonWidget close = (CloseButtonWidget) children(player).get(2);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(screen.isFinishing());
        assertEquals(List.of("onLoad", "onShow", "onClick"), events.list);
    }

    @Test
    public void aVideoThatCannotBeShownIsReportedAsAShowError() {
        Activity activity = activity();
        Events events = new Events();
        InterstitialAd ad = loaded(activity, "video", events, 0);
        assertTrue(ad.show());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Replacing the extra with a String makes the config unreadable. create alone then reports
        // FULLSCREEN_SHOW_ERROR and finishes the activity.
        intent.putExtra("vast_video_config", "not a config");

        VideoPlayerActivity screen = Robolectric.buildActivity(VideoPlayerActivity.class, intent).create().get();
        idleUntil(() -> events.has("onNoAd:" + NoAdCode.FULLSCREEN_SHOW_ERROR));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anInterstitialCanBeBoundIntoTheAppLayout() {
        Activity activity = activity();
        FrameLayout layout = new FrameLayout(activity);
        activity.setContentView(layout);
        InterstitialAd ad = new InterstitialAd(activity, "interstitial");
        // With a bind layout, loadView adds the WebView as the layout's first child and sizes the
        // layout to 320 by 480 dp.
        ad.setAdBindLayout(layout);
        ad.setAdListener(new Events());
        ad.loadAd();
        idleUntil(ad::isReady);

        ad.loadView();
        HtmlWebView webView = (HtmlWebView) layout.getChildAt(0);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Santa interstitial"));
        assertEquals(Dips.asIntPixels(320, activity), layout.getLayoutParams().width);
        assertEquals(Dips.asIntPixels(480, activity), layout.getLayoutParams().height);
        ImageView adInfo = (ImageView) layout.getChildAt(1);
        // The ad-info image, the layout's second child, opens the server's /adinfo url for the
        // unit.
        adInfo.performClick();
        assertEquals(server.baseUrl() + "/adinfo?unit=interstitial", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private static List<View> children(ViewGroup group) {
        List<View> views = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) views.add(group.getChildAt(i));
        return views;
    }
}
