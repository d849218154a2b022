/*
 * Checks, under Robolectric, which fields AdService puts into its request data by turning
 * baseAdreqData into a Gson tree and reading its keys. One test covers the choice between a
 * location passed by the caller and the device's last known GPS fix. The other checks that flags
 * are only ever switched on, that a negative timer is sent as zero and that repeated keywords pile
 * up under their key.
 */
package kr.evmeza.santa.network.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdServiceRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Only provider, latitude and fix time are set: latitude tells the tests which source was
     * sent, and time decides which one is newer.
     */
    private static Location location(String provider, double latitude, long time) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setTime(time);
        return location;
    }

    private static JsonObject sent(AdService service) {
        // Gson leaves out null fields by default, so a field AdService never filled shows up as a
        // missing key rather than a null value.
        return new Gson().toJsonTree(service.baseAdreqData).getAsJsonObject();
    }

    @Test
    public void theNewerOfTheCallersAndTheDevicesLocationIsSent() {
        long now = System.currentTimeMillis();
        AdService none = new AdService(app);
        // With a null location and no location permission granted yet, no "lat" key is expected.
        none.withLocation(null);
        assertFalse(sent(none).has("lat"));

        // Granting fine location and seeding a GPS fix that is 5000 ms old gives AdService a
        // device location to compare against.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location("gps", 1.0, now - 5000));

        AdService callerNewer = new AdService(app);
        // The caller's fix (time now) is newer than the device's (now - 5000), so its latitude 2.0
        // is expected with lltype 3 and no llsdk.
        callerNewer.withLocation(location("fused", 2.0, now));
        JsonObject fromCaller = sent(callerNewer);
        assertEquals("2.0", fromCaller.get("lat").getAsString());
        assertEquals(3, fromCaller.get("lltype").getAsInt());
        assertFalse(fromCaller.has("llsdk"));

        AdService sameTime = new AdService(app);
        // This caller fix has the same time as the device fix, and the tie goes to the device:
        // latitude 1.0, lltype 1, llsdk 1, and llf near 5000 (the fix's age), with 1000 ms of
        // slack.
        sameTime.withLocation(location("network", 3.0, now - 5000));
        JsonObject fromDevice = sent(sameTime);
        assertEquals("1.0", fromDevice.get("lat").getAsString());
        assertEquals(1, fromDevice.get("lltype").getAsInt());
        assertEquals(1, fromDevice.get("llsdk").getAsInt());
        assertEquals(5000, fromDevice.get("llf").getAsInt(), 1000);
    }

    @Test
    public void flagsAreOnlySetAndKeywordsAccumulate() {
        AdService service = new AdService(app);
        // True and then false still leaves test at 1, and setCoppa(false) alone adds no coppa key,
        // so each setter can only turn its flag on.
        service.setTestMode(true);
        service.setTestMode(false);
        service.setCoppa(false);
        // The negative timer is expected to come out as 0.
        service.setTimer(-3);
        // The duplicate "x" is kept, and keys keep insertion order, giving
        // {"a":["x","x"],"b":["y"]}.
        service.addKeyword("a", "x");
        service.addKeyword("a", "x");
        service.addKeyword("b", "y");
        // This is called last, and the assertions expect it to leave the values above alone.
        service.setDefaultAdParams();

        JsonObject sent = sent(service);
        assertEquals(1, sent.get("test").getAsInt());
        assertFalse(sent.has("coppa"));
        assertEquals(0, sent.get("timer").getAsInt());
        assertEquals("{\"a\":[\"x\",\"x\"],\"b\":[\"y\"]}", sent.get("keyword").toString());
    }
}
