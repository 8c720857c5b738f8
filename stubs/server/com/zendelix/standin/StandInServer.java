// Stand-in for the SDK's remote hosts (content API, routing / elevation hosts, reverse geocoding):
// one HTTPS server on localhost with a generated certificate that this JVM trusts.
package com.zendelix.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.tls.HeldCertificate;

import org.conscrypt.Conscrypt;

/**
 * Start with {@link #start()} (idempotent per JVM, also across Robolectric's class loaders), add
 * endpoints with {@link #route}. Each class loader that calls start() gets its own routes and
 * state; the HTTPS socket is shared and serves the routes of the loader that called start() last.
 */
public final class StandInServer {

  /** An endpoint. Throw {@link HttpError} for an error status. */
  public interface Handler {
    void handle(Exchange ex) throws Exception;
  }

  public static final class HttpError extends RuntimeException {
    public final int status;

    public HttpError(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  /** The valid API keys and their project ids (the app's manifest). */
  public static final Map<String, String> API_KEYS = Map.of("MOUNTNPASS-LOCAL", "api-mountnpass");
  public static final ObjectMapper JSON = new ObjectMapper();
  static final char[] PASSWORD = "standin".toCharArray();

  private static StandInServer instance;

  public final int port;
  private final List<Route> routes = new ArrayList<>();
  private final Map<String, Object> state = new ConcurrentHashMap<>();
  private final Map<String, JsonNode> data = new ConcurrentHashMap<>();
  private final HttpHandler dispatcher = this::dispatch;
  private final boolean remote;

  private StandInServer(int port, boolean remote) {
    this.port = port;
    this.remote = remote;
    route("GET", "/standin/ping", ex -> ex.text(200, "standin"));
    route("POST", "/standin/reset", ex -> { reset(); ex.status(204); });
    // each group of endpoints installs its routes here
    SyncServices.install(this);
    GeoServices.install(this);
    CommunityServices.install(this);
    ContentServices.install(this);
  }

  public static int port() {
    return Integer.getInteger("standin.port", 8443);
  }

  /** "localhost:port", the value of the manifest's apiServer / serviceHost settings. */
  public String host() {
    return "localhost:" + port;
  }

  public String url(String pathAndQuery) {
    return "https://" + host() + pathAndQuery;
  }

  /** Starts the server (or finds the running one) and makes this JVM trust its certificate. */
  public static synchronized StandInServer start() {
    int port = port();
    String key = "standin.server." + port;
    Map<Object, Object> shared = System.getProperties();
    HttpsServer server = (HttpsServer) shared.get(key);
    if (instance == null) {
      boolean remote = false;
      if (server == null) {
        try {
          server = bind(port);
          shared.put(key, server);
        } catch (BindException e) {
          remote = true;
        } catch (Exception e) {
          throw new IllegalStateException("stand-in server: " + e, e);
        }
      }
      instance = new StandInServer(port, remote);
    }
    trust(keyStoreFile(port));
    if (instance.remote) {
      instance.ping();
    } else if (shared.get(key + ".handler") != instance.dispatcher) {
      try {
        server.removeContext("/");
      } catch (IllegalArgumentException none) {
        // the first loader: no context yet
      }
      server.createContext("/", instance.dispatcher);
      shared.put(key + ".handler", instance.dispatcher);
    }
    return instance;
  }

  public static void main(String[] args) throws InterruptedException {
    StandInServer s = start();
    System.out.println("stand-in server on https://" + s.host() + " (trust store " + keyStoreFile(s.port) + ")");
    Thread.currentThread().join();
  }

  /** Adds an endpoint; pattern segments in braces are path parameters ({@link Exchange#param}). */
  public synchronized void route(String method, String pattern, Handler handler) {
    routes.add(new Route(method, pattern, handler));
  }

  /** State kept until {@link #reset()}: created by init on first use after a reset. */
  @SuppressWarnings("unchecked")
  public <T> T state(String key, Supplier<T> init) {
    return (T) state.computeIfAbsent(key, k -> init.get());
  }

  public void reset() {
    if (remote) {
      request("POST", "/standin/reset");
    }
    state.clear();
  }

  /** A seed data file under stubs/data (shared: deepCopy() before changing it). */
  public JsonNode data(String name) {
    return data.computeIfAbsent(name, n -> {
      try {
        return JSON.readTree(new File(dataDir(), n));
      } catch (IOException e) {
        throw new IllegalStateException("stand-in data " + n, e);
      }
    });
  }

  static File dataDir() {
    String dir = System.getProperty("standin.data");
    if (dir != null) return new File(dir);
    for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); d != null; d = d.getParentFile()) {
      File f = new File(d, "stubs/data");
      if (f.isDirectory()) return f;
    }
    throw new IllegalStateException("stubs/data not found: set -Dstandin.data");
  }

