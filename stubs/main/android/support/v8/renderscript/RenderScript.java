// Stand-in for the RenderScript support library's context (android.support.v8.renderscript under
// the names the app uses): ids for elements and scripts, the cached 4-channel (s) and 1-channel (n)
// elements.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    public c s;
    public c n;
    private long nextId = 1;

    /**
     * Throws g when there is no context to run in, or on a device without RenderScript (the
     * system property renderscript.unavailable set to true).
     */
    public static RenderScript a(Context context) {
        if (context == null || Boolean.getBoolean("renderscript.unavailable")) {
            throw new g("RenderScript needs a context.");
        }
        return new RenderScript();
    }

    /** Whether the incremental support library is in use: never here. */
    public static boolean a() {
        return false;
    }

    /** Creates an element and returns its id. */
    public long a(int dataType, int dataKind, boolean normalized, int vectorSize) {
        return nextId++;
    }

    /** Creates the blur intrinsic for an element and returns its id. */
    public long b(long elementId, boolean incremental) {
        return nextId++;
    }

    public void a(long scriptId, boolean incremental) {
    }

    public void a(long scriptId, long allocationId, boolean incremental) {
    }

    /** Ends the context with its objects; nothing native is held here. */
    public void destroy() {
    }
}
