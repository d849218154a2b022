/*
 * Creates a VastManager for the given context, and each call returns a new instance.
 */
package kr.evmeza.santa.vast.common;

import android.content.Context;

import kr.evmeza.santa.vast.VastManager;

public class VastManagerFactory {
    public static VastManager create(Context context) {
        return new VastManager(context);
    }
}
