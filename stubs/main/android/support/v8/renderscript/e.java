// Stand-in for the RenderScript support library's RSIllegalArgumentException.
package android.support.v8.renderscript;

public class e extends RuntimeException {

    public e(String message) {
        super(message);
    }
}
