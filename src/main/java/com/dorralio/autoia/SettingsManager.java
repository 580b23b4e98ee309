/*
 * Persists the app's configuration and exposes it through typed getters and setters. The
 * constructor writes a default for each seeded key that is still missing, so later reads find
 * stored values. Each setter trims, normalizes or clamps its input before writing. The numeric
 * getters clamp again on read, so values written some other way, for example through raw(), still
 * come back inside the same ranges. The token and extra headers go through a SecureStore created
 * next to the preferences. Headers and ignored senders are kept as JSON strings. Writes use
 * apply(), so they reach disk asynchronously but are visible at once to later reads in the same
 * process.
 */
package com.dorralio.autoia;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Capa única de acceso a la configuración persistente de la app.
 *
 * <p>Los campos no sensibles (URL, método, plantillas de cuerpo, mapeo de campos,
 * timeouts, automatización, filtros, concurrencia, etc.) viven en
 * {@link SharedPreferences}. Los campos sensibles (token y cabeceras HTTP) se
 * guardan a través de {@link SecureStore}.
 *
 * <p>Valores por defecto: POST + {@code Content-Type: application/json; charset=utf-8}
 * + cabecera {@code Authorization} + plantilla
 * {@code {"sender":"{{sender}}","message":"{{message}}"}} + campo de respuesta
 * {@code reply} + timeouts {@code connect=10, read=25}.
 */
public final class SettingsManager {

    /**
     * Name of the SharedPreferences file; renaming it would make every existing installation start
     * over with defaults.
     */
    private static final String PREFS = "autoia_settings";

    // ── Claves no sensibles ──────────────────────────────────────────────
    public static final String K_API_URL = "api_url";
    public static final String K_API_METHOD = "api_method";
    public static final String K_API_CONTENT_TYPE = "api_content_type";
    public static final String K_API_REQUEST_TEMPLATE = "api_request_template";
    public static final String K_API_SENDER_FIELD = "api_sender_field";
    public static final String K_API_MESSAGE_FIELD = "api_message_field";
    public static final String K_API_REPLY_FIELD = "api_reply_field";
    public static final String K_API_CONNECT_TIMEOUT = "api_connect_timeout";
    public static final String K_API_READ_TIMEOUT = "api_read_timeout";
    public static final String K_API_TOKEN_HEADER = "api_token_header";
    public static final String K_API_SEND_PLACEHOLDER = "api_send_placeholder";
    /**
     * This key is not seeded by applyDefaults, so until it is set, isIncludeSender falls back to
     * its getter default of true.
     */
    public static final String K_API_INCLUDE_SENDER = "api_include_sender";

    public static final String K_AUTOMATION_ENABLED = "automation_enabled";
    public static final String K_ENABLE_WHATSAPP = "enable_whatsapp";
    public static final String K_ENABLE_WA_BUSINESS = "enable_wa_business";
    public static final String K_ONLY_PRIVATE = "only_private";
    public static final String K_IGNORE_GROUPS = "ignore_groups";
    /**
     * Not seeded by applyDefaults; getIgnoredSenders reads a missing value as an empty JSON array.
     */
    public static final String K_IGNORED_SENDERS = "ignored_senders";
    public static final String K_FALLBACK_ENABLED = "fallback_enabled";
    /**
     * Not seeded either; getFallbackReply returns an empty string until one is stored.
     */
    public static final String K_FALLBACK_REPLY = "fallback_reply";
    public static final String K_MIN_INTERVAL_MS = "min_interval_ms";
    public static final String K_MAX_CONCURRENCY = "max_concurrency";
    public static final String K_REPLY_MODE = "reply_mode";
    public static final String K_FOREGROUND_SERVICE = "foreground_service";
    /**
     * Not seeded; a missing value reads as false.
     */
    public static final String K_RESTART_HINT_SHOWN = "restart_hint_shown";
    /**
     * Not seeded; a missing value reads as an empty name, which makes isSelfSender always false.
     */
    public static final String K_SELF_NAME_HINTS = "self_name_hints";
    public static final String K_LOG_LEVEL = "log_level";
    public static final String K_TRIM_BODY = "trim_body";
    public static final String K_HISTORY_MAX = "history_max";

