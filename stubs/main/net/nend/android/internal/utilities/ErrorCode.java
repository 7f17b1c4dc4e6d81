// Stand-in for the ad SDK's second error-code class: hands on to util.ErrorCode.
package net.nend.android.internal.utilities;

public enum ErrorCode {
    ERR_HTTP_REQUEST(net.nend.android.internal.util.ErrorCode.ERR_HTTP_REQUEST);

    final net.nend.android.internal.util.ErrorCode code;

    ErrorCode(net.nend.android.internal.util.ErrorCode code) {
        this.code = code;
    }
}
