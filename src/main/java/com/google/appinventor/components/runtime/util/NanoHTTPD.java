/*
 * Serves HTTP/1.0, one request per connection. The constructor binds the port and starts a daemon
 * thread running AcceptLoop. Each HTTPSession starts its own daemon thread, which parses the
 * request line, headers and body, calls serve and writes back the Response before the socket
 * closes. The base serve maps the URI to a file under the root directory and supports a single
 * byte range; subclasses override serve to route other methods. PUT bodies reach serve as a
 * temp-file path under files key content, while other bodies are parsed into parms.
 */
package com.google.appinventor.components.runtime.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

// 小型 HTTP 服务器：每个连接一个线程，处理一个请求
public class NanoHTTPD {
    final ServerSocket myServerSocket;
    private final File myRootDir;

    public NanoHTTPD(int port, File wwwroot) throws IOException {
        myRootDir = wwwroot;
        // Binding happens before the accept thread starts, so a taken port throws here and no
        // thread is left behind.
        myServerSocket = new ServerSocket(port);
        Thread t = new Thread(new AcceptLoop(this));
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        try {
            // Errors from close are ignored, so stop never throws.
            myServerSocket.close();
        } catch (IOException e) { }
    }

    // 提供工作目录下的文件，支持 Range: bytes=a-b
    public Response serve(String uri, String method, Properties header,
            Properties parms, Properties files, Socket mySocket) {
        try {
            // Canonical form resolves .. segments, so /../x lands outside the root and fails the
            // prefix test below.
            File f = new File(myRootDir, uri).getCanonicalFile();
            // The trailing separator stops a sibling such as files2 from passing as inside files;
            // the root directory itself is not a file and also gets 404.
            if (!f.getPath().startsWith(myRootDir.getCanonicalPath() + File.separator) || !f.isFile())
                return new Response("404 Not Found", "text/plain", "Not Found");
            // Without a Range header the whole file is sent; for an 11-byte file, start 0 and end
            // 10.
            long start = 0, end = f.length() - 1;
            String range = header.getProperty("range", "");
            boolean ranged = range.startsWith("bytes=");
            if (ranged) {
                // bytes=6-10 on the 11-byte hello world gives start 6 and end 10, five bytes,
                // world; bytes=6- keeps end at the last byte, an end past the file is clamped, and
                // a suffix form like bytes=-5 fails parseLong and becomes 400.
                String[] ab = range.substring(6).split("-", 2);
                start = Long.parseLong(ab[0].trim());
                if (ab[1].trim().length() > 0) end = Math.min(end, Long.parseLong(ab[1].trim()));
                // A start past the end, e.g. bytes=20- on an 11-byte file, gets 416 with an empty
                // body.
                if (start > end) return new Response("416 Requested Range Not Satisfiable", "text/plain", "");
            }
            SizedFileInputStream in = new SizedFileInputStream(this, f, end - start + 1);
            in.skip(start);
            // The content type here is always application/octet-stream, whatever the file
            // extension.
            Response r = new Response(ranged ? "206 Partial Content" : "200 OK", "application/octet-stream", in);
            if (ranged)
                r.header.setProperty("Content-Range", "bytes " + start + "-" + end + "/" + f.length());
            return r;
        } catch (IOException | NumberFormatException e) {
            // Unreadable paths and non-numeric range bounds both end as 400.
            return new Response("400 Bad Request", "text/plain", "Bad Request");
        }
    }

    /**
     * The session sends data.available() as Content-Length and writes at most that many bytes, so
     * a body stream must report its full remaining length up front.
     */
    public static class Response {
        public final String status;
        public final String mimeType;
        public final InputStream data;
        /**
         * Extra headers, written after Content-Type and Content-Length in Properties iteration
         * order.
         */
        public final Properties header = new Properties();

        public Response(String status, String mimeType, InputStream data) {
            this.status = status;
            this.mimeType = mimeType;
            this.data = data;
        }

        public Response(String status, String mimeType, String text) {
            // UTF-8 encoding makes Content-Length a byte count: the six Chinese characters of a
            // message become 18 bytes.
            this(status, mimeType, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        }
    }

