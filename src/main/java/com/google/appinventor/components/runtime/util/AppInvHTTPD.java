/*
 * Splits local HTTP traffic by method. GET requests go to NanoHTTPD's file serving under the root
 * directory, and every other method goes to the MyHTTPD passed in. A null reply from it is turned
 * into a plain-text 200 OK, so every request gets a response.
 */
package com.google.appinventor.components.runtime.util;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.Properties;

public class AppInvHTTPD extends NanoHTTPD {
    // 数据校验密钥（连接码的字节）
    public static volatile byte[] hmacKey;
    // 连接码（推送服务器的频道）
    public static volatile String connectionCode;
    private final MyHTTPD httpd;

    public AppInvHTTPD(int port, File dir, MyHTTPD httpd) throws IOException {
        super(port, dir);
        this.httpd = httpd;
    }

    @Override
    public Response serve(String uri, String method, Properties header,
            Properties parms, Properties files, Socket mySocket) {
        if (method.equals("GET"))
            return super.serve(uri, method, header, parms, files, mySocket);
        Response response = httpd.serve(uri, method, header, parms, files, mySocket);
        return response != null ? response : new Response("200 OK", "text/plain", "OK");
    }
}
