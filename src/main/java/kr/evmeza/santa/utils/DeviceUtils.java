/*
 * Pins an activity to the orientation a full-screen creative asks for.
 */
package kr.evmeza.santa.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import kr.evmeza.santa.common.CreativeOrientation;

public class DeviceUtils {
    /**
     * Locks the activity to the creative's orientation; DEVICE keeps the one the device has now.
     */
    public static void lockOrientation(Activity activity, CreativeOrientation creativeOrientation) {
        // LANDSCAPE always gives landscape. DEVICE gives landscape only when the current
        // configuration is landscape. Any other value falls through to portrait.
        boolean landscape = creativeOrientation == CreativeOrientation.LANDSCAPE
                || (creativeOrientation == CreativeOrientation.DEVICE
                && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        // The sensor variant lets the screen turn between the two landscape sides, while portrait
        // stays fixed upright.
        activity.setRequestedOrientation(landscape
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
