/*
 * Gson model holding one filter under the "filter" key, used as a list element.
 */
package com.mitenia.aylasdk.mqtt.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

// Model objects
public class AylaDSMqttGetFilter {
    @SerializedName("filter")
    @Expose
    public AylaDSSv2Filter filter;
}
