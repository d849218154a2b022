/*
 * Shows a full-screen VAST video. onCreate takes a VastVideoConfig from saved state or from the
 * launching intent and hands it to an ExoVastPlayerView, then locks orientation and shows that
 * view. Lifecycle callbacks are forwarded to the player, and the player's listener calls are
 * answered by changing content or orientation, finishing, or starting activities. If setup fails,
 * a fullscreen-fail action is broadcast and the activity finishes.
 */
package kr.evmeza.santa.vast;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import java.io.Serializable;

import kr.evmeza.santa.ads.view.BaseVastPlayerView;
import kr.evmeza.santa.ads.view.ExoVastPlayerView;
import kr.evmeza.santa.common.BaseBroadcastReceiver;
import kr.evmeza.santa.common.Constants;
import kr.evmeza.santa.common.CreativeOrientation;
import kr.evmeza.santa.log.MLog;
import kr.evmeza.santa.utils.DeviceUtils;
import kr.evmeza.santa.utils.IntentUtils;
import kr.evmeza.santa.vast.config.VastVideoConfig;

public class VideoPlayerActivity extends BaseVideoPlayerActivity implements BaseVastPlayerView.BaseVideoViewControllerListener {
    /**
     * Read from the intent, with -1 when the extra is missing; it tags the fail broadcast and is
     * passed to the player.
     */
    private long broadcastIdentifier;
    BaseVastPlayerView vastPlayerView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastIdentifier = getBroadcastIdentifierFromIntent(getIntent());

        // check savedState
        Serializable vastVideoConfigSerializable = null;
        // A saved config takes priority over the intent's, so a recreated activity resumes the
        // same ad.
        if (savedInstanceState != null) {
            vastVideoConfigSerializable = savedInstanceState.getSerializable("resumed_vast_config");
        }

        final Serializable serializable = getIntent().getExtras().getSerializable("vast_video_config");
        try {
            vastPlayerView = new ExoVastPlayerView(this);
            vastPlayerView.setBaseVideoViewControllerListener(this);

            VastVideoConfig vastVideoConfig = null;
            int currentPosition = -1;

            // With saved state holding a config and position 12000, both come from the bundle and
            // the intent config is ignored. On first launch the intent config is used with
            // position -1.
            if (vastVideoConfigSerializable != null && vastVideoConfigSerializable instanceof VastVideoConfig) {
                vastVideoConfig = (VastVideoConfig) vastVideoConfigSerializable;
                currentPosition = savedInstanceState.getInt("current_position", -1);

            } else if (serializable != null && serializable instanceof VastVideoConfig) {
                vastVideoConfig = (VastVideoConfig) serializable;

            } else {
                // Thrown so the catch below treats a missing config the same way as an
                // IllegalStateException from the player view or setVastConfig.
                throw new IllegalStateException("VastVideoConfig is invalid");
            }

            vastPlayerView.setVastConfig(vastVideoConfig, currentPosition, broadcastIdentifier);
        } catch (IllegalStateException e) {
            // Broadcasts failure and finishes. The return skips orientation and content setup, but
            // vastPlayerView may already exist, so the forwarded lifecycle calls can still reach
            // it.
            BaseBroadcastReceiver.broadcastAction(
                    this,
                    broadcastIdentifier,
                    Constants.ACTION_FULLSCREEN_FAIL);
            finish();
            return;
        }

        // Player Setting
        final Serializable creativeOrientationSerializable = getIntent().getSerializableExtra(Constants.CREATIVE_ORIENTATION_KEY);
        CreativeOrientation creativeOrientation = CreativeOrientation.DEVICE;
        if (creativeOrientationSerializable instanceof CreativeOrientation) {
            creativeOrientation = (CreativeOrientation) creativeOrientationSerializable;
        }
        DeviceUtils.lockOrientation(this, creativeOrientation);


        // The view becomes the content before its own onCreate runs; the player can swap the
        // content later through onSetContentView.
        setContentView(vastPlayerView);
        vastPlayerView.onCreate();
    }

    @Override
    protected void onPause() {
        // The player pauses before super.onPause and resumes after super.onResume, so it runs only
        // while the activity is resumed.
        if (vastPlayerView != null)
            vastPlayerView.onPause();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (vastPlayerView != null)
            vastPlayerView.onResume();
    }

    @Override
    protected void onDestroy() {
        if (vastPlayerView != null)
            vastPlayerView.onDestroy();

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(@NonNull final Bundle outState) {
        // onCreate reads resumed_vast_config and current_position back from this bundle, so a
        // restore depends on the player writing those keys.
        super.onSaveInstanceState(outState);

        if (vastPlayerView != null)
            vastPlayerView.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (vastPlayerView != null)
            vastPlayerView.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while the player disables it. When enabled, the activity handles back
        // first and the player is told afterwards.
        if( vastPlayerView != null && vastPlayerView.backButtonEnabled()) {
            super.onBackPressed();
            vastPlayerView.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super is not called, so results from activities started through onStartActivityForResult
        // reach only the player.
        if( vastPlayerView != null ) {
            vastPlayerView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSetContentView(View view) {
        setContentView(view);
    }

    @Override
    public void onSetRequestedOrientation(int orientation) {
        setRequestedOrientation(orientation);
    }

    @Override
    public void onFinish() {
        finish();
    }

    @Override
    public void onStartActivityForResult(Class<? extends Activity> clazz, int requestCode, Bundle extras) {
        // A null class is ignored. A missing activity is only logged, so the player gets no result
        // for that request code.
        if (clazz == null) {
            return;
        }
        Intent intent = IntentUtils.getStartActivityIntent(this, clazz, extras);
        try {
            this.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            MLog.e("Activity " + clazz.getName()
                    + " not found. Did you declare it in your AndroidManifest.xml?");
        }
    }

    protected static long getBroadcastIdentifierFromIntent(final Intent intent) {
        return intent.getLongExtra(Constants.BROADCAST_IDENTIFIER_KEY, -1);
    }
}
