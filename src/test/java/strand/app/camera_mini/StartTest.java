/*
 * Checks the camera screen right after AppHost.start. Every listed control, found under
 * CameraPanel.recordLayout by its background drawable name, must exist and be visible; the size
 * label must read the current CameraPreview.pictureSize; and both ad containers must be direct
 * children of the root layout.
 */
package strand.app.camera_mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsToTheCameraScreenWithBothAdSlots() {
        AppHost.start();
        for (String button : new String[]{"btn_menu_hide", "btn_camera_h", "btn_camera_e", "btn_cam_video1_e",
                "btn_deg_h_e", "btn_outdoor_e", "btn_gide_e", "btn_size_e", "btn_fps_e", "btn_menu_e",
                "btn_load_img_e"}) {
            View view = AppHost.viewWithBackground(CameraPanel.recordLayout, button);
            // The drawable name doubles as the message, so a failure names the control.
            assertNotNull(button, view);
            assertEquals(button, View.VISIBLE, view.getVisibility());
        }
        TextView sizeLabel = AppHost.textView(CameraPanel.recordLayout, " Image: ");
        // For example, a 640×480 picture gives " Image: 640x480 ", with the trailing space.
        assertEquals(" Image: " + CameraPreview.pictureSize[0] + "x" + CameraPreview.pictureSize[1] + " ",
                sizeLabel.getText().toString());
        assertSame(MiniCameraUtils.rootLayout, AdState.AdSlots.adContainer.getParent());
        assertSame(MiniCameraUtils.rootLayout, AdState.AdSlots.iconContainer.getParent());
    }
}
