/*
 * Gson model of one filter condition: a device selector list (dsn, model or oem_model), property
 * names and event types. The three builder-style methods each fill one selector and the two shared
 * lists, then return this for chaining. Calling two of them on one object keeps both selectors,
 * and the later call replaces propertyNames and eventType.
 */
package com.mitenia.aylasdk.mqtt.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FilterCondition {
    @SerializedName("dsn")
    @Expose
    public List<String> dsn;

    @SerializedName("property_names")
    @Expose
    public List<String> propertyNames;

    @SerializedName("event_type")
    @Expose
    public List<String> eventType;

    @SerializedName("model")
    @Expose
    public List<String> model;

    @SerializedName("oem_model")
    @Expose
    public List<String> oemModel;

    /**
     * Set only by Gson when parsing; no method here assigns it.
     */
    @SerializedName("uuid")
    @Expose
    public String uuid;

    /**
     * Example: new FilterCondition().dsnFilterCondition(dsns, props, events) yields a condition
     * with model and oemModel still null.
     */
    public FilterCondition dsnFilterCondition(List<String> dsn, List<String> propertyNames, List<String> eventType) {
        this.dsn = dsn;
        this.propertyNames = propertyNames;
        this.eventType = eventType;
        return this;
    }

    public FilterCondition oemModelFilterCondition(List<String> oemModel, List<String> propertyNames, List<String> eventType) {
        this.oemModel = oemModel;
        this.propertyNames = propertyNames;
        this.eventType = eventType;
        return this;
    }

    public FilterCondition modelFilterCondition(List<String> model, List<String> propertyNames, List<String> eventType) {
        this.model = model;
        this.propertyNames = propertyNames;
        this.eventType = eventType;
        return this;
    }
}
