/*
 * Sends one cloud request through Volley with a bearer token taken from the session on each send.
 * parseNetworkResponse turns the body into the requested class, making a fresh instance when the
 * body is blank. deliverResponse passes that result to the success listener. deliverError turns
 * each Volley failure into an AylaError for the error listener, a ServerError when there was an
 * HTTP answer and a NetworkError otherwise.
 */
package com.mitenia.aylasdk;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mitenia.aylasdk.error.AylaError;
import com.mitenia.aylasdk.error.ErrorListener;
import com.google.gson.JsonSyntaxException;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A cloud request sent with the session's access token. The JSON answer is parsed into the given
 * class; an empty answer gives a new instance of it, as for EmptyResponse. An HTTP error reaches
 * the error listener as an AylaError whose message holds the status and the body.
 */
public class AylaAPIRequest<T> extends Request<T> {
    private static final String LOG_TAG = "AylaAPIRequest";

    private final Map<String, String> headers;
    private final Class<T> clazz;
    private final AylaSessionManager sessionManager;
    private final Response.Listener<T> successListener;
    private final ErrorListener errorListener;
    /**
     * Set by logResponse() before the request is queued; when true, each answer's URL, status and
     * body go to the debug log.
     */
    private boolean logResponse;

    public AylaAPIRequest(int method, String url, Map<String, String> headers, Class<T> clazz,
                          AylaSessionManager sessionManager, Response.Listener<T> successListener,
                          ErrorListener errorListener) {
        // No Volley error listener is passed because deliverError is overridden and reports
        // through errorListener.
        super(method, url, null);
        this.headers = headers;
        this.clazz = clazz;
        this.sessionManager = sessionManager;
        this.successListener = successListener;
        this.errorListener = errorListener;
    }

    /**
     * Answers without a body, such as a delete's.
     */
    public static class EmptyResponse {
    }

    public void logResponse() {
        logResponse = true;
    }

    @Override
    public Map<String, String> getHeaders() {
        // A fresh map, so the caller's headers map is never changed; the Authorization entry is
        // put last, so it replaces any Authorization header the caller gave.
        Map<String, String> allHeaders = new HashMap<>();
        if (headers != null) {
            allHeaders.putAll(headers);
        }
        allHeaders.put("Authorization", "Bearer " + sessionManager.getAccessToken());
        return allHeaders;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        String body = new String(response.data, StandardCharsets.UTF_8);
        if (logResponse) {
            AylaLog.d(LOG_TAG, getUrl() + " answered " + response.statusCode + " " + body);
        }
        try {
            // A blank body needs a no-argument constructor the reflection can reach; if it is
            // missing or inaccessible, the ReflectiveOperationException becomes a ParseError, as
            // does malformed JSON.
            T result = body.isBlank() ? clazz.getDeclaredConstructor().newInstance()
                    : MiteNia.sharedInstance().getGson().fromJson(body, clazz);
            // A null cache entry keeps Volley from caching the answer.
            return Response.success(result, null);
        } catch (ReflectiveOperationException | JsonSyntaxException e) {
            // A ParseError built from a cause carries no networkResponse, so deliverError reports
            // it as a NetworkError and not as a ServerError.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        successListener.onResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        if (response == null) {
            // No HTTP answer at all, such as a refused connection or a parse failure from above;
            // the message is the Volley error's toString.
            errorListener.onErrorResponse(new AylaError(AylaError.ErrorType.NetworkError, error.toString()));
        } else {
            // For example, a 404 with body {"error":"gone"} gives the message HTTP 404
            // {"error":"gone"}.
            errorListener.onErrorResponse(new AylaError(AylaError.ErrorType.ServerError, "HTTP "
                    + response.statusCode + " " + new String(response.data, StandardCharsets.UTF_8)));
        }
    }
}
