/*
 * Uses the stub server from SdkTestBase to check tracking traffic. TrackingService should send one
 * GET per non-empty URL entry, duplicates included. AdClick should fire its trackers only when an
 * activity was actually started for its link. IntentUtils.clickLink should add
 * FLAG_ACTIVITY_NEW_TASK when given a context that is not an activity.
 */
package kr.evmeza.santa.network.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import kr.evmeza.santa.SdkTestBase;
import kr.evmeza.santa.controller.AdClick;
import kr.evmeza.santa.utils.IntentUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest extends SdkTestBase {

    @Test
    public void everyNonEmptyUrlIsRequestedOnce() {
        String a = server.baseUrl() + "/t?a";
        // Of the five entries, the empty string and null are skipped and a is listed twice, so
        // exactly three requests are expected (a, b, a); a null list sends nothing.
        TrackingService.execute(app(), Arrays.asList(a, "", null, server.baseUrl() + "/t?b", a));
        TrackingService.execute(app(), (List<String>) null);
        // Waiting for three requests and then 200 ms more gives any late extra request time to
        // arrive before the total is counted.
        idleUntil(() -> server.requests("/t").size() == 3);
        idleFor(200);
        assertEquals(3, server.requests().size());
        assertTrue(server.requests().stream().allMatch(r -> r.method.equals("GET")));

        // Each instance requests its own URL, so these two bring the total from 3 to 5, with
        // /first hit exactly once.
        TrackingService first = new TrackingService(app(), server.baseUrl() + "/first");
        TrackingService second = new TrackingService(app(), server.baseUrl() + "/second");
        // The results are ignored because the test only counts what reached the server.
        Callback<Void> ignored = new Callback<Void>() {
            @Override public void onResponse(Call<Void> call, Response<Void> response) { }
            @Override public void onFailure(Call<Void> call, Throwable t) { }
        };
        first.request(ignored);
        second.request(ignored);
        idleUntil(() -> server.requests().size() == 5);
        assertEquals(1, server.requests("/first").size());
    }

    @Test
    public void aClickFiresItsTrackersOnlyWhenTheLinkOpened() {
        Activity activity = activity();
        List<String> trackers = List.of(server.baseUrl() + "/clk");
        // A non-empty URL starts an ACTION_VIEW activity and then fires the /clk tracker once.
        new AdClick("https://advertiser.example/", trackers).processClick(activity);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        idleUntil(() -> server.requests("/clk").size() == 1);

        // An empty URL opens nothing, so it must fire no tracker.
        new AdClick("", trackers).processClick(activity);
        // Now startActivity fails when no activity resolves the intent, so this click cannot open
        // its link; /clk stays at 1 and no activity is recorded.
        shadowOf(app()).checkActivities(true);
        new AdClick("https://advertiser.example/", trackers).processClick(activity);
        idleFor(200);
        assertEquals(1, server.requests("/clk").size());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void linksOpenedOutsideAnActivityStartANewTask() {
        // The application context is not an activity, so the started intent must carry
        // FLAG_ACTIVITY_NEW_TASK; a null URL returns false.
        assertTrue(IntentUtils.clickLink(app(), "https://advertiser.example/"));
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse(IntentUtils.clickLink(app(), null));
    }
}
