/*
 * Builds and fires intents for the SDK. It can open a url in an outside app or build the intent
 * that starts an SDK activity. Both paths add the new-task flag when the context is not an
 * activity.
 */
package kr.evmeza.santa.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import kr.evmeza.santa.log.MLog;

public class IntentUtils {
    /**
     * Opens the url in whatever app handles it; true when an activity was started.
     */
    public static boolean clickLink(Context context, String url) {
        // A null context or an empty or null url returns false without trying to start anything.
        if (context == null || TextUtils.isEmpty(url)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an activity, such as the application context.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            MLog.e("No activity can open " + url);
            return false;
        }
    }

    /**
     * Only builds the intent; the caller must start it and handle any failure.
     */
    public static Intent getStartActivityIntent(Context context, Class<? extends Activity> clazz, Bundle extras) {
        Intent intent = new Intent(context, clazz);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }
}
