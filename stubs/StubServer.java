// Stand-in servers (not the real services): one HTTPS server on 127.0.0.1:443 that answers for the
// app's fixed hosts, picking the stand-in by the request's Host header. The app reaches it unchanged
// through the JVM hosts file (stubs/hosts) and a trust store for its self-signed certificate
// (stubs/stubs-trust.p12), both given in surefire's argLine. Tests call StubServer.start();
// by hand: bash stubs/run.sh.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    /** Host name → the stand-in that answers for it. */
    static final Map<String, HttpHandler> HOSTS = new LinkedHashMap<>();

    static {
        HOSTS.put("api.activation.example", new LicenceStub());
        HOSTS.put("api.sync-service.example", new CloudStub());
        HOSTS.put("ai.stub.example", new AiStub());
        HOSTS.put("app-host.example", new UpdateStub());
        RailStub rail = new RailStub();
        for (String host : RailStub.hosts()) HOSTS.put(host, rail);
        OmdbStub omdb = new OmdbStub();
        HOSTS.put("www.omdbapi.com", omdb);
        HOSTS.put("img.omdbapi.com", omdb);
    }

    private static HttpsServer server;

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir() + "/stubs.p12")) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s;
        try {
            s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException e) {
            return; // already serving: started by another test class loader or by hand
        }
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", StubServer::dispatch);
        s.start();
        server = s;
    }

    /** The stubs/ folder: the working directory's, or -Dstubs.dir. */
    static String dir() {
        return System.getProperty("stubs.dir", "stubs");
    }

    private static void dispatch(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        HttpHandler h = HOSTS.get(host);
        try {
            if (h == null) send(ex, 404, "{\"code\":\"NO_HOST\",\"message\":\"unknown host " + host + "\"}");
            else h.handle(ex);
        } catch (RuntimeException e) {
            send(ex, 500, "{\"code\":\"STUB_ERROR\",\"message\":\"" + e + "\"}");
        } finally {
            ex.close();
        }
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange ex, int status, String json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in servers on https://127.0.0.1:443 for " + HOSTS.keySet());
    }
}
