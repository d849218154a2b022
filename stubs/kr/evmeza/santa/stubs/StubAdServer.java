/*
 * Stand-in for the SDK's ad server (an ad service is not rebuilt here). It answers the ad request,
 * POST /exelbid/adv2, by the request's unit id ("id") with the ad in stubs/data/<id>.json (204 for an
 * unknown unit), serves stubs/data files under /media/, and answers every other request (trackers,
 * clicks) with an empty 200. Every request is recorded so that a run can read them. It writes its
 * own address wherever a data file says {base}, and a "video" value naming a .xml file is replaced
 * by that file's VAST. Compiled for the tests and the example only.
 */
package kr.evmeza.santa.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class StubAdServer {
    /** One request as the server received it. */
    public static class Recorded {
        public final String method;
        public final String path;
        public final Map<String, String> headers;
        public final String body;

        Recorded(String method, String path, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (body.isEmpty() ? "" : " " + body);
        }
    }

    private final Path dataDirectory;
    private final HttpServer server;
    private final List<Recorded> requests = new CopyOnWriteArrayList<>();

    public StubAdServer(Path dataDirectory) throws IOException {
        this.dataDirectory = dataDirectory.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Recorded> requests() {
        return new ArrayList<>(requests);
    }

    public List<Recorded> requests(String pathPrefix) {
        List<Recorded> matching = new ArrayList<>();
        for (Recorded request : requests) {
            if (request.path.startsWith(pathPrefix)) matching.add(request);
        }
        return matching;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        exchange.getRequestHeaders().forEach((name, values) -> headers.put(name, String.join(",", values)));
        String path = exchange.getRequestURI().toString();
        requests.add(new Recorded(exchange.getRequestMethod(), path, headers, body));

        if (path.equals("/exelbid/adv2") && "POST".equals(exchange.getRequestMethod())) {
            String unit = new JsonParser().parse(body).getAsJsonObject().get("id").getAsString();
            Path ad = dataDirectory.resolve(unit + ".json").normalize();
            if (!ad.startsWith(dataDirectory) || !Files.isRegularFile(ad)) {
                respond(exchange, 204, null, new byte[0]);
                return;
            }
            JsonObject json = new JsonParser().parse(withBase(Files.readString(ad))).getAsJsonObject();
            inlineVast(json);
            if (json.has("native")) inlineVast(json.getAsJsonObject("native"));
            respond(exchange, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/media/")) {
            Path file = dataDirectory.resolve(path.substring("/media/".length())).normalize();
            if (!file.startsWith(dataDirectory) || !Files.isRegularFile(file)) {
                respond(exchange, 404, null, new byte[0]);
                return;
            }
            String type = file.toString().endsWith(".mp4") ? "video/mp4" : "image/png";
            respond(exchange, 200, type, Files.readAllBytes(file));
        } else {
            respond(exchange, 200, null, new byte[0]);
        }
    }

    private void inlineVast(JsonObject json) throws IOException {
        JsonElement video = json.get("video");
        if (video != null && video.getAsString().endsWith(".xml")) {
            json.addProperty("video", withBase(Files.readString(dataDirectory.resolve(video.getAsString()))));
        }
    }

    private String withBase(String text) {
        return text.replace("{base}", baseUrl());
    }

    private static void respond(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null) exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, code == 204 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
