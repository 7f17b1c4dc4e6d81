// Stand-in for the host's YuvImage JPEG encoder, which Robolectric lacks (its compressToJpeg
// writes nothing): turns the NV21 data of the rectangle into pixels and compresses them as a JPEG.
package strand.app.camera_mini.standin;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class YuvImageStandIn {
    @RealObject
    private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        // YUY2 data gives false here, though the platform encoder compresses it too.
        if (image.getYuvFormat() != ImageFormat.NV21) {
            return false;
        }
        byte[] nv21 = image.getYuvData();
        int width = image.getWidth();
        int height = image.getHeight();
        // The rectangle and quality are not checked here, where the platform throws
        // IllegalArgumentException for an invalid rectangle or quality.
        int[] argb = new int[rectangle.width() * rectangle.height()];
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                int luma = (nv21[y * width + x] & 0xFF) - 16;
                int uv = width * height + (y / 2) * width + (x / 2) * 2;
                int v = (nv21[uv] & 0xFF) - 128;
                int u = (nv21[uv + 1] & 0xFF) - 128;
                int r = clamp((298 * luma + 409 * v + 128) >> 8);
                int g = clamp((298 * luma - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((298 * luma + 516 * u + 128) >> 8);
                argb[(y - rectangle.top) * rectangle.width() + x - rectangle.left] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
