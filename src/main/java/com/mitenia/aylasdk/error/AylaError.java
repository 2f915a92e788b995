package com.mitenia.aylasdk.error;

/**
 * An SDK error: its type tells where it came from, its message what went wrong.
 */
public class AylaError extends Exception {
    public enum ErrorType {
        Precondition,
        Internal,
        ServerError,
        NetworkError,
        AuthError
    }

    private final ErrorType errorType;

    public AylaError(ErrorType errorType, String detailMessage) {
        super(detailMessage);
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
