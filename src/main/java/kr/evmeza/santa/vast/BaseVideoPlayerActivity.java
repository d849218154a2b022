/*
 * Launches VideoPlayerActivity for a prepared VAST video. The config, the broadcast identifier and
 * the creative orientation go in as intent extras. The class itself adds no activity behaviour of
 * its own.
 */
package kr.evmeza.santa.vast;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.os.Bundle;

import kr.evmeza.santa.NoAdCode;
import kr.evmeza.santa.common.Constants;
import kr.evmeza.santa.common.CreativeOrientation;
import kr.evmeza.santa.log.MLog;
import kr.evmeza.santa.utils.IntentUtils;
import kr.evmeza.santa.vast.config.VastVideoConfig;

public class BaseVideoPlayerActivity extends Activity {
    /**
     * Shows the prepared video full screen; false when the player activity can't be started.
     */
    public static boolean startVast(Context context, VastVideoConfig vastVideoConfig,
                                    long broadcastIdentifier, CreativeOrientation orientation) {
        Bundle extras = new Bundle();
        // The config is stored whole as a Serializable, so it and every field it holds must stay
        // serializable, or putting the extras into the intent fails.
        extras.putSerializable("vast_video_config", vastVideoConfig);
        extras.putLong(Constants.BROADCAST_IDENTIFIER_KEY, broadcastIdentifier);
        // The orientation enum travels as a Serializable, under the key the player reads it back
        // by.
        extras.putSerializable(Constants.CREATIVE_ORIENTATION_KEY, orientation);
        try {
            // getStartActivityIntent adds the new-task flag when the context is not an activity.
            context.startActivity(IntentUtils.getStartActivityIntent(context, VideoPlayerActivity.class, extras));
            return true;
        } catch (ActivityNotFoundException e) {
            MLog.e(NoAdCode.VIDEO_ACTIVITY_ERROR.getErrorMessage());
            return false;
        }
    }
}
