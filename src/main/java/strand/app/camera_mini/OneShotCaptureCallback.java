/*
 * Captures a single preview frame and shows it, filtered, in a dialog. The callback detaches
 * itself on the first frame so only one is taken. A worker thread then encodes the NV21 data as
 * JPEG into a temporary file, decodes it back as a mutable ARGB bitmap and deletes the file. The
 * bitmap is scaled when it falls below the bounds, passed through the blur filter and shown on the
 * main thread, where tapping the image closes the dialog.
 */
package strand.app.camera_mini;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class OneShotCaptureCallback implements Camera.PreviewCallback {
    @Override
    public final void onPreviewFrame(final byte[] data, final Camera camera) {
        // Detaching first means later preview frames no longer reach this callback.
        CameraPreview.camera.setPreviewCallback(null);
        // The size must match the NV21 buffer for YuvImage to encode it correctly.
        final int width = camera.getParameters().getPreviewSize().width;
        final int height = camera.getParameters().getPreviewSize().height;
        new Thread(new Runnable() {
            @Override
            public final void run() {
                final String path = MiniCameraUtils.tmpDir + "/one_shoot.dat";
                try {
                    final FileOutputStream fileOutputStream = new FileOutputStream(path);
                    final boolean written = new YuvImage(data, ImageFormat.NV21, width, height, null).compressToJpeg(new Rect(0, 0, width, height), 100, fileOutputStream);
                    fileOutputStream.close();
                    // A JPEG that could not be written counts as a write failure too.
                    if (!written) {
                        return;
                    }
                }
                catch (IOException ex) {
                    // On a write failure the thread ends quietly and no dialog is shown.
                    return;
                }
                // The decoded image is copied as a mutable ARGB_8888 bitmap before it goes to the
                // filter.
                Bitmap copy = BitmapFactory.decodeFile(path).copy(Bitmap.Config.ARGB_8888, true);
                new File(path).delete();
                // Bounds are 80% of the screen's width and 7/8 of its height, e.g. 1080 gives 864.
                final int maxWidth = MiniCameraUtils.screenWidth * 8 / 10;
                final int maxHeight = MiniCameraUtils.screenHeight * 7 / 8;
                // Scaling runs when the image is smaller than the bounds in either dimension; an
                // image already at least as large in both is kept at its size.
                if (maxWidth > copy.getWidth() || maxHeight > copy.getHeight()) {
                    copy = MiniCameraUtils.scaleBitmapToFit(copy, maxWidth, maxHeight, true);
                }
                // The filter takes the orientation, outdoor and speed settings from CameraPanel.
                BlurFilter.applyBlurFullFrame(copy, CameraPanel.vertical, CameraPanel.outdoor, CameraPanel.normalSpeed);
                final Bitmap bitmap = copy;
                MiniCameraUtils.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        final FrameLayout frameLayout = new FrameLayout(MiniCameraUtils.appContext);
                        final ImageView imageView = new ImageView(MiniCameraUtils.appContext);
                        imageView.setImageBitmap(bitmap);
                        // The image view is sized exactly to the bitmap's pixel dimensions.
                        frameLayout.addView(imageView, new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
                        final AlertDialog show = new AlertDialog.Builder(MiniCameraUtils.appContext, R.style.AppTheme_DialogTheme).setView(frameLayout).show();
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(final View view) {
                                show.cancel();
                            }
                        });
                    }
                });
            }
        }).start();
    }
}
