/*
 * Gson model of MQTT login data nested under a "credentials" key. It holds the client id,
 * username, password and a filter-availability flag.
 */
package com.mitenia.aylasdk.mqtt.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AylaDSMqttCredentials {
    @Expose
    public AylaDSMqttCredentialsData credentials;

    public AylaDSMqttCredentials(AylaDSMqttCredentialsData credentials) {
        this.credentials = credentials;
    }

    public static class AylaDSMqttCredentialsData {
        @SerializedName("client_id")
        @Expose
        public String clientId;

        @SerializedName("username")
        @Expose
        public String username;

        @SerializedName("password")
        @Expose
        public String password;

        @SerializedName("is_filter_available")
        @Expose
        public boolean isFilterAvailable;
    }
}