    // ── Claves sensibles (guardadas vía SecureStore) ─────────────────────
    public static final String K_API_TOKEN = "api_token";
    public static final String K_API_HEADERS = "api_headers"; // JSON {clave: valor}

    /**
     * These are the only two values setReplyMode stores; any other input becomes MODE_AUTO.
     */
    public static final String MODE_AUTO = "auto";
    public static final String MODE_MANUAL = "manual";

    private static final String DEFAULT_CONTENT_TYPE = "application/json; charset=utf-8";
    private static final String DEFAULT_TEMPLATE =
            "{\"sender\":\"{{sender}}\",\"message\":\"{{message}}\"}";
    private static final String DEFAULT_SENDER_FIELD = "sender";
    private static final String DEFAULT_MESSAGE_FIELD = "message";
    private static final String DEFAULT_REPLY_FIELD = "reply";
    private static final String DEFAULT_METHOD = "POST";
    private static final String DEFAULT_TOKEN_HEADER = "Authorization";

    /**
     * Holds every non-sensitive key; the same instance is returned by raw().
     */
    private final SharedPreferences prefs;
    /**
     * Receives only K_API_TOKEN and K_API_HEADERS.
     */
    private final SecureStore secure;

    /**
     * Uses the application context so the instance does not keep a shorter-lived context, such as
     * an Activity, alive. The defaults are checked on every construction.
     */
    public SettingsManager(Context context) {
        Context app = context.getApplicationContext();
        this.prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.secure = new SecureStore(app);
        applyDefaults();
    }

    /**
     * Writes only keys that are missing, so values already chosen by the user are never
     * overwritten. The editor is committed only if at least one key was added, which avoids a
     * write on every construction. Keys with no line here rely on their getters' fallback values,
     * and each seeded value here matches its getter's fallback.
     */
    private void applyDefaults() {
        SharedPreferences.Editor e = prefs.edit();
        boolean changed = false;
        if (!prefs.contains(K_API_METHOD)) { e.putString(K_API_METHOD, DEFAULT_METHOD); changed = true; }
        if (!prefs.contains(K_API_CONTENT_TYPE)) { e.putString(K_API_CONTENT_TYPE, DEFAULT_CONTENT_TYPE); changed = true; }
        if (!prefs.contains(K_API_REQUEST_TEMPLATE)) { e.putString(K_API_REQUEST_TEMPLATE, DEFAULT_TEMPLATE); changed = true; }
        if (!prefs.contains(K_API_SENDER_FIELD)) { e.putString(K_API_SENDER_FIELD, DEFAULT_SENDER_FIELD); changed = true; }
        if (!prefs.contains(K_API_MESSAGE_FIELD)) { e.putString(K_API_MESSAGE_FIELD, DEFAULT_MESSAGE_FIELD); changed = true; }
        if (!prefs.contains(K_API_REPLY_FIELD)) { e.putString(K_API_REPLY_FIELD, DEFAULT_REPLY_FIELD); changed = true; }
        if (!prefs.contains(K_API_TOKEN_HEADER)) { e.putString(K_API_TOKEN_HEADER, DEFAULT_TOKEN_HEADER); changed = true; }
        if (!prefs.contains(K_API_CONNECT_TIMEOUT)) { e.putInt(K_API_CONNECT_TIMEOUT, 10); changed = true; }
        if (!prefs.contains(K_API_READ_TIMEOUT)) { e.putInt(K_API_READ_TIMEOUT, 25); changed = true; }
        if (!prefs.contains(K_API_SEND_PLACEHOLDER)) { e.putString(K_API_SEND_PLACEHOLDER, "{{sender}}"); changed = true; }
        if (!prefs.contains(K_AUTOMATION_ENABLED)) { e.putBoolean(K_AUTOMATION_ENABLED, false); changed = true; }
        if (!prefs.contains(K_ENABLE_WHATSAPP)) { e.putBoolean(K_ENABLE_WHATSAPP, true); changed = true; }
        if (!prefs.contains(K_ENABLE_WA_BUSINESS)) { e.putBoolean(K_ENABLE_WA_BUSINESS, true); changed = true; }
        if (!prefs.contains(K_ONLY_PRIVATE)) { e.putBoolean(K_ONLY_PRIVATE, false); changed = true; }
        if (!prefs.contains(K_IGNORE_GROUPS)) { e.putBoolean(K_IGNORE_GROUPS, true); changed = true; }
        if (!prefs.contains(K_FALLBACK_ENABLED)) { e.putBoolean(K_FALLBACK_ENABLED, false); changed = true; }
        if (!prefs.contains(K_MIN_INTERVAL_MS)) { e.putInt(K_MIN_INTERVAL_MS, 1500); changed = true; }
        if (!prefs.contains(K_MAX_CONCURRENCY)) { e.putInt(K_MAX_CONCURRENCY, 2); changed = true; }
        if (!prefs.contains(K_REPLY_MODE)) { e.putString(K_REPLY_MODE, MODE_AUTO); changed = true; }
        if (!prefs.contains(K_FOREGROUND_SERVICE)) { e.putBoolean(K_FOREGROUND_SERVICE, true); changed = true; }
        if (!prefs.contains(K_HISTORY_MAX)) { e.putInt(K_HISTORY_MAX, 300); changed = true; }
        if (!prefs.contains(K_LOG_LEVEL)) { e.putString(K_LOG_LEVEL, "info"); changed = true; }
        if (!prefs.contains(K_TRIM_BODY)) { e.putBoolean(K_TRIM_BODY, false); changed = true; }
        if (changed) e.apply();
    }

