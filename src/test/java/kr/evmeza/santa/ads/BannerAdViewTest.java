/*
 * Drives BannerAdView against the local ad server. Each test builds a banner in a fresh activity,
 * calls loadAd, then idles until listener events or recorded server requests show the outcome. The
 * tests cover the body and headers of the POST to /exelbid/adv2, the no-fill paths, and the 30
 * second refresh cycle with how window visibility, screen broadcasts and onDestroy gate it. They
 * also cover deferred rendering of a hidden banner, click url wrapping and interception, VAST
 * video playback with its trackers, and the JavaScript bridge.
 */
package kr.evmeza.santa.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;

import kr.evmeza.santa.NoAdCode;
import kr.evmeza.santa.SdkTestBase;
import kr.evmeza.santa.ads.view.ExoVastPlayerView;
import kr.evmeza.santa.ads.view.HtmlWebView;
import kr.evmeza.santa.network.api.NetworkUtils;
import kr.evmeza.santa.stubs.StubAdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerAdViewTest extends SdkTestBase {

    /**
     * The banner becomes the activity's content before its unit and listener are set, so it is
     * attached to a window. A null unit or listener is passed through unchanged.
     */
    private BannerAdView banner(Activity activity, String unit, Events events) {
        BannerAdView banner = new BannerAdView(activity);
        activity.setContentView(banner);
        banner.setAdUnitId(unit);
        banner.setAdListener(events);
        return banner;
    }

    @Test
    public void loadAdPostsTheRequestAndShowsTheHtmlAd() {
        Events events = new Events();
        BannerAdView banner = banner(activity(), "banner", events);
        Location location = new Location("gps");
        location.setLatitude(37.5);
        location.setLongitude(127.25);
        location.setTime(System.currentTimeMillis());
        banner.setLocation(location);
        banner.addKeyword("genre", "news");
        banner.setTestMode(true);
        banner.setCoppa(true);
        banner.setRewarded(true);

        banner.loadAd();
        // The test also waits for the rendered child, because the assertions below read it as
        // child 0.
        idleUntil(() -> events.has("onShow") && banner.getChildCount() == 1);

        List<StubAdServer.Recorded> adRequests = server.requests("/exelbid/adv2");
        assertEquals(1, adRequests.size());
        StubAdServer.Recorded request = adRequests.get(0);
        assertEquals("POST", request.method);
        assertEquals(NetworkUtils.getUserAgent(app()), request.headers.get("User-Agent"));
        assertTrue(request.headers.containsKey("Accept-Language"));
        JsonObject body = json(request.body);
        assertEquals("banner", body.get("id").getAsString());
        // getAsString returns the number's text, and 37.5 and 127.25 have exact binary forms, so
        // no rounding digits appear.
        assertEquals("37.5", body.get("lat").getAsString());
        assertEquals("127.25", body.get("lon").getAsString());
        assertEquals(1, body.get("lltype").getAsInt());
        // Keywords are grouped by key into arrays, so addKeyword("genre", "news") becomes
        // keyword.genre[0].
        assertEquals("news", body.getAsJsonObject("keyword").getAsJsonArray("genre").get(0).getAsString());
        // Each enabled flag (test, coppa, rewarded) is sent as the integer 1.
        assertEquals(1, body.get("test").getAsInt());
        assertEquals(1, body.get("coppa").getAsInt());
        assertEquals(1, body.get("rewarded").getAsInt());
        assertEquals(app().getPackageName(), body.get("bundle").getAsString());
        assertEquals("2.0.0", body.get("sv").getAsString());
        // Device fields are only checked for presence, since their values come from the
        // Robolectric environment.
        assertTrue(body.has("os") && body.has("make") && body.has("model") && body.has("ct") && body.has("z"));

        HtmlWebView webView = (HtmlWebView) banner.getChildAt(0);
        // getLastLoadDataWithBaseURL exposes the HTML handed to the WebView. "Santa banner" is
        // text inside the served markup.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Santa banner"));
        assertEquals(List.of("onLoad", "onShow"), events.list);
    }

    @Test
    public void noUnitSendsNothingAndEveryMissingAdIsNoFill() {
        Activity activity = activity();
        Events noUnit = new Events();
        banner(activity, null, noUnit).loadAd();
        // With no unit id, loadAd neither sends a request nor calls the listener, even after 300
        // ms.
        idleFor(300);
        assertTrue(server.requests().isEmpty());
        assertTrue(noUnit.list.isEmpty());

        Events unknownUnit = new Events();
        // An unknown unit and an unreachable server both end as onNoAd with NO_FILL, and no other
        // event is sent.
        banner(activity, "no-such-unit", unknownUnit).loadAd();
        idleUntil(() -> !unknownUnit.list.isEmpty());
        assertEquals(List.of("onNoAd:" + NoAdCode.NO_FILL), unknownUnit.list);

        server.stop();
        Events serverDown = new Events();
        banner(activity, "banner", serverDown).loadAd();
        idleUntil(() -> !serverDown.list.isEmpty());
        assertEquals(List.of("onNoAd:" + NoAdCode.NO_FILL), serverDown.list);
    }

    @Test
    public void refreshFollowsTheWindowAndTheScreenAndStopsOnDestroy() {
        Events events = new Events();
        BannerAdView banner = banner(activity(), "banner", events);
        banner.loadAd();
        idleUntil(() -> events.has("onShow"));

        // refresh_time is 30 seconds
        advance(29);
        // advance moves only the virtual clock, so at 29 s the 30 s refresh timer has not fired
        // and only one request exists.
        assertAdRequests(1);
        advance(1);
        // At 30 s the refresh sends a second request, and the listener gets one more event, making
        // three.
        idleUntil(() -> server.requests("/exelbid/adv2").size() == 2 && events.list.size() == 3);

        // Hiding the window pauses refresh. A USER_PRESENT broadcast alone does not resume it, so
        // 60 s later there are still two requests.
        banner.dispatchWindowVisibilityChanged(View.GONE);
        app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        advance(60);
        assertAdRequests(2);

        // Making the window visible again restarts the timer, and 30 s later the third request
        // goes out.
        banner.dispatchWindowVisibilityChanged(View.VISIBLE);
        advance(30);
        idleUntil(() -> server.requests("/exelbid/adv2").size() == 3 && events.list.size() == 4);

        // SCREEN_OFF pauses refresh even while the banner is visible. A later USER_PRESENT resumes
        // it, and 30 s after that the fourth request arrives.
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        advance(60);
        assertAdRequests(3);
        app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        advance(30);
        idleUntil(() -> server.requests("/exelbid/adv2").size() == 4 && events.list.size() == 5);

        // After onDestroy, two more minutes bring no request.
        banner.onDestroy();
        advance(120);
        assertAdRequests(4);
    }

    @Test
    public void aHiddenBannerRendersItsAdWhenShown() {
        Events events = new Events();
        BannerAdView banner = banner(activity(), "banner", events);
        // A GONE banner still loads and reports onLoad, but it adds no view: after 100 ms it has
        // no child.
        banner.setVisibility(View.GONE);
        banner.loadAd();
        idleUntil(() -> events.has("onLoad"));
        idleFor(100);
        assertEquals(0, banner.getChildCount());

        // Becoming visible renders the held ad, and only then does onShow fire.
        banner.setVisibility(View.VISIBLE);
        idleUntil(() -> banner.getChildCount() == 1);
        assertEquals(List.of("onLoad", "onShow"), events.list);
    }

    @Test
    public void aLinkInTheAdOpensTheClickUrlUnlessIntercepted() throws Exception {
        Activity activity = activity();
        Events events = new Events();
        BannerAdView banner = banner(activity, "banner", events);
        banner.loadAd();
        idleUntil(() -> banner.getChildCount() == 1);
        WebView webView = (WebView) banner.getChildAt(0);
        String target = "https://advertiser.example/landing?a=1";

        // Returning true keeps the WebView from navigating. Instead, ACTION_VIEW is started on the
        // server's /click url, with the target url-encoded in u, and onClick is reported.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, target));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(server.baseUrl() + "/click?unit=banner&u=" + URLEncoder.encode(target, "UTF-8"),
                opened.getDataString());
        assertTrue(events.has("onClick"));

        // An interceptor that returns true takes over: no activity is started. The click is still
        // sent to /click, this time with an empty u.
        banner.setOnClickInterceptor(url -> true);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, target);
        idleUntil(() -> server.requests("/click").size() == 1);
        assertEquals("/click?unit=banner&u=", server.requests("/click").get(0).path);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aVideoBannerPlaysTheCachedVastMediaAndTracksIt() {
        Events events = new Events();
        BannerAdView banner = banner(activity(), "video", events);
        banner.loadAd();
        // The test waits for /vast/complete, the last tracker, so the whole playback has run.
        idleUntil(() -> server.requests("/vast/complete").size() == 1);

        assertTrue(banner.getChildAt(0) instanceof ExoVastPlayerView);
        assertEquals(List.of("onLoad", "onShow"), events.list);
        // The media file is fetched from the server only once.
        assertEquals(1, server.requests("/media/tiny.mp4").size());
        // Every tracker from impression to thirdQuartile must be requested exactly once.
        for (String tracker : new String[]{"/vast/impression", "/vast/start", "/vast/firstQuartile",
                "/vast/midpoint", "/vast/thirdQuartile"}) {
            assertEquals(tracker, 1, server.requests(tracker).size());
        }
        // Midpoint reports the playhead as offset HH:MM:SS.mmm, and the pattern pins it to 1 or 2
        // seconds in.
        assertTrue(server.requests("/vast/midpoint").get(0).path.matches("/vast/midpoint\\?offset=00:00:0[12]\\.\\d{3}"));

        Events noVideo = new Events();
        BannerAdView emptyBanner = banner(activity(), "video-empty", noVideo);
        emptyBanner.loadAd();
        idleUntil(() -> noVideo.list.size() == 2);
        // For the video-empty unit, the listener gets onLoad followed by onNoAd with
        // VIDEO_DOWNLOAD_ERROR, and the banner stays empty.
        assertEquals(List.of("onLoad", "onNoAd:" + NoAdCode.VIDEO_DOWNLOAD_ERROR), noVideo.list);
        assertEquals(0, emptyBanner.getChildCount());
    }

    @Test
    public void aDestroyedVideoBannerStopsPlayingAndTracking() {
        Events events = new Events();
        BannerAdView banner = banner(activity(), "video", events);
        banner.loadAd();
        idleUntil(() -> server.requests("/vast/start").size() == 1);

        // Destroying the banner right after /vast/start is sent stops playback. After 3 s there is
        // still no thirdQuartile or complete request.
        banner.onDestroy();
        idleFor(3000);
        assertTrue(server.requests("/vast/thirdQuartile").isEmpty());
        assertTrue(server.requests("/vast/complete").isEmpty());
    }

    @Test
    public void theAdScriptCanReadTheDevice() {
        // A null listener is accepted, and the ad still renders.
        BannerAdView banner = banner(activity(), "banner", null);
        banner.loadAd();
        idleUntil(() -> banner.getChildCount() == 1);

        // The bridge is registered on the WebView under the JavaScript name "santa".
        WebViewInterface bridge = (WebViewInterface) shadowOf((WebView) banner.getChildAt(0)).getJavascriptInterface("santa");
        assertEquals(Build.MODEL, bridge.getDeviceModel());
        assertEquals(Build.BRAND, bridge.getDeviceMake());
        assertEquals(Build.VERSION.RELEASE, bridge.getOsVersion());
        // getIfa yields an empty string here, not null.
        assertEquals("", bridge.getIfa());
    }

    private void advance(int seconds) {
        // This moves only the looper's virtual clock, with no real sleep. Timers fire, but network
        // threads get no extra time to answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void assertAdRequests(int count) {
        // The real 200 ms wait lets any request a timer started reach the server before it is
        // counted.
        idleFor(200);
        assertEquals(count, server.requests("/exelbid/adv2").size());
    }
}
