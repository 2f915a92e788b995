// Stand-in for Autobahn's WebSocketException
// (the served autobahn-android 20.7.1 lacks the connect(username, password) the SDK calls, so
// the package stands here whole).
package io.crossbar.autobahn.websocket.exceptions;

public class WebSocketException extends Exception {
}
