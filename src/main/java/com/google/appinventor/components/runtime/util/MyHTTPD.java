/*
 * Contract for the request handler. serve dispatches by URI and method, stop marks the server
 * stopped, and resetSeq restarts the message sequence.
 */
package com.google.appinventor.components.runtime.util;

import java.net.Socket;
import java.util.Properties;

public interface MyHTTPD {
    NanoHTTPD.Response serve(String
            uri,
            String method,
            Properties header,
            Properties parms,
            Properties files,
            Socket mySocket);
    // 关闭服务器
    void stop();
    // 重置消息序号
    void resetSeq();
}
