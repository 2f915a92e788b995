/*
 * Keeps an MQTT datastream connection open for the device list and turns incoming messages into
 * device updates. onResume takes credentials from the session cache, or else from
 * AylaDSSv2ManageFilter through manageDSSv2SdkFilter, and stores them in _aylaSubscription.
 * connectToSocket then opens the connection on the connect handler. connectToSocket, onOpen and
 * onClose move _state between Connecting, Connected and Disconnected and notify listeners, and an
 * authorization failure clears the cached key and starts a delayed subscription retry. Both retry
 * kinds share one handler, so scheduling either cancels any other pending retry.
 */
package com.mitenia.aylasdk.mqtt;

import com.android.volley.Response;
import com.mitenia.aylasdk.AylaDSManager;
import com.mitenia.aylasdk.AylaDataStream;
import com.mitenia.aylasdk.AylaDeviceManager;
import com.mitenia.aylasdk.AylaLog;
import com.mitenia.aylasdk.MiteNia;
import com.mitenia.aylasdk.AylaSessionManager;
import com.mitenia.aylasdk.AylaSystemSettings;
import com.mitenia.aylasdk.change.ListChange;
import com.mitenia.aylasdk.error.AylaError;
import com.mitenia.aylasdk.error.ErrorListener;
import com.mitenia.aylasdk.mqtt.data.AylaDSMqttCredentials;
import com.mitenia.aylasdk.util.ServiceUrls;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import io.crossbar.autobahn.websocket.interfaces.IWebSocket;

public class AylaDSManagerV2 extends AylaDSManager {

    private static final String LOG_TAG = "DSS_LOGS_V2";

    /**
     * True while a filter setup started by manageDSSv2SdkFilter is in flight; a call made
     * meanwhile is dropped without calling either of its listeners.
     */
    private boolean mDssIsInit = false;
    /**
     * Cleared by onPause and set by onResume; a server reply that arrives while paused stores the
     * credentials but does not connect.
     */
    private boolean mDssIsResumeState = true;

    private final AylaDSSv2Service mDssV2Service;
    /**
     * Current MQTT credentials; null tells onResume to load or fetch them, and onClose sets it
     * back to null on every close.
     */
    private AylaDSMqttCredentials _aylaSubscription;
    private AylaDSSv2ManageFilter aylaDSSv2ManageFilter;
    public AylaDSManagerV2(AylaSessionManager sessionManager) {
        super(sessionManager);
        mDssV2Service = new AylaDSSv2Service(sessionManager);
    }

    @Override
    protected void retrySocketConnection() {
        AylaLog.d(LOG_TAG, "retrySocketConnection retryCount " + _subscriptionRetryCount);

        // Acts only while _connectRetryCount is above zero; connect retry is disabled before the
        // attempt is scheduled and enabled again by onOpen, or by onClose on an authorization
        // failure.
        if (_connectRetryCount > 0) {
            disableRetryConnect();

            // Removing all callbacks with a null token cancels any reconnect or subscription retry
            // already waiting on this handler.
            _retryHandler.removeCallbacksAndMessages(null);
            _retryHandler.postDelayed(() -> {
                AylaLog.v(LOG_TAG, "Retry websocket connection");
                // onClose may have cleared the credentials during the delay, and connecting needs
                // them.
                if (_aylaSubscription != null) {
                    connectToSocket(false);
                }
            },getRetryInterval());
        }
    }

    @Override
    protected void retryCreateSubscription() {
        AylaLog.d(LOG_TAG, "retryCreateSubscription retryCount " + _subscriptionRetryCount);

        if (_subscriptionRetryCount > 0) {
            _retryHandler.removeCallbacksAndMessages(null);
            _retryHandler.postDelayed(() -> {
                AylaLog.v(LOG_TAG, "Retry subscription create");
                // Setting Initialized before the request makes onResume return early instead of
                // starting a second fetch while this one runs.
                _state = DSManagerState.Initialized;
                manageDSSv2SdkFilter(res -> {
                            enableRetrySubscription();
                            _aylaSubscription = res;
                            connectToSocket(false);
                        }
                        , e -> {
                            AylaLog.d(LOG_TAG, "Retry createSubscription failed. error" + e);
                            // On failure the retry chain stops and the manager reports itself
                            // disconnected; a later onResume, or deviceListChanged while not
                            // paused, can start again.
                            disableRetrySubscription();
                            _state = DSManagerState.Disconnected;
                            notifyDsChange(false);
                        });
            },getRetryInterval());
        }

    }

