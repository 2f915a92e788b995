// Stand-in for Autobahn's IWebSocketConnectionHandler, which no registry here serves: the
// callbacks the SDK's connections call.
package io.crossbar.autobahn.websocket.interfaces;

public interface IWebSocketConnectionHandler {
    void onOpen();

    void onClose(int code, String reason);

    void onMessage(String payload);
}
