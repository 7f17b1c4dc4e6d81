// Stand-in for the RenderScript support library's Element: a data type, a kind and a vector size.
package android.support.v8.renderscript;

public class c {
    private final long id;
    private final b dataType;
    private final int vectorSize;

    public enum b {
        FLOAT_32(2), FLOAT_64(3), SIGNED_8(4), SIGNED_16(5), SIGNED_32(6), SIGNED_64(7),
        UNSIGNED_8(8), UNSIGNED_16(9), UNSIGNED_32(10), UNSIGNED_64(11), BOOLEAN(12);

        public final int x;

        b(int x) {
            this.x = x;
        }
    }

    public enum a {
        USER(0);

        public final int i;

        a(int i) {
            this.i = i;
        }
    }

    public c(long id, RenderScript rs, b dataType, a dataKind, boolean normalized, int vectorSize) {
        this.id = id;
        this.dataType = dataType;
        this.vectorSize = vectorSize;
    }

    /** The 4-channel unsigned 8-bit element (one ARGB pixel). */
    public static c b(RenderScript rs) {
        // Each call makes a new element with a fresh id, unlike the library, which keeps one such
        // element per context.
        return new c(rs.a(b.UNSIGNED_8.x, a.USER.i, true, 4), rs, b.UNSIGNED_8, a.USER, true, 4);
    }

    /** Compatible: same data type and vector size. */
    public boolean a(c other) {
        return other != null && other.dataType == dataType && other.vectorSize == vectorSize;
    }

    public long a(RenderScript rs) {
        return id;
    }
}