    public void manageDSSv2SdkFilter(Response.Listener<AylaDSMqttCredentials> success, ErrorListener error) {
        AylaLog.d(LOG_TAG, "mDssIsInit " + mDssIsInit);
        if (!mDssIsInit) {
            mDssIsInit = true;

            // Known credentials are passed as a new AylaDSMqttCredentials around the same data,
            // which makes init only check filters; null makes init fetch fresh credentials.
            AylaDSMqttCredentials newClone = null;
            if (_aylaSubscription != null) {
                newClone = new AylaDSMqttCredentials(_aylaSubscription.credentials);
            }
            getDSSv2ManageFilter().init(newClone, (res) -> {
                // The flag is cleared before the listener runs, so the listener itself may start
                // another setup.
                mDssIsInit = false;
                success.onResponse(res);

            }, (e) -> {
                mDssIsInit = false;
                error.onErrorResponse(e);

            });
        }
    }

    private AylaDSSv2ManageFilter getDSSv2ManageFilter() {
        if (aylaDSSv2ManageFilter == null) {
            // Connection changes from the filter manager are ignored; only its errors, such as
            // partial filter creation, reach this manager's listeners through notifyError.
            aylaDSSv2ManageFilter = new AylaDSSv2ManageFilter(mDssV2Service, new DSManagerListener() {
                @Override
                public void dsManagerConnectionChanged(boolean isConnected) {

                }

                @Override
                public void error(AylaError error) {
                    notifyError(error);
                }
            });
        }
        return aylaDSSv2ManageFilter;
    }

    /**
     * Reuses the existing connection until onClose clears it. The callback given to the connection
     * fetches a subscription again and keeps it. It connects only if no connect is under way, and
     * on failure it starts subscription retries.
     */
    private IWebSocket getMqttConnectionInstance(String subscriptionName, Boolean checkForExistingFilters) {
        if (_aylaWebSocketConn == null) {
            _aylaWebSocketConn = new AylaMQTTConnection(MiteNia.sharedInstance().getContext(), subscriptionName, getMqttHost(), this, (res) ->
                    manageDSSv2SdkFilter(res1 -> {
                        _aylaSubscription = res1;
                        if (!isConnecting()) {
                            connectToSocket(false);
                        }
                        AylaLog.d(LOG_TAG, "subscription re-created " + _aylaSubscription);
                    }, e -> {
                        AylaLog.e(LOG_TAG, "Error in re-create Subscription. Start retry create subscription " + e.getErrorType() + " , " + e.getMessage());
                        // retryCreateSubscription does nothing unless _subscriptionRetryCount is
                        // above zero, so subscription retry is enabled first.
                        enableRetrySubscription();
                        retryCreateSubscription();
                    }));
        }

        return _aylaWebSocketConn;
    }

    private void connectToSocket(Boolean checkForExistingFilters) {
        Runnable runnable = () -> {
            AylaLog.d(LOG_TAG, "connectToSocket()");
            // Nothing happens while the device manager is paused; a later onResume connects.
            if (getDeviceManager().getState() != AylaDeviceManager.DeviceManagerState.Paused) {
                // An already Connected state is kept, so a repeated call does not downgrade an
                // open connection.
                if (_state != DSManagerState.Connected) {
                    _state = DSManagerState.Connecting;
                }
                try {
                    // Connect to the MQTT broker with the stored credentials
                    AylaDSMqttCredentials.AylaDSMqttCredentialsData connServer = _aylaSubscription.credentials;
                    // If _aylaSubscription is null here, the exception is caught and turned into
                    // onClose code 5, which only logs and schedules no retry.
                    getMqttConnectionInstance(connServer.clientId, checkForExistingFilters).connect(connServer.username, connServer.password);
                } catch (Exception e) {
                    AylaLog.e(LOG_TAG, "Exception in connectToSocket() " + e.getMessage());
                    onClose(5, "exception " + e);
                }
            }
        };
        _connectHandler.post(runnable);
    }

    private boolean isManagedBySdk() {
        // True when settings say the SDK owns the DSSv2 filters; passed to connectToSocket when
        // connecting with known credentials.
        return MiteNia.sharedInstance().getSystemSettings().aylaDSSv2.getManagedBy() == AylaSystemSettings.AylaDSSv2ManagedBy.SDK;
    }

    @Override
    public void onOpen() {
        // Called when the WebSocket connection is opened.
        AylaLog.d(LOG_TAG, "onOpen()");
        _state = DSManagerState.Connected;
        // Connect retries, disabled by retrySocketConnection while an attempt was pending, are
        // enabled again once a connection opens.
        enableRetryConnect();
        notifyDsChange(true);
        dataSourceChanged();
    }

