package com.mitenia.aylasdk.util;

/**
 * Names the cloud services whose base URLs the system settings give.
 */
public class ServiceUrls {
    public enum CloudService {
        mdssv2,
        mqttHost
    }
}
