/*
 * Builds URLs with query strings. For example, "a?x=1" with {b: "c d"} gives "a?x=1&b=c+d".
 */
package com.mitenia.aylasdk.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class URLHelper {
    /**
     * Appends the parameters as a URL-encoded query, e.g. {name: "a b"} gives url?name=a+b.
     */
    public static String appendParameters(String url, Map<String, String> params) {
        StringBuilder builder = new StringBuilder(url);
        // A URL that already has a query gets "&" before the first new parameter; an empty map
        // returns the URL unchanged.
        String separator = url.contains("?") ? "&" : "?";
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.append(separator)
                    .append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8))
                    .append('=')
                    .append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
            // Later parameters are always joined with "&".
            separator = "&";
        }
        return builder.toString();
    }
}
