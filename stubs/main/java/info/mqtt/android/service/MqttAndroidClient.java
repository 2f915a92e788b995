// Stand-in for the MQTT Android service library's client, which no registry here serves. It hands
// the work on to Eclipse Paho's MqttAsyncClient, with only the members the SDK calls.
package info.mqtt.android.service;

import android.content.Context;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttToken;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttAndroidClient {
    private final MqttAsyncClient client;

    public MqttAndroidClient(Context context, String serverURI, String clientId) {
        try {
            client = new MqttAsyncClient(serverURI, clientId, new MemoryPersistence());
        } catch (MqttException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void setCallback(MqttCallback callback) {
        client.setCallback(callback);
    }

    public IMqttToken connect(MqttConnectOptions options, Object userContext,
                              IMqttActionListener callback) throws MqttException {
        return client.connect(options, userContext, callback);
    }

    public IMqttToken subscribe(String topic, int qos) throws MqttException {
        ActionToken token = new ActionToken();
        client.subscribe(topic, qos, null, token);
        return token;
    }

    public IMqttToken disconnect() throws MqttException {
        ActionToken token = new ActionToken();
        client.disconnect(null, token);
        return token;
    }

    /**
     * A token whose action callback may be set after the call returns: Paho drops a callback set
     * on its own token once the answer has come, so this token listens to Paho itself and fires
     * the caller's callback when both the answer and the callback are there.
     */
    private static class ActionToken extends MqttToken implements IMqttActionListener {
        private IMqttActionListener callback;
        private IMqttToken answer;
        private Throwable failure;

        @Override
        public void setActionCallback(IMqttActionListener listener) {
            synchronized (this) {
                callback = listener;
                if (answer == null) {
                    return;
                }
            }
            fire();
        }

        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            complete(asyncActionToken, null);
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            complete(asyncActionToken, exception);
        }

        private void complete(IMqttToken token, Throwable exception) {
            synchronized (this) {
                answer = token;
                failure = exception;
                if (callback == null) {
                    return;
                }
            }
            fire();
        }

        private void fire() {
            if (failure == null) {
                callback.onSuccess(answer);
            } else {
                callback.onFailure(answer, failure);
            }
        }
    }
}
