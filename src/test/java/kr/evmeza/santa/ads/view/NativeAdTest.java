/*
 * Checks NativeAd against the local ad server, using a hand-built vertical layout whose views are
 * registered through NativeViewBinder. One test covers asset binding, the request's asset lists,
 * impression and click tracking, and click interception. The other covers a native video's sound
 * toggle, a stale answer, pausing when scrolled out of view, and error tracking. The layout helper
 * stores each view in a field, so the binder and the assertions share the same generated ids.
 */
package kr.evmeza.santa.ads.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.List;

import kr.evmeza.santa.NoAdCode;
import kr.evmeza.santa.SdkTestBase;
import kr.evmeza.santa.cache.CacheService;
import kr.evmeza.santa.utils.VideoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedMessageQueue;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest extends SdkTestBase {
    private TextView title;
    private TextView text;
    private Button cta;
    private ImageView icon;
    private ImageView main;
    private RatingBar rating;
    private ImageView adInfo;

    /**
     * Each call replaces the fields with new views. The media view is added last, and only when
     * one is given.
     */
    private LinearLayout layout(Activity activity, View media) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        title = add(root, new TextView(activity), 300, 40);
        text = add(root, new TextView(activity), 300, 40);
        cta = add(root, new Button(activity), 300, 40);
        icon = add(root, new ImageView(activity), 64, 64);
        main = add(root, new ImageView(activity), 64, 64);
        rating = add(root, new RatingBar(activity), 300, 40);
        adInfo = add(root, new ImageView(activity), 20, 20);
        if (media != null) add(root, media, 300, 150);
        return root;
    }

    private static <T extends View> T add(ViewGroup parent, T view, int width, int height) {
        // The binder looks views up by id under the root, so each one gets a unique generated id.
        view.setId(View.generateViewId());
        parent.addView(view, new ViewGroup.LayoutParams(width, height));
        return view;
    }

    private NativeViewBinder binder(View root, View media) {
        NativeViewBinder.Builder builder = new NativeViewBinder.Builder(root)
                .titleTextViewId(title.getId()).textTextViewId(text.getId())
                .callToActionButtonId(cta.getId()).iconImageId(icon.getId()).mainImageId(main.getId())
                .ratingBarId(rating.getId()).adInfoImageId(adInfo.getId());
        // mediaViewId is set only when a media view exists.
        return (media == null ? builder : builder.mediaViewId(media.getId())).build();
    }

    @Test
    public void aNativeAdBindsItsAssetsAndTracksItsImpressionAndClicks() {
        Activity activity = activity();
        LinearLayout root = layout(activity, null);
        activity.setContentView(root);
        Events events = new Events();
        NativeAd ad = new NativeAd(activity, "native", events);
        ad.setNativeViewBinder(binder(root, null));
        ad.setRequiredAsset(new NativeAsset[]{NativeAsset.TITLE, NativeAsset.MAINIMAGE});
        ad.loadAd();
        idleUntil(() -> events.has("onLoad"));
        assertTrue(ad.isReady());
        JsonObject body = json(server.requests("/exelbid/adv2").get(0).body);
        // base_assets lists six assets, even though setRequiredAsset asked for only two, which
        // appear in required_assets in the order given.
        assertEquals("[\"title\",\"desc\",\"ctatext\",\"main\",\"icon\",\"rating\"]", body.get("base_assets").toString());
        assertEquals("[\"title\",\"main\"]", body.get("required_assets").toString());

        ad.show();
        // Along with onShow, the test waits for two /imptracker hits and for both images to have
        // drawables.
        idleUntil(() -> events.has("onShow") && server.requests("/imptracker").size() == 2
                && icon.getDrawable() != null && main.getDrawable() != null);
        assertEquals(1, server.requests("/imp?unit=native").size());
        assertEquals("Santa native", title.getText().toString());
        assertEquals("A native ad from the stand-in server", text.getText().toString());
        assertEquals("Install", cta.getText().toString());
        assertEquals(4.5f, rating.getRating(), 0f);
        assertNotNull(adInfo.getDrawable());

        // A second show sends no new /imp request: the count stays at 1.
        ad.show();
        idleFor(200);
        assertEquals(1, server.requests("/imp?unit=native").size());

        // A click on the root opens the /click url, hits /clktracker twice and reports onClick.
        root.performClick();
        assertEquals(server.baseUrl() + "/click?unit=native", shadowOf(activity).getNextStartedActivity().getDataString());
        idleUntil(() -> server.requests("/clktracker").size() == 2 && events.has("onClick"));

        // With the interceptor, the click trackers fire again (four in all), but no activity
        // starts and onClick is not reported a second time.
        ad.setOnClickInterceptor(url -> true);
        root.performClick();
        idleUntil(() -> server.requests("/clktracker").size() == 4);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(List.of("onLoad", "onShow", "onClick"), events.list);
    }

    @Test
    public void aNativeVideoPlaysWhileInViewAndPausesWhenScrolledOut() throws Exception {
        Activity activity = activity();
        NativeVideoView video = new NativeVideoView(activity);
        LinearLayout root = layout(activity, video);
        View spacer = add(root, new View(activity), 300, 3000);
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(root);
        activity.setContentView(scrollView);
        Events events = new Events();
        NativeAd ad = new NativeAd(activity, "native-video", events);
        ad.setNativeViewBinder(binder(root, video));
        // Child 1 toggles sound. Tapped before any player exists, it leaves sound on.
        video.getChildAt(1).performClick(); // no player yet
        assertTrue(VideoUtils.isVideoSound(activity));
        ad.loadAd();
        idleUntil(() -> events.has("onLoad"));
        // The video file is downloaded once, during load.
        assertEquals(1, server.requests("/media/tiny.mp4").size());

        // both answers arrive before the first one's video is prepared: only the newer one loads
        ShadowPausedMessageQueue queue = (ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue());
        // The queue size is sampled so the loop below can detect both new answers being posted.
        // The looper has not run them yet, so the first answer's video is still unprepared.
        int queued = queue.internalGetSize();
        ad.loadAd();
        ad.loadAd();
        long deadline = System.currentTimeMillis() + 20_000;
        while (queue.internalGetSize() < queued + 2 && System.currentTimeMillis() < deadline) Thread.sleep(5);
        idleUntil(() -> events.list.size() == 3);
        // The dropped answer shows up as onNoAd with VIDEO_DOWNLOAD_ERROR between the two onLoad
        // events.
        assertEquals(List.of("onLoad", "onNoAd:" + NoAdCode.VIDEO_DOWNLOAD_ERROR, "onLoad"), events.list);

        ad.show();
        idleUntil(() -> server.requests("/vast/impression").size() == 1 && server.requests("/vast/start").size() == 1);
        // While a video is bound, the main image is hidden.
        assertEquals(View.GONE, main.getVisibility());

        video.getChildAt(1).performClick();
        assertFalse(VideoUtils.isVideoSound(activity));

        // The scroll listener is called by hand before and after scrolling past the 3000 px
        // spacer. Once the video is out of view it pauses, and /vast/pause fires.
        video.onScrollChangedListener.onScrollChanged();
        scrollView.scrollTo(0, spacer.getBottom());
        video.onScrollChangedListener.onScrollChanged();
        idleUntil(() -> server.requests("/vast/pause").size() == 1);

        // showing again binds the video again; a playback error is then reported once
        CacheService.getDiskCacheFile(server.baseUrl() + "/media/tiny.mp4").delete();
        ad.show();
        idleUntil(() -> !server.requests("/vast/error").isEmpty());
        // The extra 300 ms shows that the error tracker is not sent a second time.
        idleFor(300);
        assertEquals(1, server.requests("/vast/error").size());
    }
}
