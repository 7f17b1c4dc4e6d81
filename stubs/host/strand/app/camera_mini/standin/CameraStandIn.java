// Stand-in for the camera device (host): over Robolectric's ShadowCamera, takePicture delivers a
// real JPEG of the input image at the current picture size, a set preview callback gets NV21 frames
// of it at the preview size from its own thread (about 30 a second) while the preview runs, and
// autoFocus keeps the focus areas set when it starts and reports success, unless the camera was
// released first. The input image is the file named by the system property camera.image, else a
// plain generated pattern with edges.
package strand.app.camera_mini.standin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {
    @RealObject
    private Camera camera;
    private volatile Camera.PreviewCallback previewCallback;
    private Thread feeder;
    /** The focus areas that the last autofocus started with. */
    public static volatile List<Camera.Area> focusedAreas;

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        Camera.Size size = getParameters().getPictureSize();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        inputImage(size.width, size.height).compress(Bitmap.CompressFormat.JPEG, 90, out);
        // These callbacks run synchronously inside takePicture, and the preview keeps running
        // afterwards; the platform Camera calls them later on its event thread and stops the
        // preview once the picture is taken.
        if (shutter != null) {
            shutter.onShutter();
        }
        if (raw != null) {
            raw.onPictureTaken(null, camera);
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    @Implementation
    protected void autoFocus(final Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        focusedAreas = getParameters().getFocusAreas();
        // Success is always reported, here from the main looper; the platform Camera may report
        // failure and calls back on the thread whose looper opened it.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!isReleased()) {
                callback.onAutoFocus(true, camera);
            }
        });
    }

    @Implementation
    protected synchronized void setPreviewCallback(Camera.PreviewCallback callback) {
        super.setPreviewCallback(callback);
        previewCallback = callback;
        if (callback != null && (feeder == null || !feeder.isAlive())) {
            feeder = new Thread(this::feedFrames, "camera-preview");
            feeder.setDaemon(true);
            feeder.start();
        }
    }

    private void feedFrames() {
        Camera.PreviewCallback callback;
        while ((callback = previewCallback) != null && !isReleased()) {
            if (isPreviewing()) {
                Camera.Size size = getParameters().getPreviewSize();
                callback.onPreviewFrame(toNv21(inputImage(size.width, size.height)), camera);
            }
            try {
                Thread.sleep(33);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The input image scaled to the size, or the generated pattern. */
    public static Bitmap inputImage(int width, int height) {
        String path = System.getProperty("camera.image");
        Bitmap source = path != null ? BitmapFactory.decodeFile(path) : null;
        if (source != null) {
            return Bitmap.createScaledBitmap(source, width, height, true);
        }
        Bitmap pattern = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(pattern);
        canvas.drawColor(Color.rgb(40, 120, 200));
        Paint paint = new Paint();
        int cell = Math.max(2, Math.min(width, height) / 8);
        for (int y = 0; y < height; y += cell) {
            for (int x = 0; x < width; x += cell) {
                paint.setColor(((x + y) / cell) % 2 == 0 ? Color.WHITE : Color.rgb(200, 40, 40));
                canvas.drawRect(x, y, x + cell / 2f, y + cell / 2f, paint);
            }
        }
        return pattern;
    }

    /** NV21: the Y plane, then interleaved V and U for each 2x2 block. */
    static byte[] toNv21(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] nv21 = new byte[width * height * 3 / 2];
        int uv = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = argb[y * width + x];
                int r = (pixel >> 16) & 0xFF;
                int g = (pixel >> 8) & 0xFF;
                int b = pixel & 0xFF;
                nv21[y * width + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0 && uv + 1 < nv21.length) {
                    nv21[uv++] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[uv++] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return nv21;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
