/*
 * Keeps the session's device list and a Ready or Paused state. setDevices swaps in a copy of the
 * new list and then tells every listener, which is how the data stream manager learns it should
 * connect. The pause and resume methods only switch the state.
 */
package com.mitenia.aylasdk;

import com.mitenia.aylasdk.change.ListChange;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the session's devices, which the app hands it, and tells its listeners when they change.
 */
public class AylaDeviceManager {
    public enum DeviceManagerState {
        Ready,
        Paused
    }

    public interface DeviceManagerListener {
        void deviceListChanged(ListChange change);
    }

    private final List<DeviceManagerListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile and replaced whole on each setDevices, so readers see either the old list or the
     * new one.
     */
    private volatile List<AylaDevice> devices = new ArrayList<>();
    private volatile DeviceManagerState state = DeviceManagerState.Ready;

    public void addListener(DeviceManagerListener listener) {
        listeners.add(listener);
    }

    public void setDevices(List<AylaDevice> newDevices) {
        // The ListChange carries no detail; listeners are told even when the new list equals the
        // old.
        ListChange change = new ListChange();
        // Copied, so later changes to the caller's list do not reach the manager.
        devices = new ArrayList<>(newDevices);
        for (DeviceManagerListener listener : listeners) {
            listener.deviceListChanged(change);
        }
    }

    /**
     * Returns the held list itself, not a copy.
     */
    public List<AylaDevice> getDevices() {
        return devices;
    }

    public DeviceManagerState getState() {
        return state;
    }

    /**
     * Changes only the state; no listener is told.
     */
    public void onPause() {
        state = DeviceManagerState.Paused;
    }

    public void onResume() {
        state = DeviceManagerState.Ready;
    }
}
