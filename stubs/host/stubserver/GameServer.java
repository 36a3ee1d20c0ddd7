/*
 * Stands in for the game's origin server, which is not part of this repo. Serves a folder of
 * placeholder game files on 127.0.0.1 with the JDK's HTTP server: each file with an ETag and a
 * content type, "/" as index.html, and "/liste.json" computed from the folder as
 * {"f": {"<path>": {"t": etag, "n": size}}} (every file but surum.json). Missing paths and paths
 * leaving the folder get 404. `requests` records "METHOD /path" of every request.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

/**
 * Each request is recorded, then answered from the folder or from the listing built on each call.
 * Methods other than GET and HEAD get 405. HEAD sends only the headers, with the length. A file's
 * ETag is its SHA-256's first 16 hex digits in quotes, the same value the listing gives as "t".
 * The server is started by the constructor and runs until stop.
 */
public final class GameServer {

  public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
  private final Path root;
  private final HttpServer server;

  public GameServer(File root, int port) {
    try {
      this.root = root.getCanonicalFile().toPath();
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    server.createContext("/", this::handle);
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public String origin() {
    return "http://127.0.0.1:" + port();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange ex) throws IOException {
    String method = ex.getRequestMethod();
    String path = ex.getRequestURI().getPath();
    requests.add(method + " " + path);
    byte[] body = null;
    String type = "application/json";
    String etag = null;
    if (path.equals("/liste.json")) {
      body = listing().getBytes(StandardCharsets.UTF_8);
    } else {
      Path file = root.resolve(path.equals("/") ? "index.html" : path.substring(1)).normalize();
      if (file.startsWith(root) && Files.isRegularFile(file)) {
        body = Files.readAllBytes(file);
        etag = etag(body);
        type = typeOf(file.getFileName().toString());
      }
    }
    if (body == null || !(method.equals("GET") || method.equals("HEAD"))) {
      ex.sendResponseHeaders(body == null ? 404 : 405, -1);
      ex.close();
      return;
    }
    ex.getResponseHeaders().set("Content-Type", type);
    if (etag != null) {
      ex.getResponseHeaders().set("ETag", etag);
    }
    if (method.equals("HEAD")) {
      ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
      ex.sendResponseHeaders(200, -1);
    } else {
      ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
      try (OutputStream out = ex.getResponseBody()) {
        out.write(body);
      }
    }
    ex.close();
  }

  private String listing() throws IOException {
    StringBuilder sb = new StringBuilder("{\"f\": {");
    try (Stream<Path> files = Files.walk(root)) {
      for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
        String rel = root.relativize(file).toString().replace(File.separatorChar, '/');
        if (rel.equals("surum.json")) {
          continue;
        }
        if (sb.charAt(sb.length() - 1) != '{') {
          sb.append(", ");
        }
        byte[] bytes = Files.readAllBytes(file);
        sb.append(quote(rel)).append(": {\"t\": ").append(quote(etag(bytes)))
            .append(", \"n\": ").append(bytes.length).append('}');
      }
    }
    return sb.append("}}").toString();
  }

  private static String quote(String s) {
    return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
  }

  private static String etag(byte[] bytes) {
    try {
      StringBuilder hex = new StringBuilder("\"");
      for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
        hex.append(String.format("%02x", b));
      }
      return hex.substring(0, 17) + "\"";
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static String typeOf(String name) {
    String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
    switch (ext) {
      case "html": return "text/html; charset=utf-8";
      case "js": return "text/javascript; charset=utf-8";
      case "css": return "text/css; charset=utf-8";
      case "json": return "application/json";
      case "png": return "image/png";
      case "apk": return "application/vnd.android.package-archive";
      default: return "application/octet-stream";
    }
  }

  public static void main(String[] args) {
    GameServer server = new GameServer(new File(args[0]), Integer.parseInt(args[1]));
    System.out.println("stand-in game server at " + server.origin());
  }
}
