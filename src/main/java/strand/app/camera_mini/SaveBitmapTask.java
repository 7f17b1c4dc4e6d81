/*
 * Worker that writes a bitmap to a fixed temporary file, then on the main thread stops a loading
 * animation, removes its overlay layout from the root layout and opens the convert screen with the
 * bitmap and the saved path.
 */
package strand.app.camera_mini;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.widget.FrameLayout;

final class SaveBitmapTask implements Runnable {
    final Bitmap bitmap;
    final AnimationDrawable animation;
    final FrameLayout layout;

    SaveBitmapTask(final Bitmap bitmap, final AnimationDrawable animation, final FrameLayout layout) {
        this.bitmap = bitmap;
        this.animation = animation;
        this.layout = layout;
    }

    @Override
    public final void run() {
        // The fixed name means each run overwrites the previous temporary file.
        final String path = MiniCameraUtils.tmpDir + "/tmp.dat";
        ImageFileManager.saveBitmap(bitmap, path, null);
        // View changes must run on the main thread, so they are posted there after the save
        // finishes.
        MiniCameraUtils.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                animation.stop();
                MiniCameraUtils.rootLayout.removeView(layout);
                CameraPanel.openConvertScreen(bitmap, path);
            }
        });
    }
}