    @Override
    public void onClose(int code, String reason) {
        // Called when the WebSocket connection is closed.
        AylaLog.d(LOG_TAG, "onClose() code: " + code);
        AylaLog.d(LOG_TAG, "onClose() reason: " + reason);
        AylaLog.d(LOG_TAG, "onClose() retryCount: " + _subscriptionRetryCount);
        // Both the connection and the credentials are dropped, so the next connect builds a new
        // AylaMQTTConnection and onResume must load or fetch credentials again.
        _aylaWebSocketConn = null;
        _state = DSManagerState.Disconnected;
        notifyDsChange(false);
        _aylaSubscription = null;
        // Only code 6 with a reason containing "Not authorized" or "MqttException" recovers on its
        // own. For example, code 6 with "Not authorized" deletes the cached key and fetches new
        // credentials after the retry interval, while code 5 from connectToSocket only logs.
        if (code == 6) {
            if (reason != null && (reason.contains("Not authorized") || reason.contains("MqttException"))){
                deleteSubscriptionKey();
                // start retry with the same process
                enableRetryConnect();
                retryCreateSubscription();
            }else {
                AylaLog.e(LOG_TAG, "onClose code: " + code + " \n reason: " + reason);
            }
        } else {
            AylaLog.e(LOG_TAG, "onClose code: " + code + " \n reason: " + reason);
        }
    }

    @Override
    public void onMessage(String payloadMsg) {
        // Called when a  message is received from the WebSocket server.
        _messageHandler.post(() -> {
            AylaLog.d(LOG_TAG, "onTextMessage() " + payloadMsg);
            try {
                // Messages that arrive after onClose has cleared the connection are dropped.
                if (_aylaWebSocketConn == null) {
                    return;
                }
                // The literal payload "1|X" is skipped; any other text is parsed as one
                // AylaDataStream and applied by updateDevices.
                if (payloadMsg != null && !payloadMsg.equals("1|X")) {
                    // Received a datastream update!
                    AylaLog.d(LOG_TAG, "DataStream message " + payloadMsg);
                    Gson gson = MiteNia.sharedInstance().getGson();
                    try {
                        AylaDataStream dataStream = gson.fromJson(payloadMsg, AylaDataStream.class);
                        updateDevices(dataStream);
                    } catch (JsonSyntaxException e) {
                        AylaLog.e(LOG_TAG, "Bad JSON syntax in DSS message: \n" + payloadMsg);
                    }
                }
            } catch (Exception e) {
                AylaLog.e(LOG_TAG, "Failed to parse DSS-V2 message: "+e.getMessage());
            }
        });
    }


    @Override
    public void deviceListChanged(ListChange change) {
        // A device list change restarts the connection only when it is down and the manager is not
        // paused.
        if (_state == DSManagerState.Disconnected && !_pausedState) {
            onResume();
        }
    }

    @Override
    public void onPause() {
        mDssIsResumeState = false;
        super.onPause();
    }
    @Override
    public void onResume() {
        mDssIsResumeState = true;
        AylaLog.d(LOG_TAG, "onResume() : " + _aylaSubscription + " connectivity: " + getConnectivity());
        _pausedState = false;

        if (getConnectivity() != null) {
            getConnectivity().registerListener(this);
        }

        if (_aylaSubscription == null) {
            if (getDeviceManager().getDevices().isEmpty() || _state == DSManagerState.Initialized) {
                // No devices, or initialization already in progress
                return;
            }
            _state = DSManagerState.Initialized;
            //When Subscription key is empty get Subscription key
            String credentials = getSavedSubscriptionKey();
            // A cached key skips the server call entirely.
            if (credentials != null) {
                if (!isConnected() && !isConnecting()) {
                    try {
                        _aylaSubscription = new Gson().fromJson(credentials, AylaDSMqttCredentials.class);
                        connectToSocket(isManagedBySdk());
                    } catch (Exception e) {
                        AylaLog.e(LOG_TAG, e.getMessage());
                        //handle the parsing issue and remove existing
                        //key and call onResume again, which must not see Initialized
                        deleteSubscriptionKey();
                        _state = DSManagerState.Disconnected;
                        onResume();
                    }
                }
            } else {
                // Call DSS V2 Endpoint
                manageDSSv2SdkFilter(res -> {
                    AylaLog.d(LOG_TAG, "manageDSSv2SdkFilter response " + _aylaSubscription);
                    if (res != null) {
                        _aylaSubscription = res;
                        if (mDssIsResumeState) {
                            connectToSocket(false);
                        }
                    }
                }, e -> {
                    AylaLog.e(LOG_TAG, "manageDSSv2SdkFilter error. Start retry create " + e.getErrorType() + " , " + e.getMessage());
                    enableRetrySubscription();
                    retryCreateSubscription();
                });
            }
        } else if (!isConnected() && !isConnecting()) {
            connectToSocket(isManagedBySdk());
        }
    }


    private String getMqttHost() {
        return MiteNia.sharedInstance().getServiceUrl(ServiceUrls.CloudService.mqttHost, "");
    }
    private String getSavedSubscriptionKey() {
        return getSessionManager().getCache().getData(AylaDSSv2Service.KEY_DSSV2_SUBSCRIPTION);
    }
    private void deleteSubscriptionKey() {
        AylaLog.d(LOG_TAG, "clear existing cred's");
        // Saves null under the same key that getSavedSubscriptionKey reads.
        getSessionManager().getCache().save(AylaDSSv2Service.KEY_DSSV2_SUBSCRIPTION,null);
    }

}
