/*
 * Response model adding a "Message" string, with a capitalized JSON key, to the SDK's empty
 * response type.
 */
package com.mitenia.aylasdk.mqtt.data;

import com.mitenia.aylasdk.AylaAPIRequest;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AylaDeleteMultipleFiltersRes extends AylaAPIRequest.EmptyResponse {
    @SerializedName("Message")
    @Expose
    public String message;
}
