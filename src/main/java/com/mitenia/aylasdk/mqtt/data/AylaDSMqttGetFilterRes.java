/*
 * Gson model of one page of filters plus its paging counters.
 */
package com.mitenia.aylasdk.mqtt.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AylaDSMqttGetFilterRes {
    @SerializedName("filters")
    @Expose
    public ArrayList<AylaDSMqttGetFilter> filters = new ArrayList<>();

    /**
     * Absent int keys leave these fields at 0.
     */
    @SerializedName("current_page_number")
    @Expose
    public int currentPageNumber;

    @SerializedName("start_count_on_page")
    @Expose
    public int startCountOnPage;

    @SerializedName("end_count_on_page")
    @Expose
    public int endCountOnPage;

    @SerializedName("next_page")
    @Expose
    public int nextPage;

    @SerializedName("previous_page")
    @Expose
    public int previousPage;

    @SerializedName("total")
    @Expose
    public int total;

}
