package com.mitenia.aylasdk;

import android.content.Context;

import com.mitenia.aylasdk.util.ServiceUrls;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * What the app gives the SDK when it initializes it.
 */
public class AylaSystemSettings {
    public enum AylaDSSv2ManagedBy {
        SDK,
        App
    }

    /**
     * Who keeps the data stream's filters: with SDK, the SDK keeps one filter of its own over the
     * managed properties.
     */
    public static class AylaDSSv2 {
        private final AylaDSSv2ManagedBy managedBy;
        private final List<String> managedProperties;

        public AylaDSSv2(AylaDSSv2ManagedBy managedBy, List<String> managedProperties) {
            this.managedBy = managedBy;
            this.managedProperties = managedProperties;
        }

        public AylaDSSv2ManagedBy getManagedBy() {
            return managedBy;
        }

        public List<String> getManagedProperties() {
            return managedProperties;
        }
    }

    public Context context;

    /**
     * Base URL of each cloud service, ending with "/", e.g. "https://host/".
     */
    public Map<ServiceUrls.CloudService, String> serviceUrls = new EnumMap<>(ServiceUrls.CloudService.class);

    public AylaDSSv2 aylaDSSv2;

    /**
     * Event types the SDK filter subscribes to, e.g. "datapoint".
     */
    public String[] dssSubscriptionTypes;
}
