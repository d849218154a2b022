/*
 * Calls the controllers' onResponse methods directly with retrofit Response objects, so no network
 * is used, and records callback results as strings. The first test maps answers to ads or NoAdCode
 * names in BaseAdController. The second reads the main looper's next scheduled task to find the
 * refresh delay AdViewController sets after each answer, and after pause, resume and disabling.
 */
package kr.evmeza.santa.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.Gson;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.evmeza.santa.NoAdCode;
import kr.evmeza.santa.network.api.AdAPI;
import kr.evmeza.santa.network.core.APIAdapter;
import kr.evmeza.santa.network.data.req.AdReqData;
import kr.evmeza.santa.network.data.res.AdResData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit2.Call;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class ControllerRulesTest {
    private final List<String> results = new ArrayList<>();
    private final BaseAdController.ControllerCallbackListener callback = new BaseAdController.ControllerCallbackListener() {
        @Override public void loadAdSuccess(AdResData resData) { results.add("ad timer " + resData.getInstlTimer()); }
        @Override public void noAd(NoAdCode noAdCode) { results.add(noAdCode.name()); }
    };
    /**
     * A real retrofit Call is built only because onResponse takes one as its argument. The test
     * never executes it.
     */
    private final Call<AdResData> call = APIAdapter.retrofit(RuntimeEnvironment.getApplication(), AdAPI.class,
            "http://127.0.0.1:9", null).ad(new HashMap<>(), new AdReqData());

    private static AdResData ad(String json) {
        return new Gson().fromJson(json, AdResData.class);
    }

    @Test
    public void answersMapToAdsOrNoAdCodes() {
        BaseAdController controller = new BaseAdController(RuntimeEnvironment.getApplication(), callback);
        // A null body gives BAD_BODY, and ad_type 9 gives NO_FILL. Types 1 and 2 are ads. Once
        // setTimer(5) is set, the ad's timer reads 5000, so seconds become milliseconds.
        controller.onResponse(call, Response.success((AdResData) null));
        controller.onResponse(call, Response.success(ad("{\"ad_type\":9}")));
        controller.onResponse(call, Response.success(ad("{\"ad_type\":1}")));
        controller.setTimer(5);
        controller.onResponse(call, Response.success(ad("{\"ad_type\":2}")));

        assertEquals(List.of("BAD_BODY", "NO_FILL", "ad timer 0", "ad timer 5000"), results);
    }

    @Test
    public void refreshBacksOffOnFailedAnswersAndFollowsPauseAndResume() {
        AdViewController controller = new AdViewController(RuntimeEnvironment.getApplication(), null, callback);
        controller.load(); // no unit id: nothing is sent, but the controller counts as loaded

        // A good answer schedules refresh after refresh_time seconds: 30 becomes 30_000 ms.
        controller.onResponse(call, Response.success(ad("{\"result_code\":200,\"ad_type\":1,\"refresh_time\":30}")));
        assertEquals(30_000, nextRefreshIn());
        // Empty 204 answers stretch the delay to 60 s and then 90 s. After six more, it is 600 s.
        controller.onResponse(call, Response.success(204, null));
        assertEquals(60_000, nextRefreshIn());
        controller.onResponse(call, Response.success(204, null));
        assertEquals(90_000, nextRefreshIn());
        for (int i = 0; i < 6; i++) controller.onResponse(call, Response.success(204, null));
        assertEquals(600_000, nextRefreshIn());

        // pauseRefresh leaves nothing scheduled. resumeRefresh schedules again with the stretched
        // 600 s delay.
        controller.pauseRefresh();
        assertEquals(-1, nextRefreshIn());
        controller.resumeRefresh();
        assertEquals(600_000, nextRefreshIn());
        // A good answer brings the delay back to 30 s.
        controller.onResponse(call, Response.success(ad("{\"result_code\":200,\"ad_type\":1,\"refresh_time\":30}")));
        assertEquals(30_000, nextRefreshIn());
        // After autoRefreshDisable, resumeRefresh schedules nothing.
        controller.autoRefreshDisable();
        controller.resumeRefresh();
        assertEquals(-1, nextRefreshIn());
    }

    private static long nextRefreshIn() {
        // The next task time is on the uptime clock and zero when nothing is queued. Subtracting
        // the current uptime gives the delay still to wait, and -1 means none.
        Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
        return next.isZero() ? -1 : next.toMillis() - SystemClock.uptimeMillis();
    }
}
