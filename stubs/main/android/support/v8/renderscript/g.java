// Stand-in for the RenderScript support library's RSRuntimeException that creating a context throws.
package android.support.v8.renderscript;

public class g extends e {

    public g(String message) {
        super(message);
    }
}
