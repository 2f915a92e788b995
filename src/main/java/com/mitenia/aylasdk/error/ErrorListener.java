/*
 * Receives the AylaError in which a request or operation ended.
 */
package com.mitenia.aylasdk.error;

public interface ErrorListener {
    void onErrorResponse(AylaError error);
}
