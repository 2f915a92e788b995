package com.mitenia.aylasdk.change;

import java.util.HashSet;
import java.util.Set;

/**
 * A change of the device list: the DSNs added and removed.
 */
public class ListChange {
    public final Set<String> addedItems;
    public final Set<String> removedIdentifiers;

    public ListChange(Set<String> oldIdentifiers, Set<String> newIdentifiers) {
        addedItems = new HashSet<>(newIdentifiers);
        addedItems.removeAll(oldIdentifiers);
        removedIdentifiers = new HashSet<>(oldIdentifiers);
        removedIdentifiers.removeAll(newIdentifiers);
    }
}
