/*
 * Base class for the Robolectric SDK tests. Before each test it starts a StubAdServer over the
 * files under stubs/data and publishes the server's base url in the santa.api.url system property.
 * After each test it tears down Glide, stops the server and clears the property. Subclasses drive
 * asynchronous SDK work with idleUntil, which alternates idling the paused main looper with short
 * real sleeps, and they record listener callbacks in order with Events.
 */
package kr.evmeza.santa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import kr.evmeza.santa.ads.OnAdListener;
import kr.evmeza.santa.stubs.StubAdServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the stand-in ad server for each test and points the SDK at it. */
public abstract class SdkTestBase {
    protected StubAdServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubAdServer(Path.of("stubs", "data"));
        System.setProperty("santa.api.url", server.baseUrl());
    }

    @After
    public void stopServer() {
        // Glide.tearDown resets Glide's process-wide singleton, so image loads from one test
        // cannot carry over into the next.
        Glide.tearDown();
        server.stop();
        System.clearProperty("santa.api.url");
    }

    protected static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Lets the main looper and the network threads run until the condition holds. */
    protected static void idleUntil(BooleanSupplier condition) {
        // The 20 second wall-clock deadline turns a condition that never holds into a "timed out"
        // failure instead of a hung test.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Each pass advances the looper's virtual clock by 10 ms and runs the tasks that are
            // due. The real 5 ms sleep then gives network threads time to post results, and both
            // steps are needed.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Interruption is rethrown unchecked so callers and lambdas need not declare
                // InterruptedException.
                throw new AssertionError(e);
            }
        }
    }

    protected static void idleFor(long millis) {
        // This is measured in real time, so idleFor(300) keeps idling for at least 300 wall-clock
        // ms. Meanwhile the looper's virtual clock moves 10 ms on every pass.
        long end = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() >= end);
    }

    protected static JsonObject json(String body) {
        // getAsJsonObject throws if the recorded body is not a JSON object, which fails the test.
        return new JsonParser().parse(body).getAsJsonObject();
    }

    /** Records the listener's calls in order. */
    public static class Events implements OnAdListener {
        /**
         * CopyOnWriteArrayList keeps entries in call order and can be read from the test while
         * callbacks append to it. onNoAd entries carry their code as "onNoAd:<code>", so tests can
         * compare whole sequences.
         */
        public final List<String> list = new CopyOnWriteArrayList<>();

        @Override public void onLoad() { list.add("onLoad"); }
        @Override public void onShow() { list.add("onShow"); }
        @Override public void onClick() { list.add("onClick"); }
        @Override public void onNoAd(NoAdCode code) { list.add("onNoAd:" + code); }

        public boolean has(String event) { return list.contains(event); }
    }

    protected static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
