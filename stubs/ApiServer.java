/*
 * Stand-in for the SDK's server, which can't be had here: a small in-memory server on the JDK's
 * com.sun.net.httpserver that does the work of each path the SDK calls. Tests start it in-process;
 * `main` starts it by hand with a data file and a port.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {
    private static final int PAGE_SIZE = 20;

    private final JSONObject data;
    private final Map<String, JSONObject> cards = new LinkedHashMap<>();
    private final List<JSONObject> sessions = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    /**
     * Serves the data's "cards", "content" and "messages".
     */
    public ApiServer(JSONObject data) throws JSONException {
        this.data = data;
        final JSONArray list = data.getJSONArray("cards");
        for (int i = 0; i < list.length(); i++) {
            final JSONObject card = list.getJSONObject(i);
            cards.put(card.getString("id"), card.put("read", card.optBoolean("read")));
        }
    }

    public static void main(String[] args) throws Exception {
        final String file = args.length > 0 ? args[0] : "stubs/data.json";
        final int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        final ApiServer server = new ApiServer(new JSONObject(Files.readString(Path.of(file))));
        System.out.println("Listening on port " + server.start(port));
    }

    /**
     * Starts on the port, 0 for a free one, and returns the port it is bound to.
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The session payloads received, oldest first.
     */
    public List<JSONObject> getSessions() {
        return sessions;
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        int status = 200;
        JSONObject answer;
        try {
            final String text =
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            final JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
            System.out.println(route + " " + body);
            answer = answer(route, body);
            if (answer == null) {
                status = 404;
                answer = new JSONObject().put("error", "no such path: " + route);
            }
        } catch (JSONException e) {
            status = 400;
            answer = new JSONObject(Map.of("error", String.valueOf(e.getMessage())));
        }
        final byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String route, JSONObject body) throws JSONException {
        switch (route) {
            case "POST /api/v1/psinoza/messages":
                return new JSONObject().put("data", new JSONArray(cards.values()));
            case "PATCH /api/v1/psinoza/read":
            case "PATCH /api/v1/psinoza/unread":
            case "PATCH /api/v1/psinoza/delete":
                final JSONArray items = body.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    final String id = items.getString(i);
                    if (route.endsWith("delete")) {
                        cards.remove(id);
                    } else if (cards.containsKey(id)) {
                        cards.get(id).put("read", route.endsWith("/read"));
                    }
                }
                return new JSONObject().put("items", items);
            case "POST /api/v1/session/stop":
                sessions.add(body);
                return new JSONObject();
            case "POST /api/v1/contents":
                return data.getJSONObject("content");
            case "POST /api/v1/message-center":
                return messages(body);
            default:
                return null;
        }
    }

    /**
     * The messages dated from start_date to end_date, PAGE_SIZE a page, page 1 first.
     */
    private JSONObject messages(JSONObject body) throws JSONException {
        final long start = body.getLong("start_date");
        final long end = body.getLong("end_date");
        final List<JSONObject> matching = new ArrayList<>();
        final JSONArray all = data.getJSONArray("messages");
        for (int i = 0; i < all.length(); i++) {
            final long date = all.getJSONObject(i).getLong("date");
            if (date >= start && date <= end) {
                matching.add(all.getJSONObject(i));
            }
        }
        final int from = Math.max(0, (body.getInt("page") - 1) * PAGE_SIZE);
        final int to = Math.min(matching.size(), from + PAGE_SIZE);
        return new JSONObject().put("messages",
                new JSONArray(from < to ? matching.subList(from, to) : List.of()));
    }
}
