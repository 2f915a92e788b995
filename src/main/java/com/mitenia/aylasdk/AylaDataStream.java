package com.mitenia.aylasdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One data stream message: a new value of a device's property.
 */
public class AylaDataStream {
    @SerializedName("dsn")
    @Expose
    public String dsn;

    @SerializedName("property_name")
    @Expose
    public String propertyName;

    @SerializedName("value")
    @Expose
    public String value;
}
