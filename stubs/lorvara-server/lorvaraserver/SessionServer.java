// Stand-in for the Lorvara device-session API (stubs/lorvara-server) that LorvaraClient posts to.
// It listens on 127.0.0.1: a posted session (which needs the X-Public-Key header) gets a new id
// and keeps its devices and details; details posted to a session's id are added to it. Tests and
// runs start it; the lorvaraUrl system property points the app at it.
package lorvaraserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SessionServer implements Closeable {
  /** One session: the devices it was started with and every detail posted to it. */
  public static final class Session {
    public final JSONArray devices;
    public final List<JSONObject> details = new ArrayList<>();

    Session(JSONArray devices) {
      this.devices = devices;
    }
  }

  private static final Pattern DETAIL = Pattern.compile("/api/v2\\.0/session/([^/]+)/detail");
  private final HttpServer server;
  private final Map<String, Session> sessions = new ConcurrentHashMap<>();

  public SessionServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/api/v2.0/session", this::handle);
    server.start();
  }

  public Session session(String id) {
    return sessions.get(id);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    Matcher detail = DETAIL.matcher(path);
    try {
      String key = exchange.getRequestHeaders().getFirst("X-Public-Key");
      if (!"POST".equals(exchange.getRequestMethod()) || key == null || key.isEmpty()) {
        respond(exchange, 401, "{\"Error\":\"a POST with X-Public-Key is required\"}");
        return;
      }
      JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      if (path.equals("/api/v2.0/session")) {
        String id = UUID.randomUUID().toString();
        Session session = new Session(body.getJSONArray("Devices"));
        JSONArray details = body.getJSONArray("Details");
        for (int i = 0; i < details.length(); i++) session.details.add(details.getJSONObject(i));
        sessions.put(id, session);
        respond(exchange, 201, "{\"SessionId\":\"" + id + "\"}");
      } else if (detail.matches() && sessions.containsKey(detail.group(1))) {
        sessions.get(detail.group(1)).details.add(body);
        respond(exchange, 201, "{\"SessionId\":\"" + detail.group(1) + "\"}");
      } else {
        respond(exchange, 404, "{\"Error\":\"no such session\"}");
      }
    } catch (JSONException e) {
      respond(exchange, 400, "{\"Error\":\"invalid session data\"}");
    }
  }

  private static void respond(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
