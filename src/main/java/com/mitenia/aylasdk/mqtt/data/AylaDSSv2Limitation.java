/*
 * Gson model of per-application limits. It holds an app id and OEM id, seven integer caps and a
 * defaultSet flag. Nothing here checks a filter against these caps; they are only stored and
 * serialized.
 */
package com.mitenia.aylasdk.mqtt.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AylaDSSv2Limitation {
    @SerializedName("app_id")
    @Expose
    public String appId;

    @SerializedName("oem_id")
    @Expose
    public String oemId;

    @SerializedName("max_filters")
    @Expose
    public int maxFilters;

    @SerializedName("max_filter_conditions")
    @Expose
    public int maxFilterConditions;

    @SerializedName("max_dsns_in_filter_conditions")
    @Expose
    public int maxDsnsInFilterConditions;

    @SerializedName("max_properties_in_filter_conditions")
    @Expose
    public int maxPropertiesInFilterConditions;

    @SerializedName("max_oem_models_in_filter_conditions")
    @Expose
    public int maxOemModelsIinFilterConditions;

    @SerializedName("max_device_models_in_filter_conditions")
    @Expose
    public int maxDeviceModelsInFilterConditions;

    @SerializedName("max_mqtt_user_sessions")
    @Expose
    public int maxMqttUserSessions;

    @SerializedName("default_set")
    @Expose
    public boolean defaultSet;

    /**
     * Takes all ten values positionally, in field order. Seven of them are adjacent ints, so
     * swapping two arguments still compiles and silently stores the wrong cap.
     */
    public AylaDSSv2Limitation(String appId, String oemId, int maxFilters,
                                int maxFilterConditions, int maxDsnsInFilterConditions,
                                int maxPropertiesInFilterConditions, int maxOemModelsIinFilterConditions,
                                int maxDeviceModelsInFilterConditions, int maxMqttUserSessions,
                                boolean defaultSet) {
        this.appId = appId;
        this.oemId = oemId;
        this.maxFilters = maxFilters;
        this.maxFilterConditions = maxFilterConditions;
        this.maxDsnsInFilterConditions = maxDsnsInFilterConditions;
        this.maxPropertiesInFilterConditions = maxPropertiesInFilterConditions;
        this.maxOemModelsIinFilterConditions = maxOemModelsIinFilterConditions;
        this.maxDeviceModelsInFilterConditions = maxDeviceModelsInFilterConditions;
        this.maxMqttUserSessions = maxMqttUserSessions;
        this.defaultSet = defaultSet;
    }
}
