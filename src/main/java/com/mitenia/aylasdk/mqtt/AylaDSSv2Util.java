/*
 * Turns one logical filter into as many create-filter requests as the server quotas require. Each
 * condition's target list and property list are cut into quota-sized chunks, and every pairing of
 * target chunk with property chunk becomes its own condition. The resulting conditions are then
 * grouped, maxFilterConditions at a time, into filters that share the given name and description.
 * For example, 5 DSNs with maxDsns 2, and 3 properties with maxProperties 2, give 3×2 = 6
 * conditions; with maxFilterConditions 4, that yields two filters, holding 4 and 2 conditions.
 */
package com.mitenia.aylasdk.mqtt;

import com.mitenia.aylasdk.mqtt.data.AylaDSMqttCreateFilter;
import com.mitenia.aylasdk.mqtt.data.AylaDSSv2Filter;
import com.mitenia.aylasdk.mqtt.data.AylaDSSv2Limitation;
import com.mitenia.aylasdk.mqtt.data.FilterCondition;
import com.mitenia.aylasdk.mqtt.data.IFilterCondition;

import java.util.ArrayList;
import java.util.List;

public class AylaDSSv2Util {

    /**
     * Expands each input condition into the cross product of its data chunks and property chunks,
     * keeping its eventTypes. A condition that is none of the three handled subtypes adds nothing
     * to the output.
     */
    private ArrayList<FilterCondition> splitFilterCondition(List<IFilterCondition> filterConditions, AylaDSSv2Limitation aylaDSSv2Limitation){
        ArrayList<FilterCondition> splitConditions = new ArrayList<>();

        for (IFilterCondition iFilterCondition: filterConditions) {

            ArrayList<List<String>> propertyChunks = splitArray(iFilterCondition.properties,aylaDSSv2Limitation.maxPropertiesInFilterConditions);

            if(iFilterCondition instanceof IFilterCondition.AylaDsnFilterCondition){


                ArrayList<List<String>> dsnChunks = splitArray(iFilterCondition.filterConditionData, aylaDSSv2Limitation.maxDsnsInFilterConditions);

                for (List<String> dsn: dsnChunks) {
                    for (List<String> properties: propertyChunks) {
                        FilterCondition filterCondition = new FilterCondition().dsnFilterCondition(dsn,properties,iFilterCondition.eventTypes);
                        splitConditions.add(filterCondition);
                    }
                }

            } else if(iFilterCondition instanceof IFilterCondition.AylaOemModelFilterCondition){

                ArrayList<List<String>> oemModelChunks = splitArray(iFilterCondition.filterConditionData, aylaDSSv2Limitation.maxOemModelsIinFilterConditions);

                for (List<String> oemModel: oemModelChunks) {
                    for (List<String> properties: propertyChunks) {
                        FilterCondition filterCondition = new FilterCondition().oemModelFilterCondition(oemModel,properties,iFilterCondition.eventTypes);
                        splitConditions.add(filterCondition);
                    }
                }

            }else if(iFilterCondition instanceof IFilterCondition.AylaModelFilterCondition){

                ArrayList<List<String>> modelChunks = splitArray(iFilterCondition.filterConditionData, aylaDSSv2Limitation.maxDeviceModelsInFilterConditions);

                for (List<String> model: modelChunks) {
                    for (List<String> properties: propertyChunks) {
                        FilterCondition filterCondition = new FilterCondition().modelFilterCondition(model,properties,iFilterCondition.eventTypes);
                        splitConditions.add(filterCondition);
                    }
                }
            }

        }

        return splitConditions;
    }

    /**
     * Returns consecutive subList views of data, which stay backed by the input list. splitSize
     * must be positive; with 0, the index never advances on a non-empty list.
     */
    private ArrayList<List<String>> splitArray(List<String> data, final int splitSize){

        ArrayList<List<String>> list = new ArrayList<>();

        // list is empty
        if(data.isEmpty()){
            // An empty list gives one empty chunk rather than none, so a condition with no
            // properties still yields a condition instead of vanishing from the cross product.
            list.add(data);
            return list;
        }

        for (int i = 0; i < data.size(); i = i + splitSize) {
            // Only the last chunk can be short. For example, 5 items split by 2 gives chunks of 2,
            // 2 and 1.
            int size = Math.min(data.size() - i, splitSize);
            list.add(data.subList(i, i + size));
        }
        return list;
    }

    /**
     * Returns an empty list when the split yields no conditions. maxFilterConditions must be
     * positive for the loop to advance.
     */
    public List<AylaDSMqttCreateFilter> createFilterReq(String name,
                                                        String description,
                                                        List<IFilterCondition> filterConditions,
                                                        AylaDSSv2Limitation aylaDSSv2Limitation){

        ArrayList<AylaDSMqttCreateFilter> createFilterRequests = new ArrayList<>();



        ArrayList<FilterCondition> filterConditionProcessed = splitFilterCondition(filterConditions,aylaDSSv2Limitation);

        int size = aylaDSSv2Limitation.maxFilterConditions;

        for(int i = 0; i < filterConditionProcessed.size(); i = i + size) {

            int chunkSize = Math.min(filterConditionProcessed.size() - i, size);

            // The chunk is a view over filterConditionProcessed, so each filter shares that
            // backing list rather than holding its own copy.
            List<FilterCondition> conditions = filterConditionProcessed.subList(i, i + chunkSize);
            // create a filter from this chunk and add it to the result

            AylaDSSv2Filter aylaDSSv2Filter = new AylaDSSv2Filter(name,description,conditions);

            createFilterRequests.add( new AylaDSMqttCreateFilter(aylaDSSv2Filter));

        }
        return createFilterRequests;
    }
}
