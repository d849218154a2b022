/*
 * Names each image bundled with the SDK by its resource id, so callers can load it with
 * createDrawable.
 */
package kr.evmeza.santa.resource;

import android.content.Context;
import android.graphics.drawable.Drawable;

import kr.evmeza.santa.ads.R;

/**
 * The SDK's own images, from its res/drawable.
 */
public enum Drawables {
    PRIVACY_INFORMATION_ICON(R.drawable.santa_privacy_information_icon),
    VOLUME_ON(R.drawable.santa_volume_on),
    VOLUME_OFF(R.drawable.santa_volume_off);

    private final int resourceId;

    Drawables(int resourceId) {
        this.resourceId = resourceId;
    }

    public Drawable createDrawable(Context context) {
        // Passing the context's theme lets theme attributes inside the drawable resolve against
        // the caller's theme.
        return context.getResources().getDrawable(resourceId, context.getTheme());
    }
}
