package kr.evmeza.santa.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;

import com.google.gson.JsonObject;

import java.util.List;

import kr.evmeza.santa.SdkTestBase;
import kr.evmeza.santa.ads.view.HtmlWebView;
import kr.evmeza.santa.stubs.StubAdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerAdViewTest extends SdkTestBase {

    @Test
    public void loadAdPostsTheRequestAndShowsTheHtmlAd() {
        Activity activity = activity();
        BannerAdView banner = new BannerAdView(activity);
        activity.setContentView(banner);
        Events events = new Events();
        banner.setAdUnitId("banner");
        banner.setAdListener(events);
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
        idleUntil(() -> events.has("onShow") && banner.getChildCount() == 1);

        List<StubAdServer.Recorded> adRequests = server.requests("/exelbid/adv2");
        assertEquals(1, adRequests.size());
        StubAdServer.Recorded request = adRequests.get(0);
        assertEquals("POST", request.method);
        assertTrue(request.headers.containsKey("User-Agent"));
        assertTrue(request.headers.containsKey("Accept-Language"));
        JsonObject body = json(request.body);
        assertEquals("banner", body.get("id").getAsString());
        assertEquals("37.5", body.get("lat").getAsString());
        assertEquals("127.25", body.get("lon").getAsString());
        assertEquals(1, body.get("lltype").getAsInt());
        assertEquals("news", body.getAsJsonObject("keyword").getAsJsonArray("genre").get(0).getAsString());
        assertEquals(1, body.get("test").getAsInt());
        assertEquals(1, body.get("coppa").getAsInt());
        assertEquals(1, body.get("rewarded").getAsInt());
        assertEquals(app().getPackageName(), body.get("bundle").getAsString());
        assertEquals("2.0.0", body.get("sv").getAsString());
        assertTrue(body.has("os") && body.has("make") && body.has("model") && body.has("ct") && body.has("z"));

        HtmlWebView webView = (HtmlWebView) banner.getChildAt(0);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Santa banner"));
        assertEquals(List.of("onLoad", "onShow"), events.list);
    }
}
