package com.dorralio.autoia;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Cliente del servidor de licencias: envía la clave y el identificador del
 * dispositivo y devuelve la respuesta del servidor.
 *
 * <p>La llamada es bloqueante; quien la usa la ejecuta en un hilo secundario.
 * La dirección del servidor es una única opción: la propiedad de sistema
 * {@code autoia.license.url} (por defecto, el sustituto local).
 */
public final class LicenseClient {

    /** Propiedad de sistema con la URL del servidor de licencias. */
    public static final String PROP_URL = "autoia.license.url";
    /** Dirección por defecto: esta misma máquina, donde escucha el sustituto. */
    public static final String DEFAULT_URL = "http://localhost:8790/licencia/check";

    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 15_000;

    /** Resultado de una comprobación, tal como lo leen MainActivity y ActivationActivity. */
    public static final class CheckResult {
        /** true solo si el servidor acepta la licencia. */
        public boolean ok;
        /** "ok", "empty", "network" o el estado de rechazo del servidor. */
        public String status = "";
        /** Texto breve en español para el usuario cuando ok es false. */
        public String error = "";
        public String name = "";
        public long expiresMs;
        public boolean lifetime;

        static CheckResult failure(String status, String error) {
            CheckResult r = new CheckResult();
            r.status = status;
            r.error = error;
            return r;
        }
    }

    public LicenseClient() {
    }

    /** Comprueba la clave contra el servidor. Bloqueante. */
    public CheckResult check(String key, String deviceId) {
        // A blank key never reaches the server.
        if (key == null || key.trim().isEmpty()) {
            return CheckResult.failure("empty", "Introduce una clave de licencia.");
        }
        HttpURLConnection conn = null;
        try {
            // Read on every check, so tests can point it at their own port.
            URL url = new URL(System.getProperty(PROP_URL, DEFAULT_URL));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");

            JSONObject req = new JSONObject();
            req.put("key", key);
            req.put("device", deviceId == null ? "" : deviceId);
            byte[] out = req.toString().getBytes(StandardCharsets.UTF_8);
            // No streaming mode: in it a 401 answer would lose its body.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(out);
            }

            int code = conn.getResponseCode();
            if (code >= 500) {
                return CheckResult.failure("network",
                        "El servidor de licencias no está disponible (HTTP " + code
                                + "). Inténtalo más tarde.");
            }
            // A refusal (4xx) carries its JSON answer in the error stream.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String body = ApiClient.readAll(in);
            if (body.isEmpty()) {
                return CheckResult.failure("empty", "El servidor de licencias no envió ninguna respuesta.");
            }

            // A body that is not a JSON object throws here and counts as a network failure.
            JSONObject o = new JSONObject(body);
            CheckResult r = new CheckResult();
            r.ok = code < 400 && o.optBoolean("ok", false);
            r.name = o.optString("name", "");
            r.expiresMs = o.optLong("expires", 0L);
            r.lifetime = o.optBoolean("lifetime", false);
            String status = o.optString("status", "").trim();
            if (r.ok) {
                r.status = status.isEmpty() ? "ok" : status;
                r.error = "";
            } else {
                r.status = status.isEmpty() ? "rejected" : status;
                String error = o.optString("error", "").trim();
                r.error = error.isEmpty() ? "El servidor de licencias ha rechazado la clave." : error;
            }
            return r;
        } catch (Exception e) {
            // Unreachable server, timeout, bad address or unreadable answer.
            return CheckResult.failure("network",
                    "No se pudo contactar con el servidor de licencias. "
                            + "Comprueba tu conexión e inténtalo de nuevo.");
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
