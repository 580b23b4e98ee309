/*
 * Stand-in (stubs/) for the licence server, which cannot be had here. It ALWAYS refuses: every
 * check gets HTTP 403 {"ok":false,"status":"invalid","error":"..."}; no key is ever accepted.
 * It listens on 127.0.0.1 at /licencia/check and is not part of the app.
 * Alone: javac -d target/stubs stubs/stub/*.java && java -cp target/stubs stub.LicenseServer 8790
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class LicenseServer {

    static final String PATH = "/licencia/check";
    static final String REFUSAL = "La clave de licencia no es válida o no está registrada.";

    private final HttpServer server;

    private LicenseServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the stand-in on 127.0.0.1; port 0 picks any free port. */
    public static LicenseServer start(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext(PATH, LicenseServer::handle);
        s.start();
        return new LicenseServer(s);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://localhost:" + port() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code;
        String answer;
        try {
            Map<String, String> req = Json.parseObject(body);
            System.out.println("Licencia comprobada: clave=" + req.get("key")
                    + " dispositivo=" + req.get("device") + " -> rechazada");
            code = 403;
            answer = "{\"ok\":false,\"status\":\"invalid\",\"error\":" + Json.quote(REFUSAL) + "}";
        } catch (RuntimeException e) {
            code = 400;
            answer = "{\"ok\":false,\"status\":\"bad_request\",\"error\":"
                    + Json.quote("La petición de licencia no es un JSON válido.") + "}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8790;
        LicenseServer s = start(port);
        // The server's own thread keeps the process running after main returns.
        System.out.println("Servidor de licencias (sustituto, siempre rechaza) en " + s.url());
    }
}
