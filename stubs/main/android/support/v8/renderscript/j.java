// Stand-in for the RenderScript support library's blur intrinsic: a Gaussian blur of radius 5 of
// the input allocation, edges clamped.
package android.support.v8.renderscript;

public class j {
    /**
     * The radius stays fixed at 5 here; the library's intrinsic takes a settable radius up to 25,
     * with 5 as its default.
     */
    private static final int RADIUS = 5;
    public final RenderScript s;
    private final long id;
    public boolean a;
    public a b;

    public j(long id, RenderScript rs) {
        this.id = id;
        this.s = rs;
    }

    public long a(RenderScript rs) {
        return id;
    }

    public long a(a allocation) {
        return allocation.a(s);
    }

    /** Blurs the input into out; both may be the same allocation. */
    public void b(a out) {
        int width = b.a_5.a;
        int height = b.a_5.b;
        float sigma = 0.4f * RADIUS + 0.6f;
        float[] weights = new float[2 * RADIUS + 1];
        float sum = 0;
        for (int k = -RADIUS; k <= RADIUS; k++) {
            weights[k + RADIUS] = (float) Math.exp(-(k * k) / (2 * sigma * sigma));
            sum += weights[k + RADIUS];
        }
        for (int k = 0; k < weights.length; k++) {
            weights[k] /= sum;
        }
        int[] row = pass(b.pixels, width, height, weights, 1, width);
        int[] column = pass(row, width, height, weights, width, height);
        System.arraycopy(column, 0, out.pixels, 0, column.length);
    }

    /** One direction of the blur: step 1 along rows, step width along columns. */
    private static int[] pass(int[] src, int width, int height, float[] weights, int step, int length) {
        int[] dst = new int[src.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int position = step == 1 ? x : y;
                float[] channels = new float[4];
                for (int k = -RADIUS; k <= RADIUS; k++) {
                    int offset = Math.min(Math.max(position + k, 0), length - 1) - position;
                    int pixel = src[y * width + x + offset * step];
                    float w = weights[k + RADIUS];
                    for (int ch = 0; ch < 4; ch++) {
                        channels[ch] += w * ((pixel >>> (ch * 8)) & 0xFF);
                    }
                }
                int result = 0;
                for (int ch = 0; ch < 4; ch++) {
                    result |= Math.min(255, Math.round(channels[ch])) << (ch * 8);
                }
                dst[y * width + x] = result;
            }
        }
        return dst;
    }
}
