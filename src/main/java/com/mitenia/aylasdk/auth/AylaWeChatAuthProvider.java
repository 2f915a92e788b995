package com.mitenia.aylasdk.auth;

import com.android.volley.Response;
import com.mitenia.aylasdk.error.AylaError;
import com.mitenia.aylasdk.error.ErrorListener;

/**
 * A WeChat sign-in waiting for the WeChat app's answer, which WXEntryActivity hands on. Only the
 * latest sign-in waits, and each answer reaches it once.
 */
public class AylaWeChatAuthProvider {
    private static AylaWeChatAuthProvider waiting;

    private Response.Listener<String> successListener;
    private ErrorListener errorListener;

    /**
     * Makes this sign-in the one that waits: the auth code goes to successListener, a cancel or
     * a refusal to errorListener.
     */
    public void authenticate(Response.Listener<String> successListener, ErrorListener errorListener) {
        this.successListener = successListener;
        this.errorListener = errorListener;
        synchronized (AylaWeChatAuthProvider.class) {
            waiting = this;
        }
    }

    private static synchronized AylaWeChatAuthProvider takeWaiting() {
        AylaWeChatAuthProvider provider = waiting;
        waiting = null;
        return provider;
    }

    public static void activityDidAuthenticate(String code) {
        AylaWeChatAuthProvider provider = takeWaiting();
        if (provider != null) {
            provider.successListener.onResponse(code);
        }
    }

    public static void activityCancelAuth(String message) {
        AylaWeChatAuthProvider provider = takeWaiting();
        if (provider != null) {
            provider.errorListener.onErrorResponse(new AylaError(AylaError.ErrorType.AuthError, message));
        }
    }
}
