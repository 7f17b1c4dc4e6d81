// Stand-in for the RenderScript support library's Allocation: a bitmap's pixels.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class a {
    public final Type a_5;
    final int[] pixels;
    private final long id;

    /** The allocation's dimensions: a = width, b = height. */
    public static final class Type {
        public final int a;
        public final int b;

        Type(int width, int height) {
            this.a = width;
            this.b = height;
        }
    }

    private a(RenderScript rs, int width, int height) {
        this.a_5 = new Type(width, height);
        this.pixels = new int[width * height];
        this.id = rs.a(0, 0, false, 4);
    }

    public static a a(RenderScript rs, Bitmap bitmap) {
        a allocation = new a(rs, bitmap.getWidth(), bitmap.getHeight());
        bitmap.getPixels(allocation.pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return allocation;
    }

    public long a(RenderScript rs) {
        return id;
    }

    /** Copies the pixels into the bitmap. */
    public void a(Bitmap bitmap) {
        // Nothing here checks that the bitmap matches the allocation's size; the library's
        // allocation throws on a mismatch.
        bitmap.setPixels(pixels, 0, a_5.a, 0, 0, a_5.a, a_5.b);
    }
}
