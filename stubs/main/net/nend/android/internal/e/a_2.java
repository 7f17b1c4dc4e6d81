// Stand-in for the ad SDK's request interfaces in package e: a result callback (a) and a loadable
// request (b).
package net.nend.android.internal.e;

public final class a_2 {

    public interface a {
        void a(Object result, Exception exception);
    }

    public interface b {
        String getRequestUrl();

        Object a(byte[] data);
    }
}
