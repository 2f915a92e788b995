// Stand-in for Autobahn's WebSocketOptions, which no registry here serves; no caller reads one.
package io.crossbar.autobahn.websocket.types;

public class WebSocketOptions {
}
