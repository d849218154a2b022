/*
 * Connects a BaseAdInterstitialController to the Handler given to RepeatingHandlerRunnable. The
 * controller owns the countdown and the rule for when interaction is allowed, so this class keeps
 * no timing state of its own.
 */
package kr.evmeza.santa.resource;

import android.os.Handler;

import androidx.annotation.NonNull;

import kr.evmeza.santa.common.RepeatingHandlerRunnable;
import kr.evmeza.santa.controller.BaseAdInterstitialController;
import kr.evmeza.santa.utils.Preconditions;

/**
 * On every repeat, updates the controller's countdown and makes the video
 * interactable once the controller allows it.
 */
public class CountdownRunnable extends RepeatingHandlerRunnable {

    @NonNull private final BaseAdInterstitialController controller;

    public CountdownRunnable(@NonNull BaseAdInterstitialController controller,
                             @NonNull final Handler handler) {
        super(handler);

        Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(controller);

        this.controller = controller;
    }

    @Override
    public void doWork() {
        controller.updateCountdown();

        // Nothing here records that the video was already made interactable, so
        // makeVideoInteractable runs again on every tick where shouldBeInteractable holds.
        if (controller.shouldBeInteractable()) {
            controller.makeVideoInteractable();
        }
    }
}
