package com.mitenia.aylasdk.change;

/**
 * A change of the device list, as the device manager tells its listeners of it.
 */
public class ListChange {
}
