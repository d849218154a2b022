/*
 * Hosts a full-screen interstitial by creating, through reflection, the controller class named in
 * the intent and forwarding its lifecycle and back presses to it. If the controller can't be
 * built, it broadcasts an interstitial failure for the ad id in the intent and finishes.
 * controller then stays null, which every later callback checks.
 */
package kr.evmeza.santa.ads;

import android.app.Activity;
import android.os.Bundle;

import kr.evmeza.santa.common.BaseBroadcastReceiver;
import kr.evmeza.santa.common.Constants;
import kr.evmeza.santa.controller.BaseAdInterstitialController;
import kr.evmeza.santa.log.MLog;

/**
 * Full-screen host of an interstitial: it runs the controller named by the "class" extra.
 */
public class MotiviActivity extends Activity {
    private BaseAdInterstitialController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The named class must have a public constructor taking an Activity and must be a
            // BaseAdInterstitialController; a missing extra, a missing class or a wrong type all
            // end in the catch below.
            controller = (BaseAdInterstitialController) Class.forName(getIntent().getStringExtra("class"))
                    .getConstructor(Activity.class)
                    .newInstance(this);
        } catch (Exception e) {
            MLog.e("Can't create the interstitial controller: " + e);
            // An intent without the identifier broadcasts the failure with -1.
            BaseBroadcastReceiver.broadcastAction(this,
                    getIntent().getLongExtra(Constants.EXTRA_BROADCAST_IDENTIFIER, -1),
                    Constants.ACTION_INTERSTITIAL_FAIL);
            finish();
            return;
        }
        controller.onCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (controller != null) controller.onResume();
    }

    @Override
    protected void onPause() {
        if (controller != null) controller.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (controller != null) controller.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back works when there is no controller; otherwise only when the controller allows it.
        if (controller == null || controller.backButtonEnabled()) {
            super.onBackPressed();
        }
    }
}
