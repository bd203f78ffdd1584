/*
 * Stand-in for the forcetech P2P proxy services (engines that cannot be had here). While a
 * service is created it answers its local ports: "cmd.xml?cmd=switch_chan&server=H:P&id=X"
 * records the channel X of server H:P, and a GET of "/X" or "/X.ext" relays that channel from
 * http://H:P/p2p/X. Other requests get 404.
 */
package com.forcetech.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ProxyService extends Service {
    private final List<HttpServer> servers = new ArrayList<>();

    protected abstract int[] ports();

    @Override
    public void onCreate() {
        super.onCreate();
        for (int port : ports()) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                server.createContext("/", new Proxy());
                server.start();
                servers.add(server);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    static class Proxy implements HttpHandler {
        private volatile String server;
        private volatile String channel;

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            if (path.equals("/cmd.xml") && "switch_chan".equals(query.get("cmd"))
                    && query.get("server") != null && query.get("id") != null) {
                server = query.get("server");
                channel = query.get("id");
                reply(exchange, 200, "<result>ok</result>");
                return;
            }
            String name = path.substring(1);
            if (name.indexOf('.') != -1) {
                name = name.substring(0, name.indexOf('.'));
            }
            if (channel == null || !channel.equals(name)) {
                reply(exchange, 404, "no such channel");
                return;
            }
            HttpURLConnection source = (HttpURLConnection) new URL("http://" + server + "/p2p/" + channel).openConnection();
            int code = source.getResponseCode();
            if (code != 200) {
                reply(exchange, code, "source answered " + code);
                return;
            }
            String duration = source.getHeaderField("X-Content-Duration");
            if (duration != null) {
                exchange.getResponseHeaders().add("X-Content-Duration", duration);
            }
            exchange.sendResponseHeaders(200, 0);
            try (InputStream in = source.getInputStream(); OutputStream out = exchange.getResponseBody()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
            } catch (IOException e) {
                // the player closed the stream
            }
        }

        private static void reply(HttpExchange exchange, int code, String body) throws IOException {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        }
    }
}
