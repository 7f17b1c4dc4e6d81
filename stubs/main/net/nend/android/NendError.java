// Stand-in for the ad SDK's NendError: the error types that the SDK parts report to their callbacks.
package net.nend.android;

public final class NendError {

    public enum ErrorType {
        AD_SIZE_TOO_LARGE,
        INVALID_RESPONSE_TYPE,
        FAILED_AD_REQUEST
    }
}
