package com.mitenia.aylasdk.error;

/**
 * A request refused before it was sent, because an argument broke its rules.
 */
public class PreconditionError extends AylaError {
    public PreconditionError(String detailMessage) {
        super(ErrorType.Precondition, detailMessage);
    }
}
