// Stand-in for Autobahn's IWebSocket: the methods the SDK's connections implement, with the
// connect(username, password) that its MQTT connection adds and its stream manager calls. The
// served autobahn-android 20.7.1 has no such connect, so the package stands here whole.
package io.crossbar.autobahn.websocket.interfaces;

import io.crossbar.autobahn.websocket.exceptions.WebSocketException;
import io.crossbar.autobahn.websocket.types.WebSocketOptions;

import java.util.Map;

public interface IWebSocket {
    void connect(String uri, IWebSocketConnectionHandler handler) throws WebSocketException;

    void connect(String uri, IWebSocketConnectionHandler handler, WebSocketOptions options)
            throws WebSocketException;

    void connect(String uri, String[] subprotocols, IWebSocketConnectionHandler handler)
            throws WebSocketException;

    void connect(String uri, String[] subprotocols, IWebSocketConnectionHandler handler,
                 WebSocketOptions options, Map<String, String> headers) throws WebSocketException;

    void connect(String username, String password) throws WebSocketException;

    boolean isConnected();

    void sendClose();

    void sendClose(int code);

    void sendClose(int code, String reason);

    void sendMessage(byte[] payload, boolean binary);

    void sendMessage(String payload);

    void sendPing();

    void sendPing(byte[] payload);

    void sendPong();

    void sendPong(byte[] payload);
}