    // ════════════════════════════════════════════════════════════════════
    // API / transporte
    // ════════════════════════════════════════════════════════════════════

    public String getApiUrl() { return prefs.getString(K_API_URL, ""); }
    /**
     * The URL is trimmed before storing, and null is stored as an empty string; the value is not
     * otherwise validated.
     */
    public void setApiUrl(String v) { prefs.edit().putString(K_API_URL, v == null ? "" : v.trim()).apply(); }

    public String getApiMethod() { return prefs.getString(K_API_METHOD, DEFAULT_METHOD); }
    public void setApiMethod(String v) {
        // Stores whatever normalizeMethod returns, so " get " is saved as "GET"; the method name
        // itself is not checked against a known list.
        String m = normalizeMethod(v);
        prefs.edit().putString(K_API_METHOD, m).apply();
    }

    /** Normaliza el método HTTP a mayúsculas; POST si viene nulo o vacío. */
    public static String normalizeMethod(String m) {
        // Both null and blank input fall back to POST; anything else is trimmed and upper-cased
        // with Locale.ROOT.
        if (m == null) return DEFAULT_METHOD;
        String up = m.trim().toUpperCase(Locale.ROOT);
        if (up.isEmpty()) return DEFAULT_METHOD;
        return up;
    }

    public String getToken() {
        // A missing token is reported as an empty string, so callers never receive null.
        String t = secure.get(K_API_TOKEN);
        return t == null ? "" : t;
    }
    public void setToken(String v) {
        // An empty string deletes the stored token instead of saving an empty value. A
        // whitespace-only token is saved as given.
        if (v == null || v.isEmpty()) secure.remove(K_API_TOKEN);
        else secure.put(K_API_TOKEN, v);
    }

    /**
     * Passes through the SecureStore state so callers can tell the user that credential storage is
     * degraded.
     */
    public boolean isCredentialsDegraded() { return secure.isDegraded(); }

    /**
     * Names the header that carries the token; the token itself is read through getToken.
     */
    public String getTokenHeaderName() {
        return prefs.getString(K_API_TOKEN_HEADER, DEFAULT_TOKEN_HEADER);
    }
    public void setTokenHeaderName(String v) {
        // A blank or null name resets the header to Authorization; other names are stored trimmed.
        prefs.edit().putString(K_API_TOKEN_HEADER,
                v == null || v.trim().isEmpty() ? DEFAULT_TOKEN_HEADER : v.trim()).apply();
    }

