/*
 * Sends one message to the user's AI server and turns the answer into an ApiResult. get builds a
 * single process-wide instance holding the application context. requestReply checks the URL and
 * the network, then builds a GET with query parameters or a request with a body filled from the
 * stored template, and sends it with the saved headers and timeouts. parseReply then takes the
 * configured field out of the JSON answer. testConnectionAsync runs the same path on its own
 * thread with a fixed sender and message, logs the outcome to HistoryManager and posts it to the
 * main thread.
 */
package com.dorralio.autoia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.SSLException;

/**
 * Cliente HTTP del servidor de IA del usuario.
 *
 * <p>Construye la petición con la configuración guardada (URL https, método, Content-Type,
 * token, cabeceras extra, plantilla del cuerpo y tiempos de espera) y lee la respuesta del campo
 * configurado del objeto JSON devuelto. Los errores son textos breves en español; los de red
 * empiezan por "Sin conexión", "Tiempo de espera" o "Error de red" para que MessageProcessor los
 * reintente.
 */
public final class ApiClient {

    /** Resultado de una petición: la respuesta de la IA o el motivo del fallo. */
    public static final class ApiResult {
        /**
         * Set only through ok and fail: on success reply holds the answer and error is null, and
         * on failure the reverse.
         */
        public final boolean success;
        public final String reply;
        public final String error;

        private ApiResult(boolean success, String reply, String error) {
            this.success = success;
            this.reply = reply;
            this.error = error;
        }

        static ApiResult ok(String reply) { return new ApiResult(true, reply, null); }
        static ApiResult fail(String error) { return new ApiResult(false, null, error); }
    }

    /** Recibe el resultado de una prueba en el hilo principal. */
    public interface Callback {
        void onResult(ApiResult result);
    }

    /**
     * Fixed sender and message for testConnectionAsync, so a test request has the same shape as a
     * real one.
     */
    private static final String TEST_SENDER = "Prueba AutoIA";
    private static final String TEST_MESSAGE = "Hola, esto es un mensaje de prueba de AutoIA.";

    /**
     * Volatile so that the double-checked locking in get never hands out a partly built instance.
     */
    private static volatile ApiClient instance;

    private final Context appContext;
    private final Handler main = new Handler(Looper.getMainLooper());

    public static ApiClient get(Context context) {
        ApiClient local = instance;
        if (local == null) {
            synchronized (ApiClient.class) {
                local = instance;
                if (local == null) {
                    // Keeps the application context rather than the caller's, because the static
                    // instance outlives any single screen.
                    local = new ApiClient(context.getApplicationContext());
                    instance = local;
                }
            }
        }
        return local;
    }

    private ApiClient(Context context) {
        this.appContext = context;
    }

    /** URL con esquema https y un host. */
    public static boolean isValidHttpsUrl(String url) {
        if (url == null) return false;
        try {
            URL u = new URL(url.trim());
            return "https".equalsIgnoreCase(u.getProtocol()) && !u.getHost().isEmpty();
        } catch (IOException e) {
            return false;
        }
    }

