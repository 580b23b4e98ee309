/*
 * Stand-in (stubs/) for the user's own AI server, which can't be had here. A small https server on
 * this machine's loopback with a self-signed certificate made at start by keytool. It accepts the
 * requests that the app's ApiClient sends (any method; a JSON body, or the query parameters of a
 * GET) and answers {"reply": ...} with a reply computed from the sender and the message it got; a
 * request without a message gets HTTP 400. It is not a language model.
 *
 * Run alone: javac -d target/stubs stubs/stub/*.java && java -cp target/stubs stub.AiServer 8443
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class AiServer {

    /** What the last request held, for a test to look at. */
    public static final class Request {
        public final String method, query, body;
        public final Map<String, String> headers = new LinkedHashMap<>();

        Request(String method, String query, String body) {
            this.method = method;
            this.query = query;
            this.body = body;
        }
    }

    private static final char[] PASSWORD = "autoia-stub".toCharArray();

    private final HttpsServer server;
    private final SSLContext ssl;
    private volatile Request last;

    private AiServer(int port) throws Exception {
        ssl = selfSignedContext();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on the port (0 = any free one). */
    public static AiServer start(int port) throws Exception {
        return new AiServer(port);
    }

    public int port() { return server.getAddress().getPort(); }

    public String url() { return "https://localhost:" + port() + "/reply"; }

    /** Trusts this server's certificate: what a client that accepts it must use. */
    public SSLContext sslContext() { return ssl; }

    public Request lastRequest() { return last; }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = ex.getRequestURI().getRawQuery();
        Request req = new Request(ex.getRequestMethod(), query, body);
        ex.getRequestHeaders().forEach((k, v) -> req.headers.put(k.toLowerCase(), String.join(",", v)));
        last = req;

        Map<String, String> fields;
        try {
            fields = body.isBlank() ? parseQuery(query) : Json.parseObject(body);
        } catch (RuntimeException e) {
            send(ex, 400, "{\"error\":" + Json.quote("El cuerpo no es JSON: " + e.getMessage()) + "}");
            return;
        }
        String message = fields.get("message");
        if (message == null || message.isBlank()) {
            send(ex, 400, "{\"error\":\"Falta el campo message\"}");
            return;
        }
        String sender = fields.getOrDefault("sender", "").trim();
        String reply = (sender.isEmpty() ? "Hola" : "Hola " + sender)
                + ", he recibido tu mensaje («" + message.trim() + "», " + message.trim().length()
                + " caracteres). Te respondo en breve.";
        System.out.println("[ai-stub] " + req.method + " de «" + sender + "»: " + message);
        send(ex, 200, "{\"reply\":" + Json.quote(reply) + "}");
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> out = new LinkedHashMap<>();
        if (query == null) return out;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A fresh key pair and self-signed certificate for localhost, made with the JDK's keytool. */
    private static SSLContext selfSignedContext() throws Exception {
        File store = File.createTempFile("ai-stub", ".p12");
        store.delete();
        store.deleteOnExit();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "ai-stub", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "30", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool falló: " + out);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    public static void main(String[] args) throws Exception {
        AiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Servidor de IA de prueba en " + s.url()
                + " (certificado autofirmado: el cliente debe confiar en él)");
    }
}
