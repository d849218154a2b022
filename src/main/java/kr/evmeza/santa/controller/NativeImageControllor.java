/*
 * Declares hooks that take a main or icon bitmap with a target size and return the bitmap to show.
 */
package kr.evmeza.santa.controller;

import android.graphics.Bitmap;

public interface NativeImageControllor {
    Bitmap mainImageDisplay(Bitmap bitmapNativeMainImage,int width,int height);
    Bitmap iconImageDisplay(Bitmap bitmapNativeIconImage,int width,int height);

}