    /** Cabeceras adicionales, guardadas en SecureStore como JSON. */
    public Map<String, String> getHeaders() {
        // A LinkedHashMap keeps entries in the order the parsed object yields its keys.
        Map<String, String> out = new LinkedHashMap<>();
        String raw = secure.get(K_API_HEADERS);
        // A missing or empty value yields an empty map rather than null.
        if (raw == null || raw.isEmpty()) return out;
        try {
            JSONObject o = new JSONObject(raw);
            Iterator<String> it = o.keys();
            while (it.hasNext()) { String k = it.next(); out.put(k, o.optString(k, "")); }
        } catch (JSONException ignored) { }
        return out;
    }
    public void setHeaders(Map<String, String> headers) {
        // A null or empty map deletes the stored headers.
        if (headers == null || headers.isEmpty()) {
            secure.remove(K_API_HEADERS);
            return;
        }
        try {
            JSONObject o = new JSONObject();
            for (Map.Entry<String, String> e : headers.entrySet()) {
                // Keys that are null or blank are skipped; the others are trimmed, while values
                // are kept untrimmed and null becomes "". If two keys trim to the same text, the
                // one met later in the map's iteration wins. A map whose keys are all blank is
                // saved as "{}" rather than removed.
                if (e.getKey() == null || e.getKey().trim().isEmpty()) continue;
                o.put(e.getKey().trim(), e.getValue() == null ? "" : e.getValue());
            }
            secure.put(K_API_HEADERS, o.toString());
        } catch (JSONException ignored) { }
    }

    public String getContentType() {
        return prefs.getString(K_API_CONTENT_TYPE, DEFAULT_CONTENT_TYPE);
    }
    /**
     * A null or blank value resets the content type to the JSON default; other values are trimmed.
     */
    public void setContentType(String v) {
        prefs.edit().putString(K_API_CONTENT_TYPE,
                v == null || v.trim().isEmpty() ? DEFAULT_CONTENT_TYPE : v.trim()).apply();
    }

    /** Plantilla del cuerpo de la petición. */
    public String getRequestTemplate() {
        return prefs.getString(K_API_REQUEST_TEMPLATE, DEFAULT_TEMPLATE);
    }
    public void setRequestTemplate(String v) {
        // Unlike the field setters, the template is stored untrimmed, so its leading and trailing
        // whitespace is kept. Only a null or blank template resets to the default.
        prefs.edit().putString(K_API_REQUEST_TEMPLATE,
                v == null || v.trim().isEmpty() ? DEFAULT_TEMPLATE : v).apply();
    }

    /**
     * The three field-name setters below share one rule: null or blank resets to the default, and
     * any other value is stored trimmed.
     */
    public String getSenderField() { return prefs.getString(K_API_SENDER_FIELD, DEFAULT_SENDER_FIELD); }
    public void setSenderField(String v) {
        prefs.edit().putString(K_API_SENDER_FIELD,
                v == null || v.trim().isEmpty() ? DEFAULT_SENDER_FIELD : v.trim()).apply();
    }
    public String getMessageField() { return prefs.getString(K_API_MESSAGE_FIELD, DEFAULT_MESSAGE_FIELD); }
    public void setMessageField(String v) {
        prefs.edit().putString(K_API_MESSAGE_FIELD,
                v == null || v.trim().isEmpty() ? DEFAULT_MESSAGE_FIELD : v.trim()).apply();
    }
    public String getReplyField() { return prefs.getString(K_API_REPLY_FIELD, DEFAULT_REPLY_FIELD); }
    public void setReplyField(String v) {
        prefs.edit().putString(K_API_REPLY_FIELD,
                v == null || v.trim().isEmpty() ? DEFAULT_REPLY_FIELD : v.trim()).apply();
    }

    /**
     * Connect timeout is kept between 1 and 120 seconds, and read timeout between 1 and 300. For
     * example, a stored 0 reads as 1, and setReadTimeoutSec(500) stores 300.
     */
    public int getConnectTimeoutSec() { return clamp(prefs.getInt(K_API_CONNECT_TIMEOUT, 10), 1, 120); }
    public void setConnectTimeoutSec(int v) { prefs.edit().putInt(K_API_CONNECT_TIMEOUT, clamp(v, 1, 120)).apply(); }
    public int getReadTimeoutSec() { return clamp(prefs.getInt(K_API_READ_TIMEOUT, 25), 1, 300); }
    public void setReadTimeoutSec(int v) { prefs.edit().putInt(K_API_READ_TIMEOUT, clamp(v, 1, 300)).apply(); }

