/*
 * Checked exception whose message comes from an ErrorCode, optionally with extra text passed to
 * that code's getMessage.
 */
package net.nend.android.internal.error;

import net.nend.android.internal.util.ErrorCode;

public final class NendException extends Exception {

    NendException() {
        super();
    }

    private NendException(String detailMessage) {
        super(detailMessage);
    }

    public NendException(ErrorCode code) {
        this(code.getMessage());
    }

    public NendException(ErrorCode code, String additionalMessage) {
        this(code.getMessage(additionalMessage));
    }
}
