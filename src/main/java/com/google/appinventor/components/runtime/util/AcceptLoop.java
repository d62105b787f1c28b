/*
 * Accepts connections on the server's socket in an endless loop, handing each accepted socket to a
 * new HTTPSession; any IOException from accept ends the loop quietly.
 */
package com.google.appinventor.components.runtime.util;

import java.io.IOException;

class AcceptLoop implements Runnable {
    final NanoHTTPD server;

    AcceptLoop(NanoHTTPD server) {
        this.server = server;
    }

    @Override
    public void run() {
        try {
            while (true)
                server.new HTTPSession(server.myServerSocket.accept());
        } catch (IOException ioe) { }
    }
}
