/*
 * Handles a tap on the camera-permission prompt: while the camera permission is still off it
 * rewrites the message, and otherwise it removes the prompt layout from the root layout and opens
 * the camera.
 */
package strand.app.camera_mini;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

final class PermissionCheckClickListener implements View.OnClickListener{

    final TextView messageView;
    final FrameLayout layout;

    PermissionCheckClickListener(final TextView messageView, final FrameLayout layout){
        this.messageView = messageView;
        this.layout = layout;
    }

    @Override
    public final void onClick(View view){
        // Each tap checks again, so the prompt stays up until the permission has been granted.
        if(MiniCameraUtils.checkCameraPermission(MiniCameraUtils.activity, MiniCameraUtils.appContext) == false){
            messageView.setText(
                    MiniCameraUtils.chooseStringByLanguage(
                        "カメラの権限をONにしてください。",
                        "App setting ON for Use camera."));
            return;
        }
        MiniCameraUtils.rootLayout.removeView(layout);
        CameraPanel.openCamera();
    }
}
