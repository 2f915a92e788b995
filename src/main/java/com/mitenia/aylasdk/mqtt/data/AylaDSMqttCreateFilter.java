/*
 * Wraps one AylaDSSv2Filter under a JSON "filter" key, so Gson writes it as a nested object.
 */
package com.mitenia.aylasdk.mqtt.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AylaDSMqttCreateFilter {
    //  create message format
    @SerializedName("filter")
    @Expose
    public AylaDSSv2Filter filter;

    public AylaDSMqttCreateFilter(AylaDSSv2Filter filter) {
        this.filter = filter;
    }
}
