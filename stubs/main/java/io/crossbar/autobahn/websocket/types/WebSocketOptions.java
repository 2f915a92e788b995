// Stand-in for Autobahn's WebSocketOptions; no caller reads one
// (the served autobahn-android 20.7.1 lacks the connect(username, password) the SDK calls, so
// the package stands here whole).
package io.crossbar.autobahn.websocket.types;

public class WebSocketOptions {
}
