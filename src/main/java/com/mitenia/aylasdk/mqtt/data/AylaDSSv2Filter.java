/*
 * Gson model of one event filter. The constructor sets name, description and conditions; the other
 * fields stay null or false until Gson or a caller sets them. clientType is the one field with a
 * default.
 */
package com.mitenia.aylasdk.mqtt.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AylaDSSv2Filter {
    public AylaDSSv2Filter(String name, String description, List<FilterCondition> filterConditions) {
        this.name = name;
        this.description = description;
        this.filterConditions = filterConditions;
    }

    @SerializedName("name")
    @Expose
    public String name;

    @SerializedName("description")
    @Expose
    public String description;

    @SerializedName("filter_conditions")
    @Expose
    public List<FilterCondition> filterConditions;

    @SerializedName("topic")
    @Expose
    public String topic;

    @SerializedName("oem_id")
    @Expose
    public String oemId;

    /**
     * Gson creates this class without running its constructor or field initializers, because it
     * has no no-arg constructor. When parsed JSON lacks client_type, this stays null rather than
     * "mobile".
     */
    @SerializedName("client_type")
    @Expose
    public String clientType = "mobile";

    @SerializedName("filter_uuid")
    @Expose
    public String filterUuid;

    @SerializedName("user_uuid")
    @Expose
    public String userUuid;

    @SerializedName("is_active")
    @Expose
    public boolean isActive;

    @SerializedName("created_at")
    @Expose
    public String createdAt;

    @SerializedName("updated_at")
    @Expose
    public String updatedAt;

    public void setClientType(String type) {
        this.clientType = type;
    }

    public String getFilterUuid() {
        return this.filterUuid;
    }
}