    /**
     * Serves exactly one request on its socket; creating the object starts its daemon thread, so
     * sessions never keep the JVM alive.
     */
    class HTTPSession implements Runnable {
        private final Socket mySocket;

        HTTPSession(Socket s) {
            mySocket = s;
            Thread t = new Thread(this);
            t.setDaemon(true);
            t.start();
        }

        @Override
        public void run() {
            // try-with-resources closes the socket on every path, including the early return and
            // swallowed exceptions.
            try (Socket s = mySocket) {
                InputStream in = new BufferedInputStream(s.getInputStream());
                // An empty first line, e.g. from a closed connection, splits to one element and
                // the connection is dropped without a reply.
                String[] request = readLine(in).split(" ");
                if (request.length < 2) return;
                Properties parms = new Properties(), header = new Properties(), files = new Properties();
                String uri = request[1];
                // The query is split off before the path is decoded, so an encoded %3F in a file
                // name stays part of the name.
                int q = uri.indexOf('?');
                if (q >= 0) {
                    decodeParms(uri.substring(q + 1), parms);
                    uri = uri.substring(0, q);
                }
                // URLDecoder also turns + into a space, so a path such as /a+b.txt is looked up as
                // a b.txt.
                uri = URLDecoder.decode(uri, "UTF-8");
                // Names are lowercased, which is why serve looks up range and content-length in
                // lower case; readLine returns an empty string at end of stream, so a truncated
                // header block also ends the loop.
                for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
                    int c = line.indexOf(':');
                    if (c > 0) header.setProperty(line.substring(0, c).trim().toLowerCase(), line.substring(c + 1).trim());
                }
                // The whole body is held in memory; a missing Content-Length means an empty body,
                // while a stream shorter than declared throws EOFException, and the connection
                // closes without a reply.
                byte[] body = new byte[Integer.parseInt(header.getProperty("content-length", "0"))];
                new DataInputStream(in).readFully(body);
                if (request[0].equals("PUT")) {
                    // The handler receives a path to the PUT bytes rather than the bytes
                    // themselves.
                    File tmp = File.createTempFile("NanoHTTPD", "");
                    try (OutputStream out = new FileOutputStream(tmp)) {
                        out.write(body);
                    }
                    files.setProperty("content", tmp.getAbsolutePath());
                } else {
                    // Any other method has its body parsed as form fields into the same parms as
                    // the query, after it, so a body field replaces a query field of the same
                    // name.
                    decodeParms(new String(body, StandardCharsets.UTF_8), parms);
                }
                Response r = serve(uri, request[0], header, parms, files, s);
                int length = r.data.available();
                StringBuilder head = new StringBuilder("HTTP/1.0 " + r.status + "\r\nContent-Type: " + r.mimeType
                        + "\r\nContent-Length: " + length + "\r\n");
                for (Map.Entry<Object, Object> e : r.header.entrySet())
                    head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
                OutputStream out = s.getOutputStream();
                out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
                byte[] buf = new byte[32768];
                // Copies in 32 KB chunks until the announced length is sent or the stream ends
                // early, so no more than Content-Length bytes are ever written.
                for (int n; length > 0 && (n = r.data.read(buf, 0, Math.min(buf.length, length))) > 0; length -= n)
                    out.write(buf, 0, n);
                r.data.close();
                out.flush();
            } catch (IOException | RuntimeException e) { }
        }

        /**
         * Reads up to LF and drops CR; each byte becomes one char, so non-ASCII bytes in the
         * request line or headers come out as Latin-1 characters.
         */
        private String readLine(InputStream in) throws IOException {
            StringBuilder line = new StringBuilder();
            for (int c = in.read(); c >= 0 && c != '\n'; c = in.read())
                if (c != '\r') line.append((char) c);
            return line.toString();
        }

        /**
         * Splits on & and the first =, URL-decoding both sides: a=b=c gives a -> b=c, while pairs
         * with no name or no =, such as =x or a, are skipped.
         */
        private void decodeParms(String s, Properties parms) throws IOException {
            for (String pair : s.split("&")) {
                int e = pair.indexOf('=');
                if (e > 0)
                    parms.setProperty(URLDecoder.decode(pair.substring(0, e), "UTF-8"),
                            URLDecoder.decode(pair.substring(e + 1), "UTF-8"));
            }
        }
    }
}