    /** La red activa ofrece acceso a Internet. */
    public boolean hasInternet() {
        try {
            // Any failure, including a null service, counts as no Internet, so requestReply
            // returns its no-connection error.
            ConnectivityManager cm = appContext.getSystemService(ConnectivityManager.class);
            Network active = cm == null ? null : cm.getActiveNetwork();
            if (active == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(active);
            return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Pide una respuesta a la IA. Bloqueante: solo desde hilos secundarios. */
    public ApiResult requestReply(SettingsManager settings, String sender, String message) {
        String url = settings.getApiUrl();
        if (!isValidHttpsUrl(url)) {
            return ApiResult.fail("URL del servidor no válida: debe empezar por https://");
        }
        if (!hasInternet()) {
            return ApiResult.fail("Sin conexión a Internet");
        }
        // The verb comes from normalizeMethod, and every verb except GET sends a body.
        String method = SettingsManager.normalizeMethod(settings.getApiMethod());
        // When the sender setting is off the sender is blanked, so it appears neither in the query
        // nor in the body.
        String who = settings.isIncludeSender() && sender != null ? sender : "";
        String text = message == null ? "" : message;
        boolean withBody = !"GET".equals(method);

        HttpURLConnection conn = null;
        try {
            String target = url.trim();
            if (!withBody) {
                target += (target.contains("?") ? "&" : "?")
                        + encode(settings.getMessageField()) + "=" + encode(text)
                        + "&" + encode(settings.getSenderField()) + "=" + encode(who);
            }
            conn = (HttpURLConnection) new URL(target).openConnection();
            conn.setRequestMethod(method);
            // Settings hold seconds and the connection wants milliseconds, so 15 becomes 15000.
            conn.setConnectTimeout(settings.getConnectTimeoutSec() * 1000);
            conn.setReadTimeout(settings.getReadTimeoutSec() * 1000);
            conn.setRequestProperty("Accept", "application/json");
            String token = settings.getToken();
            // An empty token sends no auth header at all; the header's name comes from settings.
            if (!token.isEmpty()) conn.setRequestProperty(settings.getTokenHeaderName(), token);
            // Extra headers are set after Accept and the token, so one with the same name replaces
            // them, while Content-Type, set later for bodies, overrides an extra header of that
            // name.
            for (Map.Entry<String, String> h : settings.getHeaders().entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
            if (withBody) {
                // Remitente antes que mensaje: el texto del mensaje no se vuelve a examinar.
                String body = settings.getRequestTemplate()
                        .replace("{{sender}}", jsonEscape(who))
                        .replace(settings.getSenderPlaceholder(), jsonEscape(who))
                        .replace("{{message}}", jsonEscape(text));
                // Encoded before streaming so that the fixed length is the UTF-8 byte count, not
                // the char count: "María" has 5 chars but 6 bytes.
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", settings.getContentType());
                conn.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(bytes);
                }
            }
            // This call sends the request, so timeouts and refused connections surface here or
            // from getOutputStream as the exceptions caught below.
            int code = conn.getResponseCode();
            // Codes of 400 and up carry their body in the error stream; readAll turns a null
            // stream into "".
            String answer = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            // Any code outside 2xx fails, 3xx included, with at most 200 chars of the body
            // appended.
            if (code < 200 || code >= 300) {
                return ApiResult.fail("El servidor respondió con el código HTTP " + code
                        + (answer.isEmpty() ? "" : ": " + shorten(answer)));
            }
            return parseReply(answer, settings.getReplyField());
        } catch (SocketTimeoutException e) {
            return ApiResult.fail("Tiempo de espera agotado al contactar con el servidor");
        } catch (UnknownHostException e) {
            return ApiResult.fail("Error de red: no se encuentra el servidor " + e.getMessage());
        } catch (ConnectException e) {
            return ApiResult.fail("Error de red: el servidor rechazó la conexión");
        } catch (SSLException e) {
            return ApiResult.fail("Error de seguridad TLS: el certificado del servidor no es de confianza");
        } catch (IOException e) {
            return ApiResult.fail("Error de red: " + (e.getMessage() != null
                    ? e.getMessage() : e.getClass().getSimpleName()));
        } finally {
            // Runs on every return path, failures included.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Rejects, in order, text that is not a JSON object, a missing or null field, and a value that
     * is blank after trimming. For example, {"reply":"  "} with field reply fails as empty.
     */
    private static ApiResult parseReply(String answer, String replyField) {
        JSONObject json;
        try {
            json = new JSONObject(answer);
        } catch (Throwable t) {
            return ApiResult.fail("La respuesta del servidor no es un objeto JSON");
        }
        if (!json.has(replyField) || json.isNull(replyField)) {
            return ApiResult.fail("La respuesta no contiene el campo «" + replyField + "»");
        }
        // optString turns non-string values into text, so {"reply":42} gives the reply "42".
        String reply = json.optString(replyField, "").trim();
        if (reply.isEmpty()) {
            return ApiResult.fail("El campo «" + replyField + "» de la respuesta está vacío");
        }
        return ApiResult.ok(reply);
    }

    /**
     * Envía un mensaje de prueba con la configuración guardada, anota el resultado en el log y
     * entrega el resultado en el hilo principal.
     */
    public void testConnectionAsync(Callback callback) {
        new Thread(() -> {
            // A new SettingsManager on the application context reads the settings as saved at the
            // time of the test.
            ApiResult r = requestReply(new SettingsManager(appContext), TEST_SENDER, TEST_MESSAGE);
            HistoryManager history = HistoryManager.get(appContext);
            if (r.success) history.log("INFO", "Prueba del servidor correcta: " + shorten(r.reply));
            else history.log("ERROR", "Prueba del servidor fallida: " + r.error);
            // Posted so the callback can touch views; it is posted after a failure too.
            main.post(() -> callback.onResult(r));
        }, "autoia-api-test").start();
    }

    /**
     * JSONObject.quote wraps the escaped text in double quotes, and those are cut because the
     * template supplies its own, so Di "hola" becomes Di \"hola\".
     */
    private static String jsonEscape(String s) {
        String q = JSONObject.quote(s);
        return q.substring(1, q.length() - 1);
    }

    /**
     * Form encoding, so a space becomes +.
     */
    private static String encode(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** The whole body as UTF-8 text, trimmed; "" for no stream. */
    static String readAll(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
            // Trimmed, so a body of only whitespace counts as empty for callers.
            return out.toString("UTF-8").trim();
        }
    }

    private static String shorten(String s) {
        // Cuts at 200 chars and appends an ellipsis; shorter text comes back unchanged.
        return s.length() > 200 ? s.substring(0, 200) + "…" : s;
    }
}