  /** Rejects a request whose key is unknown (401) or belongs to another project (403). */
  public static void requireKey(Exchange ex, String projectId) {
    String project = API_KEYS.get(ex.query("key"));
    if (project == null) throw new HttpError(401, "invalid api key");
    if (projectId == null) projectId = ex.query("proj");
    if (!project.equals(projectId)) throw new HttpError(403, "invalid project");
  }

  /** The SDK's envelope of a content list (Response / ContentsAnswer). */
  public static ObjectNode answer(JsonNode... contents) {
    ObjectNode answer = JSON.createObjectNode();
    answer.putObject("answer").putArray("contents").addAll(Arrays.asList(contents));
    return answer;
  }

  /** An error answer (BaseAnswer's errors). */
  public static Map<String, Object> error(int code, String message) {
    return Map.of("answer", Map.of("errors", List.of(Map.of("code", String.valueOf(code), "message", String.valueOf(message)))));
  }

  // Internal ------------------------------------------------------------------------------------

  private record Route(String method, Pattern pattern, List<String> names, int literals, Handler handler) {
    Route(String method, String pattern, Handler handler) {
      this(method, compile(pattern), names(pattern), pattern.replaceAll("\\{[^}]*}", "").length(), handler);
    }

    static Pattern compile(String pattern) {
      StringBuilder re = new StringBuilder();
      for (String part : pattern.split("(?=\\{)|(?<=})")) {
        re.append(part.startsWith("{") ? "([^/]+)" : Pattern.quote(part));
      }
      return Pattern.compile(re.toString());
    }

    int score(String requestMethod) {
      return (method.equals(requestMethod) ? 100000 : 0) + literals;
    }

    static List<String> names(String pattern) {
      List<String> names = new ArrayList<>();
      Matcher m = Pattern.compile("\\{([^}]*)}").matcher(pattern);
      while (m.find()) names.add(m.group(1));
      return names;
    }
  }

  private void dispatch(HttpExchange http) throws IOException {
    Exchange ex = new Exchange(http);
    try {
      Route best = null;
      Matcher found = null;
      synchronized (this) {
        for (Route r : routes) {
          Matcher m = r.pattern.matcher(ex.path());
          if (m.matches() && (best == null || r.score(ex.method()) > best.score(ex.method()))) {
            best = r;
            found = m;
          }
        }
      }
      String[] parts = ex.path().split("/");
      if (ex.path().startsWith("/api/v2/project/")) requireKey(ex, parts.length > 4 ? parts[4] : "");
      if (best == null) throw new HttpError(404, "no such endpoint: " + ex.path());
      if (!best.method.equals(ex.method())) throw new HttpError(405, ex.method() + " not allowed");
      for (int i = 0; i < best.names.size(); i++) {
        ex.params.put(best.names.get(i), found.group(i + 1));
      }
      best.handler.handle(ex);
    } catch (HttpError e) {
      if (!ex.sent) ex.json(e.status, error(e.status, e.getMessage()));
    } catch (Exception e) {
      e.printStackTrace();
      if (!ex.sent) ex.json(500, error(500, String.valueOf(e)));
    } finally {
      http.close();
    }
  }

  static File keyStoreFile(int port) {
    return new File(System.getProperty("java.io.tmpdir"), "standin-" + port + ".p12");
  }