    /**
     * Defaults to true because this key has no seeded value.
     */
    public boolean isIncludeSender() { return prefs.getBoolean(K_API_INCLUDE_SENDER, true); }
    public void setIncludeSender(boolean v) { prefs.edit().putBoolean(K_API_INCLUDE_SENDER, v).apply(); }

    // ════════════════════════════════════════════════════════════════════
    // Automatización
    // ════════════════════════════════════════════════════════════════════

    public boolean isAutomationEnabled() { return prefs.getBoolean(K_AUTOMATION_ENABLED, false); }
    public void setAutomationEnabled(boolean v) { prefs.edit().putBoolean(K_AUTOMATION_ENABLED, v).apply(); }

    public boolean isWhatsAppEnabled() { return prefs.getBoolean(K_ENABLE_WHATSAPP, true); }
    public void setWhatsAppEnabled(boolean v) { prefs.edit().putBoolean(K_ENABLE_WHATSAPP, v).apply(); }
    public boolean isWaBusinessEnabled() { return prefs.getBoolean(K_ENABLE_WA_BUSINESS, true); }
    public void setWaBusinessEnabled(boolean v) { prefs.edit().putBoolean(K_ENABLE_WA_BUSINESS, v).apply(); }

    public boolean isOnlyPrivate() { return prefs.getBoolean(K_ONLY_PRIVATE, false); }
    public void setOnlyPrivate(boolean v) { prefs.edit().putBoolean(K_ONLY_PRIVATE, v).apply(); }

    public boolean isIgnoreGroups() { return prefs.getBoolean(K_IGNORE_GROUPS, true); }
    public void setIgnoreGroups(boolean v) { prefs.edit().putBoolean(K_IGNORE_GROUPS, v).apply(); }

