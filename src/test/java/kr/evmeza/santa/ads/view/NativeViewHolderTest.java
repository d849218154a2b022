/*
 * Binds three ids to a NativeViewHolder, with the call-to-action id pointing at an ImageView where
 * a Button is expected. The holder leaves cta null. The title and icon fields also stay null, even
 * though their views have the right types, so one mistyped view stops the rest of the binding.
 */
package kr.evmeza.santa.ads.view;

import static org.junit.Assert.assertNull;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeViewHolderTest {
    @Test
    public void aViewOfTheWrongTypeStopsTheBinding() {
        Application app = RuntimeEnvironment.getApplication();
        FrameLayout root = new FrameLayout(app);
        ImageView notText = new ImageView(app);
        TextView title = new TextView(app);
        ImageView icon = new ImageView(app);
        for (View view : new View[]{notText, title, icon}) {
            view.setId(View.generateViewId());
            root.addView(view);
        }

        NativeViewHolder wrongCta = new NativeViewHolder(root, new NativeViewBinder.Builder(root)
                .callToActionButtonId(notText.getId()).titleTextViewId(title.getId()).iconImageId(icon.getId()).build());
        assertNull(wrongCta.cta);
        assertNull(wrongCta.title);
        assertNull(wrongCta.iconImg);
    }
}
