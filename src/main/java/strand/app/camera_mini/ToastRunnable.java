package strand.app.camera_mini;

import android.widget.Toast;

/**
 * Shares the single MiniCameraUtils.toast with showCenteredToast, so messages replace each other.
 * Duration 0 is LENGTH_SHORT.
 */
final class ToastRunnable implements Runnable {
    final String message;
    final int gravity;

    ToastRunnable(String message) {
        this.message = message;
        gravity = 17; /* CENTER */
    }

    @Override
    public final void run() {
        if (MiniCameraUtils.toast != null) {
            MiniCameraUtils.toast.setText(message);
        } else {
            MiniCameraUtils.toast = Toast.makeText(MiniCameraUtils.appContext, message, 0);
        }
        MiniCameraUtils.toast.setGravity(gravity, 0, 0);
        MiniCameraUtils.toast.show();
    }
}
