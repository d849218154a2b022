/*
 * Shows a square volume icon that reflects a single sound flag, placed 30dp square at the
 * bottom-left of a RelativeLayout parent. Both icons are created once in the constructor. setSound
 * and toggleSound each change isSound and then swap in the matching drawable, so the picture never
 * drifts from the flag. The widget starts muted.
 */
package kr.evmeza.santa.vast.resource;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import kr.evmeza.santa.resource.Drawables;
import kr.evmeza.santa.utils.Dips;
import kr.evmeza.santa.utils.Utils;

public class VastVideoSoundWidget extends AppCompatImageView {
  Drawable soundOnDrawable;
  Drawable soundOffDrawable;
  boolean isSound = false;
  
  public VastVideoSoundWidget(@NonNull Context context) {
    super(context);
    // The generated id is narrowed to int, which setId requires.
    setId((int) Utils.generateUniqueId());
    
    int iconSize = Dips.dipsToIntPixels(30, context);
    int bottomMargin = Dips.dipsToIntPixels(16, context);
    int leftMargin = Dips.dipsToIntPixels(16, context);
    int padding = Dips.dipsToIntPixels(5, context);
  
    // Both drawables are kept in fields so toggling only swaps references and never rebuilds them.
    soundOnDrawable = Drawables.VOLUME_ON.createDrawable(context);
    soundOffDrawable = Drawables.VOLUME_OFF.createDrawable(context);
    
    // This call must follow the drawable assignments, or the off icon would still be null when it
    // is set.
    setSound(false);
    
    setPadding(padding, padding, padding, padding);
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
    // The arguments are left, top, right, bottom, so 16dp sits to the left and 16dp below, away
    // from the parent's corner.
    layoutParams.setMargins(leftMargin, 0, 0, bottomMargin);
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    setLayoutParams(layoutParams);
  }
  
  public void setSound(boolean sound) {
    isSound = sound;
    setImageDrawable((isSound) ? soundOnDrawable : soundOffDrawable);
  }
  
  public void toggleSound() {
    isSound = !isSound;
    setImageDrawable((isSound) ? soundOnDrawable : soundOffDrawable);
  }
  
  public boolean isSound() {
    return isSound;
  }
}
