/*
 * Stand-in for the usage-log server, which is not part of this build: a small HTTP server on
 * 127.0.0.1. GET log-status answers the status it holds (an HTTP 503 while it holds none); POST log
 * keeps the items of the form field "data" (a JSON array) and answers its set answer, an empty
 * body unless told otherwise. It counts the log-status requests.
 */
package logserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInLogServer {
    private final HttpServer server;
    private volatile String status;
    private volatile String answer = "";
    private final List<JSONObject> items = new ArrayList<JSONObject>();
    private final AtomicInteger statusRequests = new AtomicInteger();

    public StandInLogServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/log-status", exchange -> {
            statusRequests.incrementAndGet();
            if (status == null) {
                reply(exchange, 503, "");
            } else {
                reply(exchange, 200, status);
            }
        });
        server.createContext("/log", exchange -> {
            String data = null;
            for (String field : read(exchange.getRequestBody()).split("&")) {
                if (field.startsWith("data=")) {
                    data = URLDecoder.decode(field.substring(5), "UTF-8");
                }
            }
            try {
                JSONArray posted = new JSONArray(data);
                synchronized (items) {
                    for (int i = 0; i < posted.length(); i++) {
                        items.add(posted.getJSONObject(i));
                    }
                }
                reply(exchange, 200, answer);
            } catch (JSONException | NullPointerException e) {
                reply(exchange, 400, "bad data");
            }
        });
        server.start();
    }

    /** The base URL, ending in a slash: base + "log" and base + "log-status" are its two ends. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public int statusRequests() {
        return statusRequests.get();
    }

    public List<JSONObject> items() {
        synchronized (items) {
            return new ArrayList<JSONObject>(items);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
