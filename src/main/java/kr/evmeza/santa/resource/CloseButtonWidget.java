package kr.evmeza.santa.resource;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * The close button of a full-screen ad: a round X.
 */
public class CloseButtonWidget extends ImageView {
    public CloseButtonWidget(Context context) {
        super(context);
        setImageDrawable(new CloseButtonDrawable());
        // The label that accessibility services read for this image-only button.
        setContentDescription("Close");
    }

    /**
     * Sets the listener on this view itself, replacing any earlier touch listener.
     */
    public void setOnTouchListenerToContent(View.OnTouchListener listener) {
        setOnTouchListener(listener);
    }
}
