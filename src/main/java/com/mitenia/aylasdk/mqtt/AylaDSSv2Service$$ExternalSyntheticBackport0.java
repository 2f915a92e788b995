/*
 * Declares an empty final class with no fields or methods.
 */
package com.mitenia.aylasdk.mqtt;

public final class AylaDSSv2Service$$ExternalSyntheticBackport0 {}
