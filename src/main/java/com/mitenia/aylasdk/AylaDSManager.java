/*
 * Holds what the data stream managers share: connection state, retry flags, listeners and three
 * handler threads. Subclasses supply the connect, subscribe and resume steps. The device manager
 * and connectivity call in: networkAvailable asks for a reconnect unless paused or connected.
 * onPause closes the socket, sets the paused flag and reports the disconnect. Arriving messages
 * end in updateDevices, which sets values on devices with a matching DSN. Cloud requests go out on
 * one Volley queue made from the SDK context, so MiteNia must be initialized before a manager is
 * built.
 */
package com.mitenia.aylasdk;

import android.os.Handler;
import android.os.HandlerThread;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.mitenia.aylasdk.error.AylaError;

import io.crossbar.autobahn.websocket.interfaces.IWebSocket;
import io.crossbar.autobahn.websocket.interfaces.IWebSocketConnectionHandler;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Base of the data stream managers: it keeps the stream's state, handles the stream connection's
 * callbacks, listens to the device manager and to connectivity, sends the stream service's
 * requests, and sets each arriving value on its device.
 */
public abstract class AylaDSManager implements IWebSocketConnectionHandler,
        AylaDeviceManager.DeviceManagerListener, AylaConnectivity.AylaConnectivityListener {
    private static final String LOG_TAG = "AylaDSManager";
    /**
     * Returned by getRetryInterval, so subclasses wait 1000 ms between retries unless they
     * override it.
     */
    private static final long RETRY_INTERVAL_MS = 1000;

    public enum DSManagerState {
        Disconnected,
        Initialized,
        Connecting,
        Connected
    }

    public interface DSManagerListener {
        void dsManagerConnectionChanged(boolean isConnected);

        void error(AylaError error);
    }

    private final AylaSessionManager _sessionManager;
    private final RequestQueue _requestQueue;
    private final Set<DSManagerListener> _listeners = new CopyOnWriteArraySet<>();

    /**
     * Each handler has its own started HandlerThread, so retry waits, connecting and message
     * handling run off the main thread and do not block one another.
     */
    protected final Handler _retryHandler = newHandler("DSRetry");
    protected final Handler _connectHandler = newHandler("DSConnect");
    protected final Handler _messageHandler = newHandler("DSMessage");

    /**
     * Volatile, since the handler threads and the callers' threads read and write these fields.
     */
    protected volatile DSManagerState _state = DSManagerState.Disconnected;
    protected volatile IWebSocket _aylaWebSocketConn;
    protected volatile boolean _pausedState;
    /**
     * Used as on/off flags: the enable methods set 1 and the disable methods set 0.
     */
    protected volatile int _connectRetryCount = 1;
    protected volatile int _subscriptionRetryCount = 1;

    public AylaDSManager(AylaSessionManager sessionManager) {
        _sessionManager = sessionManager;
        _requestQueue = Volley.newRequestQueue(MiteNia.sharedInstance().getContext());
        // Registering here is what makes a later setDevices call reach this manager's
        // deviceListChanged.
        sessionManager.getDeviceManager().addListener(this);
    }

    private static Handler newHandler(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return new Handler(thread.getLooper());
    }

    protected abstract void retrySocketConnection();

    protected abstract void retryCreateSubscription();

    public abstract void onResume();

    /**
     * Closes the stream; nothing reconnects it until onResume.
     */
    public void onPause() {
        // Set before closing, so a networkAvailable call that arrives meanwhile does not start a
        // reconnect.
        _pausedState = true;
        if (_aylaWebSocketConn != null) {
            _aylaWebSocketConn.sendClose();
        }
        // Listeners are told false even when no socket was open.
        _state = DSManagerState.Disconnected;
        notifyDsChange(false);
    }

    @Override
    public void networkAvailable() {
        if (!isConnected() && !_pausedState) {
            retrySocketConnection();
        }
    }

    public void addListener(DSManagerListener listener) {
        _listeners.add(listener);
    }

    public boolean isConnected() {
        // Read once into a local, since the field can be replaced between the null check and
        // isConnected().
        IWebSocket connection = _aylaWebSocketConn;
        return connection != null && connection.isConnected();
    }

    public boolean isConnecting() {
        return _state == DSManagerState.Connecting;
    }

    protected void enableRetryConnect() {
        _connectRetryCount = 1;
    }

    protected void disableRetryConnect() {
        _connectRetryCount = 0;
    }

    protected void enableRetrySubscription() {
        _subscriptionRetryCount = 1;
    }

    protected void disableRetrySubscription() {
        _subscriptionRetryCount = 0;
    }

    protected long getRetryInterval() {
        return RETRY_INTERVAL_MS;
    }

    protected void notifyDsChange(boolean isConnected) {
        for (DSManagerListener listener : _listeners) {
            listener.dsManagerConnectionChanged(isConnected);
        }
    }

    protected void notifyError(AylaError error) {
        for (DSManagerListener listener : _listeners) {
            listener.error(error);
        }
    }

    /**
     * The stream is now where the devices' values come from.
     */
    protected void dataSourceChanged() {
        AylaLog.d(LOG_TAG, "values of " + getDeviceManager().getDevices().size() + " devices now come from the stream");
    }

    /**
     * Sets the message's value on the device with its DSN.
     */
    protected void updateDevices(AylaDataStream dataStream) {
        // A message whose DSN matches no device changes nothing, a null DSN matches none, and
        // every device that carries the DSN gets the value.
        for (AylaDevice device : getDeviceManager().getDevices()) {
            if (device.getDsn().equals(dataStream.dsn)) {
                device.setPropertyValue(dataStream.propertyName, dataStream.value);
            }
        }
    }

    /**
     * Volley sends the request on its own threads and delivers the answer to the request's
     * listeners on the main looper.
     */
    public void sendDSSServiceRequest(AylaAPIRequest<?> request) {
        _requestQueue.add(request);
    }

    protected AylaSessionManager getSessionManager() {
        return _sessionManager;
    }

    protected AylaDeviceManager getDeviceManager() {
        return _sessionManager.getDeviceManager();
    }

    protected AylaConnectivity getConnectivity() {
        return MiteNia.sharedInstance().getConnectivity();
    }
}
