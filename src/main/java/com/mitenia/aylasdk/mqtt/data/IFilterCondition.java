/*
 * Abstract base holding a condition as three public lists. Its three nested subclasses differ only
 * in what kind of list their constructor stores in filterConditionData: DSNs, OEM models or
 * models. The kind is known only from the runtime class, not from any field.
 */
package com.mitenia.aylasdk.mqtt.data;

import java.util.List;

public abstract class IFilterCondition {
    /**
     * Holds DSNs, OEM models or models, depending on which subclass constructor ran.
     */
    public List<String> filterConditionData;
    public List<String> properties;
    public List<String> eventTypes;

    public static class AylaDsnFilterCondition extends  IFilterCondition {
        public AylaDsnFilterCondition(List<String> dsns, List<String> properties, List<String> eventTypes) {
            // The lists are stored by reference, so later changes to the caller's list show
            // through here.
            this.filterConditionData = dsns;
            this.properties = properties;
            this.eventTypes = eventTypes;
        }
    }

    public static class AylaOemModelFilterCondition extends IFilterCondition {
        public AylaOemModelFilterCondition(List<String> oemModels, List<String> properties, List<String> eventTypes) {
            this.filterConditionData = oemModels;
            this.properties = properties;
            this.eventTypes = eventTypes;
        }
    }

    public static class AylaModelFilterCondition extends IFilterCondition {
        public AylaModelFilterCondition(List<String> models, List<String> properties,
                                        List<String> eventTypes) {
            this.filterConditionData = models;
            this.properties = properties;
            this.eventTypes = eventTypes;
        }
    }
}
