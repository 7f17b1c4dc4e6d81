/*
 * Shows a centered short toast on the thread that runs it. It creates MiniCameraUtils.toast on
 * first use and afterwards only changes its text.
 */
package strand.app.camera_mini;

import android.view.Gravity;
import android.widget.Toast;

/**
 * Shares the single MiniCameraUtils.toast with showCenteredToast, so messages replace each other.
 */
final class ToastRunnable implements Runnable {
    final String message;
    final int gravity;

    ToastRunnable(String message) {
        this.message = message;
        // Gravity is fixed to CENTER for every message.
        gravity = Gravity.CENTER;
    }

    @Override
    public final void run() {
        if (MiniCameraUtils.toast != null) {
            MiniCameraUtils.toast.setText(message);
        } else {
            MiniCameraUtils.toast = Toast.makeText(MiniCameraUtils.appContext, message, Toast.LENGTH_SHORT);
        }
        MiniCameraUtils.toast.setGravity(gravity, 0, 0);
        MiniCameraUtils.toast.show();
    }
}
