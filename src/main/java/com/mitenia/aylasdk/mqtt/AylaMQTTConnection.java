package com.mitenia.aylasdk.mqtt;

import android.content.Context;

import com.mitenia.aylasdk.AylaLog;

import info.mqtt.android.service.MqttAndroidClient;
import info.mqtt.android.service.QoS;

import io.crossbar.autobahn.websocket.exceptions.WebSocketException;
import io.crossbar.autobahn.websocket.interfaces.IWebSocket;
import io.crossbar.autobahn.websocket.interfaces.IWebSocketConnectionHandler;
import io.crossbar.autobahn.websocket.types.WebSocketOptions;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class AylaMQTTConnection implements IWebSocket {

        String mTAG = getClass().getSimpleName();
        String clientId;

        String wsUri;
        /**
         * Set to true as soon as a connect attempt starts, not when it completes. Cleared by
         * connectionLost, by connect failures and by disconnect; isConnected returns it directly.
         */
        boolean isMqttConnected = false;
        MqttAndroidClient mqttClient;
        IWebSocketConnectionHandler wsHandler;

        /**
         * Told true once the subscription succeeds; nothing in this class calls it with false,
         * since failures go to wsHandler.onClose instead.
         */
        ConnectionStatus connectCallBack;
        interface ConnectionStatus {
                void connect(boolean status);
        }

        public AylaMQTTConnection(Context context, String clientId, String wsHost,
                                  IWebSocketConnectionHandler handler, ConnectionStatus connection){
            super();
            this.clientId=clientId;
            try {
                    URI uri = new URI(wsHost);
                    wsHost = "ssl://" + uri.getHost() + ":8883";
            } catch (URISyntaxException e) {
                    AylaLog.e(mTAG, e.getMessage());
            }

            this.wsUri = wsHost;
            this.wsHandler = handler;
            this.connectCallBack = connection;

            // The client is built with the rewritten address, and the callback set-up below checks
            // for this client, so it must run after this line.
            this.mqttClient = new MqttAndroidClient(context, wsHost, clientId);
            setUpMqttConnectionCallBack();
        }
        private void setUpMqttConnectionCallBack(){
            if(mqttClient==null){
                this.isMqttConnected = false;
                return;
            }

            this.mqttClient.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                    log("connection lost");
                    // Only the flag is cleared here and wsHandler gets no onClose, so a caller
                    // learns of the loss only by polling isConnected.
                    isMqttConnected = false;
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    // A null message is forwarded as an empty string rather than skipped; the
                    // topic is logged but not passed on.
                    String text = (message != null)?message.toString():"";
                    log("message arrived on topic " + topic + " message:"+text);
                    wsHandler.onMessage(text);
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                    log("deliveryComplete");
                }
            });
        }

        void log(String msg) {
            AylaLog.d(mTAG, msg);
        }

        /**
         * The trailing # is the MQTT multi-level wildcard, so for topic abc the filter
         * AYLA_EVENTS/abc/# matches that topic and every level below it.
         */
        String getTopic(String topic) {
            return "AYLA_EVENTS/" + topic + "/#";
        }

        /**
         * This overload and the three after it ignore their arguments. A connection starts only
         * through connect(username, password), which uses the address and handler given to the
         * constructor.
         */
        @Override
        public void connect(String uri, IWebSocketConnectionHandler handler) throws WebSocketException {
            // Not used for MQTT
        }

        @Override
        public void connect(String uri, IWebSocketConnectionHandler handler, WebSocketOptions options) throws WebSocketException {
            // Not used for MQTT
        }

        @Override
        public void connect(String uri, String[] subprotocols, IWebSocketConnectionHandler handler) throws WebSocketException {
            // Not used for MQTT
        }

        @Override
        public void connect(String uri, String[] subprotocols, IWebSocketConnectionHandler handler, WebSocketOptions options, Map<String, String> headers) throws WebSocketException {
            // Not used for MQTT
        }

        @Override
        public synchronized void connect(String username, String password) throws WebSocketException {
            log("connect "+wsUri+ " / " + this.clientId + " / "+username);
            MqttConnectOptions connOpts = new MqttConnectOptions();
            connOpts.setUserName(username);
            connOpts.setPassword(password.toCharArray());
            // Clean session asks the broker to drop earlier session state for this client id, so
            // the subscription is made anew after each connect.
            connOpts.setCleanSession(true);

            // Check mqttClient exists
            if (this.mqttClient==null) {
                this.isMqttConnected = false;
                return;
            }

            try {
                    // The flag is set before the connect completes, so a second call made while
                    // connecting does nothing. onFailure, or connect throwing, clears it again.
                    if(!this.isMqttConnected ) {
                        this.isMqttConnected = true;
                        mqttClient.connect(connOpts, null, new IMqttActionListener() {
                                @Override
                                public void onSuccess(IMqttToken asyncActionToken) {
                                    // subscribe checks isMqttConnected, which is already true
                                    // here, so a connectionLost arriving first makes it return
                                    // without telling the handler.
                                    log("Connection success");

                                    // subscribe topic
                                    subscribe(clientId, QoS.AtLeastOnce);
                                }

                                @Override
                                public void onFailure(IMqttToken asyncActionToken,
                                                    Throwable exception) {
                                    // Clearing the flag lets a later connect call try again. Every
                                    // failure path in this class reports to the handler with the
                                    // same close code.
                                    isMqttConnected = false;
                                    log("Connection failure " + exception.getMessage());
                                    wsHandler.onClose(6, "exception " + exception.getMessage());
                                }
                        });
                    }
            } catch (Exception e) {
                    this.isMqttConnected = false;
                    wsHandler.onClose(6, "exception " + e.getMessage());
            }
        }

        /**
         * Does nothing unless the flag is set and the client exists, and in that case no handler
         * callback follows. The QoS enum's ordinal is passed to Paho as the numeric QoS level.
         */
        synchronized void subscribe(String topic, QoS qos) {
            // setup subscription
            final String subscriptionTopic = getTopic(topic);
            if(isMqttConnected && this.mqttClient!=null) {
                try {
                    mqttClient.subscribe(subscriptionTopic, qos.ordinal()).
                            setActionCallback(new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {
                            log("subscribe success "+ subscriptionTopic);

                            // we are now success
                            wsHandler.onOpen();
                            // onOpen is called before connectCallBack, and both follow only a
                            // successful subscribe, never the connect alone.
                            connectCallBack.connect(true);

                            isMqttConnected = true;
                        }

                        @Override
                        public void onFailure(IMqttToken asyncActionToken,
                                              Throwable exception) {
                            log("subscribe failed " + subscriptionTopic);
                            // Ends the session that connected and tells the handler.
                            disconnect();
                            wsHandler.onClose(6, "exception " + exception.getMessage());
                        }
                    }); } catch (Exception e) {
                            // A synchronous exception from subscribe is reported to the handler
                            // but, unlike the asynchronous failure above, does not call
                            // disconnect.
                            wsHandler.onClose(6, "exception " + e.getMessage());
                    }
            }
        }

        /**
         * Starts an asynchronous disconnect only when the flag is set, then returns without
         * waiting. The flag is cleared at the end whether or not a disconnect started or threw. A
         * later onFailure callback sets it back to true, so isConnected can turn true again after
         * this returns.
         */
        synchronized void disconnect() {
            log("disconnect isMqttConnected  "+isMqttConnected);
            try {
                if(isMqttConnected && this.mqttClient!=null) {
                    this.mqttClient.disconnect().setActionCallback(new IMqttActionListener() {
                            @Override
                            public void onSuccess(IMqttToken asyncActionToken) {
                                log("disconnect success");
                                isMqttConnected = false;
                            }

                            @Override
                            public void onFailure(IMqttToken asyncActionToken,
                                                Throwable exception) {
                                log("disconnect failed");
                                isMqttConnected = true;
                            }
                    });
                }
            } catch (Exception e) {
                    AylaLog.e(mTAG, "mqttClient.disconnect() error: " + e.getMessage());
            }
            this.isMqttConnected = false;
        }

        @Override
        public boolean isConnected() {
                return isMqttConnected;
        }

        /**
         * 1000 is the websocket normal-closure code. Like any code and reason passed to sendClose,
         * it is ignored, and only disconnect runs.
         */
        @Override
        public void sendClose() {
                sendClose(1000);
        }

        @Override
        public void sendClose(int code) {
                sendClose(code, null);
        }

        @Override
        public void sendClose(int code, String reason) {
                disconnect();
        }

        /**
         * Payloads passed here are dropped; nothing in this class publishes, so messages only flow
         * inbound through messageArrived.
         */
        @Override
        public void sendMessage(byte[] payload, boolean binary) {
        }

        @Override
        public void sendMessage(String payload) {
        }

        @Override
        public void sendPing() {
        }

        @Override
        public void sendPing(byte[] payload) {
        }

        @Override
        public void sendPong() {
        }

        @Override
        public void sendPong(byte[] payload) {
        }
}
