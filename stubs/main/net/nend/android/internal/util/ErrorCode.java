// Stand-in for the ad SDK's error codes: the messages that its parts log and throw.
package net.nend.android.internal.util;

public enum ErrorCode {
    ERR_INVALID_SPOT_ID("Spot id is invalid."),
    ERR_INVALID_API_KEY("Api key is invalid."),
    ERR_HTTP_REQUEST("Failed to http request."),
    ERR_FAILED_TO_PARSE("Failed to parse.");

    private final String message;

    ErrorCode(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public String getMessage(String additionalMessage) {
        return message + " " + additionalMessage;
    }
}
