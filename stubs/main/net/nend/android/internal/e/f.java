// Stand-in for the ad SDK's error codes in package e: hands on to util.ErrorCode.
package net.nend.android.internal.e;

import net.nend.android.internal.util.ErrorCode;

public enum f {
    ERR_FAILED_TO_PARSE(ErrorCode.ERR_FAILED_TO_PARSE),
    ERR_HTTP_REQUEST(ErrorCode.ERR_HTTP_REQUEST);

    final ErrorCode code;

    f(ErrorCode code) {
        this.code = code;
    }
}
