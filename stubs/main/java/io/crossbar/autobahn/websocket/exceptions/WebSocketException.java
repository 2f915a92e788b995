// Stand-in for Autobahn's WebSocketException, which no registry here serves.
package io.crossbar.autobahn.websocket.exceptions;

public class WebSocketException extends Exception {
}