  /** Binds the port, then reuses (or generates) the certificate in the key store file. */
  private static HttpsServer bind(int port) throws Exception {
    HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 50);
    File file = keyStoreFile(port);
    KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
    try (InputStream in = new FileInputStream(file)) {
      ks.load(in, PASSWORD);
      ((java.security.cert.X509Certificate) ks.getCertificate("ca")).checkValidity(new Date(System.currentTimeMillis() + 86400000L));
    } catch (Exception e) {
      HeldCertificate held = new HeldCertificate.Builder()
          .commonName("localhost").addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1")
          .duration(3650, TimeUnit.DAYS).build();
      ks.load(null, null);
      ks.setKeyEntry("server", held.keyPair().getPrivate(), PASSWORD, new Certificate[] {held.certificate()});
      ks.setCertificateEntry("ca", held.certificate());
      File tmp = File.createTempFile("standin", ".p12", file.getParentFile());
      try (FileOutputStream out = new FileOutputStream(tmp)) {
        ks.store(out, PASSWORD);
      }
      Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
    kmf.init(ks, PASSWORD);
    SSLContext ssl = tlsContext();
    ssl.init(kmf.getKeyManagers(), null, null);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.setExecutor(Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "standin");
      t.setDaemon(true);
      return t;
    }));
    // started from a daemon thread, so the server's dispatcher thread is a daemon too
    Thread starter = new Thread(server::start);
    starter.setDaemon(true);
    starter.start();
    starter.join();
    return server;
  }

  /** This JVM trusts the key store's certificate: OkHttp (trust store properties) and HttpURLConnection. */
  private static void trust(File file) {
    if (file.getPath().equals(System.getProperty("javax.net.ssl.trustStore"))) return;
    try {
      KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
      for (int i = 0; ; i++) {
        try (InputStream in = new FileInputStream(file)) {
          ks.load(in, PASSWORD);
          break;
        } catch (IOException e) {
          if (i == 50) throw e;
          Thread.sleep(100);
        }
      }
      System.setProperty("javax.net.ssl.trustStore", file.getPath());
      System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
      System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
      TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
      tmf.init(ks);
      SSLContext ssl = tlsContext();
      ssl.init(null, tmf.getTrustManagers(), null);
      SSLContext.setDefault(ssl);
      HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    } catch (Exception e) {
      throw new IllegalStateException("stand-in trust store " + file, e);
    }
  }

  /**
   * Conscrypt's TLS: Robolectric puts Conscrypt first among the JVM's providers, and the JDK's own
   * TLS then fails to initialise (its EC groups go through Conscrypt).
   */
  private static SSLContext tlsContext() throws Exception {
    Provider conscrypt = Security.getProvider("Conscrypt");
    return SSLContext.getInstance("TLS", conscrypt != null ? conscrypt : Conscrypt.newProvider());
  }

  private void ping() {
    if (request("GET", "/standin/ping") != 200) {
      throw new IllegalStateException("port " + port + " is in use by another program");
    }
  }

  private int request(String method, String path) {
    try {
      HttpURLConnection c = (HttpURLConnection) new URL(url(path)).openConnection();
      c.setRequestMethod(method);
      int code = c.getResponseCode();
      c.disconnect();
      return code;
    } catch (IOException e) {
      return -1;
    }
  }

  /** One request and its response. */
  public static final class Exchange {
    public final HttpExchange http;
    final Map<String, String> params = new HashMap<>();
    private Map<String, List<String>> query;
    private byte[] body;
    boolean sent;

    Exchange(HttpExchange http) {
      this.http = http;
    }

    public String method() {
      return http.getRequestMethod();
    }

    public String path() {
      return http.getRequestURI().getPath();
    }

    /** A path parameter of the route's pattern. */
    public String param(String name) {
      return params.get(name);
    }

    public String query(String name) {
      List<String> values = queryAll().get(name);
      return values == null ? null : values.get(0);
    }

    public Map<String, List<String>> queryAll() {
      if (query == null) query = decodeForm(http.getRequestURI().getRawQuery());
      return query;
    }

    public String header(String name) {
      return http.getRequestHeaders().getFirst(name);
    }

    public byte[] body() throws IOException {
      if (body == null) body = http.getRequestBody().readAllBytes();
      return body;
    }

    public String bodyText() throws IOException {
      return new String(body(), StandardCharsets.UTF_8);
    }

    public JsonNode bodyJson() throws IOException {
      return JSON.readTree(body());
    }

    /** An application/x-www-form-urlencoded body. */
    public Map<String, List<String>> form() throws IOException {
      return decodeForm(bodyText());
    }

    public Exchange header(String name, String value) {
      http.getResponseHeaders().set(name, value);
      return this;
    }

    public void send(int status, String contentType, byte[] bytes) throws IOException {
      sent = true;
      if (contentType != null) header("Content-Type", contentType);
      boolean empty = bytes.length == 0 || status == 304 || status == 204 || "HEAD".equals(method());
      http.sendResponseHeaders(status, empty ? -1 : bytes.length);
      if (!empty) http.getResponseBody().write(bytes);
    }

    public void status(int status) throws IOException {
      send(status, null, new byte[0]);
    }

    public void text(int status, String text) throws IOException {
      send(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public void json(int status, Object body) throws IOException {
      send(status, "application/json; charset=utf-8", JSON.writeValueAsBytes(body));
    }

    /**
     * Sends the JSON body with an ETag (its hash), Last-Modified and Cache-Control (if not null);
     * answers 304 without a body when If-None-Match or If-Modified-Since shows the client has it.
     */
    public void jsonCached(Object body, long lastModified, String cacheControl) throws Exception {
      byte[] bytes = JSON.writeValueAsBytes(body);
      StringBuilder etag = new StringBuilder("\"");
      for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) etag.append(String.format("%02x", b));
      header("ETag", etag.append('"').toString());
      SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
      date.setTimeZone(TimeZone.getTimeZone("GMT"));
      header("Last-Modified", date.format(new Date(lastModified)));
      if (cacheControl != null) header("Cache-Control", cacheControl);
      String inm = header("If-None-Match");
      String ims = header("If-Modified-Since");
      boolean fresh = inm != null ? inm.contains(etag)
          : ims != null && lastModified / 1000 <= date.parse(ims).getTime() / 1000;
      if (fresh) status(304);
      else send(200, "application/json; charset=utf-8", bytes);
    }

    static Map<String, List<String>> decodeForm(String raw) {
      Map<String, List<String>> map = new LinkedHashMap<>();
      if (raw == null || raw.isEmpty()) return map;
      for (String pair : raw.split("&")) {
        int eq = pair.indexOf('=');
        String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
        String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        map.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
      }
      return map;
    }
  }
}
