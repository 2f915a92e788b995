// Stand-in for Autobahn's IWebSocketConnectionHandler: the callbacks the SDK's connections call
// (the served autobahn-android 20.7.1 lacks the connect(username, password) the SDK calls, so
// the package stands here whole).
package io.crossbar.autobahn.websocket.interfaces;

public interface IWebSocketConnectionHandler {
    void onOpen();

    void onClose(int code, String reason);

    void onMessage(String payload);
}
