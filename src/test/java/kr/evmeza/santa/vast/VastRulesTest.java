/*
 * Parses the stub VAST document, pointed at this test's server, through VastManager and checks
 * what VastVideoConfig exposes. It covers which documents yield a config, when progress trackers
 * come due, how VastMacroHelper fills macros, that impressions are tracked once and errors with
 * their code, and that prepareVastVideoConfiguration gives its callback null when the media
 * download fails.
 */
package kr.evmeza.santa.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import kr.evmeza.santa.SdkTestBase;
import kr.evmeza.santa.cache.CacheService;
import kr.evmeza.santa.vast.common.VastErrorCode;
import kr.evmeza.santa.vast.common.VastMacroHelper;
import kr.evmeza.santa.vast.config.VastVideoConfig;
import kr.evmeza.santa.vast.config.tracker.VastTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VastRulesTest extends SdkTestBase {

    private String vast() throws Exception {
        // The path is relative to the working directory; replacing {base} sends media and tracker
        // URLs to the stub server.
        return Files.readString(Path.of("stubs", "data", "vast.xml")).replace("{base}", server.baseUrl());
    }

    @Test
    public void onlyAnInlineAdWithAProgressiveMp4IsRead() throws Exception {
        VastVideoConfig config = VastManager.parse(vast());
        assertEquals(server.baseUrl() + "/media/tiny.mp4", config.getNetworkMediaFileUrl());
        // A wrapper-only ad, text that is not XML, and media whose delivery is no longer
        // "progressive" must all parse to null.
        assertNull(VastManager.parse("<VAST><Ad><Wrapper/></Ad></VAST>"));
        assertNull(VastManager.parse("not xml"));
        assertNull(VastManager.parse(vast().replace("progressive", "streaming")));
    }

    @Test
    public void progressTrackersComeDueAsThePlayheadPassesThem() throws Exception {
        VastVideoConfig config = VastManager.parse(vast());
        // Four progress trackers are expected: start, firstQuartile, midpoint and thirdQuartile.
        assertEquals(4, config.getRemainingProgressTrackerCount());
        // For a 2000 ms ad, start is due at 0; at 1000 the quartile (500) and midpoint (1000) are
        // due. At 1499 nothing is due, because thirdQuartile waits for 1500 and the earlier
        // trackers are already marked. At 2000 thirdQuartile fires.
        assertEquals(List.of("start"), due(config, 0, 2000));
        assertEquals(List.of("firstQuartile", "midpoint"), due(config, 1000, 2000));
        assertEquals(1, config.getRemainingProgressTrackerCount());
        assertEquals(List.of(), due(config, 1499, 2000));
        assertEquals(List.of("thirdQuartile"), due(config, 2000, 2000));
    }

    /**
     * Marking each returned tracker as tracked is what keeps it from coming due again on later
     * calls.
     */
    private static List<String> due(VastVideoConfig config, int position, int length) {
        List<String> events = new ArrayList<>();
        for (VastTracker tracker : config.getUntriggeredTrackersBefore(position, length)) {
            // Keeps only the word after /vast/ in the tracker URL; for example, a URL ending in
            // /vast/midpoint gives "midpoint".
            events.add(tracker.getContent().replaceAll(".*/vast/(\\w+).*", "$1"));
            tracker.setTracked();
        }
        return events;
    }

    @Test
    public void macrosAreFilledAndTheImpressionIsTrackedOnce() throws Exception {
        // 3723004 ms is 1 h 2 min 3 s 4 ms, which gives 01:02:03.004. The asset URI is
        // percent-encoded, with the space as %20. GENERAL_LINEAR_AD_ERROR becomes 400, and
        // [CACHEBUSTING] is left unchanged.
        assertEquals(List.of("t=01:02:03.004&u=http%3A%2F%2Fx%2Fa%20b.mp4&e=400&c=[CACHEBUSTING]"),
                new VastMacroHelper(List.of("t=[CONTENTPLAYHEAD]&u=[ASSETURI]&e=[ERRORCODE]&c=[CACHEBUSTING]"))
                        .withContentPlayHead(3723004).withAssetUri("http://x/a b.mp4")
                        .withErrorCode(VastErrorCode.GENERAL_LINEAR_AD_ERROR).getUris());

        VastVideoConfig config = VastManager.parse(vast());
        // Two impression calls must yield a single /vast/impression request, while the error is
        // sent with its code filled in as 400.
        config.handleImpression(app(), 0);
        config.handleImpression(app(), 0);
        config.handleError(app(), VastErrorCode.GENERAL_LINEAR_AD_ERROR, 1500);
        idleUntil(() -> server.requests("/vast/error").size() == 1);
        idleFor(200);
        assertEquals(1, server.requests("/vast/impression").size());
        assertEquals("/vast/error?code=400", server.requests("/vast/error").get(0).path);
    }

    @Test
    public void aMediaFileThatCannotBeDownloadedGivesNoConfig() throws Exception {
        // The disk cache is set up first because the successful case expects a disk media file
        // URL.
        CacheService.initializeDiskCache(app());
        List<VastVideoConfig> prepared = new ArrayList<>();
        // A one-element array lets the lambda set a flag that idleUntil can poll.
        boolean[] called = new boolean[1];
        // missing.mp4 is not in stubs/data, so the stub server answers 404 and the callback must
        // receive null.
        new VastManager(app()).prepareVastVideoConfiguration(vast().replace("tiny.mp4", "missing.mp4"), config -> {
            called[0] = true;
            prepared.add(config);
        }, null, app());
        idleUntil(() -> called[0]);
        assertNull(prepared.get(0));

        called[0] = false;
        // With the real tiny.mp4 the config comes back with a disk media URL; it sits at index 1
        // because the failed run added null at 0.
        new VastManager(app()).prepareVastVideoConfiguration(vast(), config -> {
            called[0] = true;
            prepared.add(config);
        }, null, app());
        idleUntil(() -> called[0]);
        assertNotNull(prepared.get(1).getDiskMediaFileUrl());
    }
}
