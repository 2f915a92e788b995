package com.mitenia.aylasdk.error;

/**
 * A request refused by the SDK's own rules.
 */
public class InternalError extends AylaError {
    public InternalError(String detailMessage) {
        super(ErrorType.Internal, detailMessage);
    }
}
