package com.mitenia.aylasdk.mqtt;

import com.android.volley.Response;
import com.mitenia.aylasdk.AylaAPIRequest;
import com.mitenia.aylasdk.AylaSessionManager;
import com.mitenia.aylasdk.error.ErrorListener;
import com.mitenia.aylasdk.error.InternalError;
import com.mitenia.aylasdk.mqtt.data.AylaDSMqttCreateFilter;
import com.mitenia.aylasdk.mqtt.data.AylaDSMqttGetFilter;
import com.mitenia.aylasdk.mqtt.data.AylaDSMqttGetFilterRes;
import com.mitenia.aylasdk.mqtt.data.AylaDSSv2Filter;
import com.mitenia.aylasdk.mqtt.data.AylaDSSv2Limitation;
import com.mitenia.aylasdk.mqtt.data.AylaDeleteMultipleFiltersRes;
import com.mitenia.aylasdk.mqtt.data.IFilterCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Adds SDK-level rules on top of the raw service: filters are split to fit server quotas, and
 * filters whose name contains "com.mitenia.aylasdk" are hidden from listing and refused for
 * deletion.
 */
public class AylaDSSv2ServiceManager extends AylaDSSv2Service{
    AylaSessionManager aylaSessionManager;
    String mTAG;
    public AylaDSSv2ServiceManager(AylaSessionManager aylaSessionManager) {
        super(aylaSessionManager);
        mTAG = this.getClass().getSimpleName();
    }

    public void createFilter(String name,
                     String description,
                     List<IFilterCondition> filterConditions,
                     Response.Listener<List<AylaDSSv2Filter>> successListener,
                     ErrorListener errorListener){

        // Quotas are fetched first because they decide how the conditions are chunked. A quota
        // error goes straight to errorListener and no filter is created.
        Response.Listener<AylaDSSv2Limitation> limitationResponseListener = limitation -> {
            List<AylaDSMqttCreateFilter> filterReq = new AylaDSSv2Util().createFilterReq(name,description,filterConditions,limitation);

            // Starts the sequential create chain at index 0 with an empty result list that
            // accumulates the created filters.
            createFilters(filterReq,0,new ArrayList<>(),successListener,errorListener);
        };
        getLimitationsForCreateFilter(limitationResponseListener,errorListener);

    }


    /**
     * Creates filterReq[count], then recurses to count + 1 only from its success callback, so the
     * requests run one at a time in order. The first failure calls errorListener and stops the
     * chain. Filters already created are left in place.
     */
    private void createFilters(List<AylaDSMqttCreateFilter> filterReq, final int count,
                              ArrayList<AylaDSSv2Filter> filterResp,
                              Response.Listener<List<AylaDSSv2Filter>> successListener,
                              ErrorListener errorListener){
        createFilter(filterReq.get(count), aylaDSMqttCreateFilter -> {
            filterResp.add(aylaDSMqttCreateFilter.filter);
            // The last index delivers the full list, in request order, to the caller. Example: 3
            // requests finish on the callback where count is 2.
            if(count + 1 == filterReq.size()){
                successListener.onResponse(filterResp);
            } else {
                createFilters(filterReq,count + 1 ,filterResp,response -> successListener.onResponse(filterResp),errorListener);
            }
        },errorListener);
    }

    /**
     * Does not return the filter created internally by the SDK
     * */
    @Override
    public AylaAPIRequest getFilters(Response.Listener<AylaDSMqttGetFilterRes> successListener, ErrorListener errorListener) {
        // The response object is changed in place before it reaches the caller.
        return super.getFilters(filters -> {
            for (AylaDSMqttGetFilter aylaDSMqttGetFilter: new ArrayList<>(filters.filters)) {
                if(aylaDSMqttGetFilter.filter.name.contains("com.mitenia.aylasdk")){
                    // Every matching filter is removed. The loop runs over a copy, so removing
                    // from the list does not disturb it.
                    filters.filters.remove(aylaDSMqttGetFilter);
                }
            }
            successListener.onResponse(filters);
        }, errorListener);
    }

    @Override
    public AylaAPIRequest deleteFilter(AylaDSSv2Filter filter, Response.Listener<AylaAPIRequest.EmptyResponse> successListener, ErrorListener errorListener) {
       // The name marker is the only thing that identifies a filter as the SDK's own.
       if(filter.name.contains("com.mitenia.aylasdk")){
           errorListener.onErrorResponse(new InternalError("cannot delete SDK filter"));
           return null;
       }else {
           return super.deleteFilter(filter, successListener, errorListener);
       }
    }

    @Override
    public AylaAPIRequest deleteFilters(List<AylaDSSv2Filter> filters, Response.Listener<AylaDeleteMultipleFiltersRes> successListener, ErrorListener errorListener) {
        if(filters.isEmpty()){
            errorListener.onErrorResponse(new InternalError("filters is empty"));
            return null;
        }

        // appFilters holds the filters that are not the SDK's; only those are deleted. The call
        // is refused when every given filter is an SDK one.
        List<AylaDSSv2Filter> appFilters = filters.stream().filter(filter -> !filter.name.contains("com.mitenia.aylasdk")).collect(Collectors.toList());

        if(appFilters.isEmpty()){
            errorListener.onErrorResponse(new InternalError("cannot delete SDK filter"));
            return null;
        }else{
            // Only the checked list is passed on, so an SDK filter in a mixed list stays.
            return super.deleteFilters(appFilters, successListener, errorListener);
        }
    }
}
