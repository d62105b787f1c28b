// Stand-in for the push server (the real one can't be had here): a small plain-HTTP
// server on 127.0.0.1 that relays what an editor sends to the companion polling it.
// Run: java stubs/PushServer.java PORT [WAIT_MS]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

public class PushServer {
    // One channel per connection code: whether an editor joined, and the messages queued for the companion.
    static class Channel {
        boolean joined;
        final List<Map<String, String>> headers = new ArrayList<>();
        final List<byte[]> bodies = new ArrayList<>();

        synchronized void queue(Map<String, String> header, byte[] body) {
            headers.add(header);
            bodies.add(body);
            notifyAll();
        }
    }

    static final Map<String, Channel> channels = new HashMap<>();
    static long waitMs = 5000;

    public static void main(String[] args) throws IOException {
        if (args.length > 1) waitMs = Long.parseLong(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/push/", PushServer::handle);
        server.start();
        System.out.println("push server on http://127.0.0.1:" + args[0]);
    }

    static synchronized Channel channel(String code) {
        return channels.computeIfAbsent(code, c -> new Channel());
    }

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            Channel channel = channel(ex.getRequestURI().getPath().substring("/push/".length()));
            String query = ex.getRequestURI().getQuery();
            String method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (query == null) {
                reply(ex, 404, Map.of(), new byte[0]);
            } else if (method.equals("GET") && query.startsWith("/pull/")) {
                pull(ex, channel, Integer.parseInt(query.substring(6).split("\\?")[0]));
            } else if (query.equals("/_data")) {
                synchronized (channel) {
                    if (!channel.joined) {
                        reply(ex, 408, Map.of(), new byte[0]);
                        return;
                    }
                }
                channel.queue(Map.of("X-PUSH-DATA", "SCREEN"), gzip(body));
                reply(ex, 200, Map.of(), new byte[0]);
            } else {
                synchronized (channel) {
                    channel.joined = true;
                    channel.notifyAll();
                }
                String text = new String(body, StandardCharsets.UTF_8);
                if (query.equals("/_newblocks")) {
                    Map<String, String> form = new HashMap<>();
                    for (String pair : text.split("&")) {
                        String[] kv = pair.split("=", 2);
                        form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                                kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                    }
                    channel.queue(Map.of("X-PUSH-NEWBLOCKS", "1"), gzip(new String[] {
                        form.get("mac"), form.get("seq"), form.get("blockid"), form.get("code")}));
                } else if (query.equals("/_extensions")) {
                    channel.queue(Map.of("X-PUSH-EXTENSIONS", "1"), gzip(text));
                } else if (query.equals("/_update")) {
                    channel.queue(Map.of("X-PUSH-UPDATE", "1"), new byte[0]);
                } else if (method.equals("PUT")) {
                    Map<String, String> header = new HashMap<>();
                    header.put("X-PUSH-PUT", URLDecoder.decode(query.substring(1), StandardCharsets.UTF_8));
                    if (ex.getRequestHeaders().containsKey("X-PUSH-UPDATE")) header.put("X-PUSH-UPDATE", "1");
                    channel.queue(header, body);
                }
                reply(ex, 200, Map.of(), new byte[0]);
            }
        } catch (InterruptedException | RuntimeException e) {
            ex.sendResponseHeaders(400, -1);
        }
    }

    // The companion asks for message number seq: -2 while no editor joined, else the message, else its own seq.
    static void pull(HttpExchange ex, Channel channel, int seq) throws IOException, InterruptedException {
        long end = System.currentTimeMillis() + waitMs;
        Map<String, String> header;
        byte[] body;
        synchronized (channel) {
            while (!channel.joined && System.currentTimeMillis() < end)
                channel.wait(Math.max(1, end - System.currentTimeMillis()));
            while (channel.joined && seq >= channel.headers.size() && System.currentTimeMillis() < end)
                channel.wait(Math.max(1, end - System.currentTimeMillis()));
            if (!channel.joined) {
                header = Map.of("X-PUSH-SEQ", "-2");
                body = new byte[0];
            } else if (seq < channel.headers.size()) {
                header = channel.headers.get(seq);
                body = channel.bodies.get(seq);
            } else {
                header = Map.of("X-PUSH-SEQ", String.valueOf(seq));
                body = new byte[0];
            }
        }
        reply(ex, 200, header, body);
    }

    static byte[] gzip(Serializable object) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream objects = new ObjectOutputStream(new GZIPOutputStream(out))) {
            objects.writeObject(object);
        }
        return out.toByteArray();
    }

    static void reply(HttpExchange ex, int status, Map<String, String> header, byte[] body) throws IOException {
        header.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
