package kr.evmeza.santa.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Full-screen ad events travel as global broadcasts that carry the id of the ad they belong to.
 */
public abstract class BaseBroadcastReceiver extends BroadcastReceiver {
    /**
     * Every receiver registered for the action gets the intent and uses the id extra to tell which
     * ad it belongs to.
     */
    public static void broadcastAction(Context context, long broadcastIdentifier, String action) {
        Intent intent = new Intent(action);
        intent.putExtra(Constants.EXTRA_BROADCAST_IDENTIFIER, broadcastIdentifier);
        // The intent is sent through the application context, so it does not depend on the
        // lifetime of the caller's activity.
        context.getApplicationContext().sendBroadcast(intent);
    }
}
