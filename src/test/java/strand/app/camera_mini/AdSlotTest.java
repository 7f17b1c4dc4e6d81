/*
 * Starts the app twice in one sandbox and checks the banner and icon ad slots. The first start
 * must build each slot with its placeholder text, and the icon slot at the bottom right with the
 * button width and an image under the icon. The second start makes a new root layout and must
 * reuse the same ad views, moving both containers onto the new root and off the old one.
 */
package strand.app.camera_mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class AdSlotTest {

    @Test
    public void bannerAndIconSlotsShowTheirPlaceholdersAndMoveToTheNextRoot() {
        AppHost.start();
        net.nend.android.h banner = AdState.AdSlots.adView;
        net.nend.android.b icon = AdState.AdSlots.iconView;
        FrameLayout iconSlot = AdState.AdSlots.iconContainer;
        assertEquals("Banner ad", banner.getText().toString());
        assertEquals(FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY, ((FrameLayout.LayoutParams) AdState.AdSlots.adContainer.getLayoutParams()).gravity);
        assertEquals("Icon ad", icon.getText().toString());
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, ((FrameLayout.LayoutParams) iconSlot.getLayoutParams()).gravity);
        assertEquals(MiniCameraUtils.buttonSize, iconSlot.getLayoutParams().width);
        assertTrue(iconSlot.getChildAt(0) instanceof ImageView);
        assertSame(icon, iconSlot.getChildAt(1));
        assertEquals(1, AdState.AdSlots.iconLoader.a_4.size());

        FrameLayout firstRoot = MiniCameraUtils.rootLayout;
        AppHost.start();
        assertSame(banner, AdState.AdSlots.adView);
        assertSame(icon, AdState.AdSlots.iconView);
        assertSame(MiniCameraUtils.rootLayout, AdState.AdSlots.adContainer.getParent());
        assertSame(MiniCameraUtils.rootLayout, iconSlot.getParent());
        assertEquals(-1, firstRoot.indexOfChild(iconSlot));
        // The size is still 1 after the second start, so restarting does not add to it.
        assertEquals(1, AdState.AdSlots.iconLoader.a_4.size());
    }
}