    /** Remitentes ignorados (se almacenan como JSON). */
    public List<String> getIgnoredSenders() {
        List<String> out = new ArrayList<>();
        // An absent list reads as "[]", which yields an empty list.
        String raw = prefs.getString(K_IGNORED_SENDERS, "[]");
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                String s = arr.optString(i, "");
                // Empty entries are dropped on read. A non-string element is returned in its
                // string form.
                if (!s.isEmpty()) out.add(s);
            }
        } catch (JSONException ignored) { }
        return out;
    }
    public void setIgnoredSenders(List<String> senders) {
        JSONArray arr = new JSONArray();
        if (senders != null) {
            for (String s : senders) {
                // Null and blank names are dropped and the rest are trimmed. Duplicates are kept
                // as given, and a null list saves an empty array.
                if (s != null && !s.trim().isEmpty()) arr.put(s.trim());
            }
        }
        prefs.edit().putString(K_IGNORED_SENDERS, arr.toString()).apply();
    }
    /** Compara ignorando mayúsculas y espacios en los extremos. */
    public boolean isIgnoredSender(String sender) {
        // A null sender never matches. The stored list is read and parsed again on every call, so
        // the cost grows with the list length. For example, " Ana " matches a stored "ana".
        if (sender == null) return false;
        String target = normalizeKey(sender);
        for (String s : getIgnoredSenders()) {
            if (normalizeKey(s).equals(target)) return true;
        }
        return false;
    }

    public boolean isFallbackEnabled() { return prefs.getBoolean(K_FALLBACK_ENABLED, false); }
    public void setFallbackEnabled(boolean v) { prefs.edit().putBoolean(K_FALLBACK_ENABLED, v).apply(); }
    public String getFallbackReply() { return prefs.getString(K_FALLBACK_REPLY, ""); }
    public void setFallbackReply(String v) { prefs.edit().putString(K_FALLBACK_REPLY, v == null ? "" : v).apply(); }

    /**
     * The value is stored as an int but exposed as a long. The upper bound of 600000 fits in an
     * int, so the cast in the setter cannot overflow; setMinIntervalMs(10000000) stores 600000.
     */
    public long getMinIntervalMs() { return clamp(prefs.getInt(K_MIN_INTERVAL_MS, 1500), 0, 600000); }
    public void setMinIntervalMs(long v) { prefs.edit().putInt(K_MIN_INTERVAL_MS, (int) clamp(v, 0, 600000)).apply(); }

    /**
     * Concurrency stays between 1 and 8, so a stored 0 reads as 1.
     */
    public int getMaxConcurrency() { return clamp(prefs.getInt(K_MAX_CONCURRENCY, 2), 1, 8); }
    public void setMaxConcurrency(int v) { prefs.edit().putInt(K_MAX_CONCURRENCY, clamp(v, 1, 8)).apply(); }

    public String getReplyMode() { return prefs.getString(K_REPLY_MODE, MODE_AUTO); }
    /**
     * The comparison is exact and case-sensitive, so "Manual" or null is saved as auto.
     */
    public void setReplyMode(String v) { prefs.edit().putString(K_REPLY_MODE,
            MODE_MANUAL.equals(v) ? MODE_MANUAL : MODE_AUTO).apply(); }

    public boolean isForegroundServiceEnabled() { return prefs.getBoolean(K_FOREGROUND_SERVICE, true); }
    public void setForegroundServiceEnabled(boolean v) { prefs.edit().putBoolean(K_FOREGROUND_SERVICE, v).apply(); }

    public boolean isRestartHintShown() { return prefs.getBoolean(K_RESTART_HINT_SHOWN, false); }
    public void setRestartHintShown(boolean v) { prefs.edit().putBoolean(K_RESTART_HINT_SHOWN, v).apply(); }

    public String getSenderPlaceholder() { return prefs.getString(K_API_SEND_PLACEHOLDER, "{{sender}}"); }
    /**
     * A null or blank placeholder resets to "{{sender}}"; other values are trimmed.
     */
    public void setSenderPlaceholder(String v) {
        prefs.edit().putString(K_API_SEND_PLACEHOLDER,
                v == null || v.trim().isEmpty() ? "{{sender}}" : v.trim()).apply();
    }

    public String getSelfName() { return prefs.getString(K_SELF_NAME_HINTS, ""); }
    /**
     * Stored trimmed as a single string. isSelfSender compares against the whole value, not
     * against parts of it.
     */
    public void setSelfName(String v) { prefs.edit().putString(K_SELF_NAME_HINTS, v == null ? "" : v.trim()).apply(); }

    /** Indica si el remitente coincide con el nombre propio configurado. */
    public boolean isSelfSender(String sender) {
        String mine = getSelfName();
        // An empty configured name or a null sender never matches. Both sides are trimmed and
        // lower-cased before comparing.
        if (mine == null || mine.trim().isEmpty() || sender == null) return false;
        return normalizeKey(mine).equals(normalizeKey(sender));
    }

    public String getLogLevel() { return prefs.getString(K_LOG_LEVEL, "info"); }
    /**
     * Only null is replaced by "info"; any other text is stored as given, without trimming or a
     * case change.
     */
    public void setLogLevel(String v) { prefs.edit().putString(K_LOG_LEVEL, v == null ? "info" : v).apply(); }

    public boolean isTrimBody() { return prefs.getBoolean(K_TRIM_BODY, false); }
    public void setTrimBody(boolean v) { prefs.edit().putBoolean(K_TRIM_BODY, v).apply(); }

    /**
     * History size stays between 20 and 2000; setHistoryMax(5) stores 20.
     */
    public int getHistoryMax() { return clamp(prefs.getInt(K_HISTORY_MAX, 300), 20, 2000); }
    public void setHistoryMax(int v) { prefs.edit().putInt(K_HISTORY_MAX, clamp(v, 20, 2000)).apply(); }

    /** Devuelve las prefs crudas (úsalo con cuidado; prefiere los getters tipados). */
    public SharedPreferences raw() { return prefs; }

    /** Devuelve si el cifrado de credenciales está disponible. */
    public boolean isTokenEncryptionAvailable() { return secure.isKeystoreAvailable(); }

    /**
     * Bounds v to the range from min to max; for example, clamp(150, 1, 120) returns 120 and
     * clamp(-3, 1, 120) returns 1.
     */
    private static int clamp(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }
    /**
     * Long overload, used for the minimum interval.
     */
    private static long clamp(long v, long min, long max) { return Math.max(min, Math.min(max, v)); }

    /**
     * Returns a comparison key: null becomes "", and other input is trimmed and lower-cased with
     * Locale.ROOT. The fixed locale keeps the result the same whatever the device language is.
     */
    static String normalizeKey(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }
}
