// Stand-in for the event-signature API (stubs/event-signature-server) that
// BlueshiftNotificationService asks before it identifies a user to Blueshift. It listens on
// 127.0.0.1 and, for the customer that asks (the X-Cookie-Id the app sends), issues a
// verification key (one per customer, kept) and signs the two with its own secret (HMAC-SHA256).
// Tests and runs start it; the app's eventSignatureUrl setting points at it.
package eventsignature;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class EventSignatureServer implements Closeable {
  private final HttpServer server;
  private final byte[] secret = new byte[32];
  private final Map<String, String> verificationKeys = new ConcurrentHashMap<>();

  public EventSignatureServer(int port) throws IOException {
    new SecureRandom().nextBytes(secret);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  private void handle(HttpExchange exchange) throws IOException {
    String customerId = exchange.getRequestHeaders().getFirst("X-Cookie-Id");
    String body;
    int status;
    if (!"GET".equals(exchange.getRequestMethod()) || customerId == null || customerId.isEmpty()) {
      status = 400;
      body = "{\"data\":null,\"error\":\"a GET with X-Cookie-Id is required\"}";
    } else {
      String key = verificationKeys.computeIfAbsent(customerId, id -> UUID.randomUUID().toString());
      status = 200;
      body = "{\"data\":{\"customer_id\":\"" + customerId + "\",\"verification_key\":\"" + key
          + "\",\"event_signature\":\"" + sign(customerId, key) + "\"},\"error\":null}";
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private String sign(String customerId, String verificationKey) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(secret, "HmacSHA256"));
      StringBuilder hex = new StringBuilder();
      for (byte b : mac.doFinal((customerId + ":" + verificationKey).getBytes(StandardCharsets.UTF_8))) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Whether this server issued the signature for that customer and key. */
  public boolean verify(String customerId, String verificationKey, String signature) {
    return verificationKey.equals(verificationKeys.get(customerId)) && sign(customerId, verificationKey).equals(signature);
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
