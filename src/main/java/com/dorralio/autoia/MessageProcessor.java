package com.dorralio.autoia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.RemoteInput;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Núcleo de procesamiento de la automatización.
 *
 *  • Hasta N peticiones de IA en paralelo (configurable): cada remitente se resuelve por separado.
 *  • RemoteInput enviado en cuanto llega el texto de la IA, respetando el intervalo mínimo configurado.
 */
public final class MessageProcessor {

    private static final long DEDUP_WINDOW_MS = HistoryManager.DEDUP_WINDOW_MS;
    private static final int  DEDUP_MAX       = 500;

    /** Margen de hilos extra sobre el límite de IAs simultáneas. */
    private static final int POOL_HEADROOM = 4;

    private static final int MAX_ATTEMPTS = 3;

    private static final int MAX_REPLY_LENGTH = 4_000;

    private static volatile MessageProcessor instance;

    public static MessageProcessor get(Context context) {
        if (instance == null) {
            synchronized (MessageProcessor.class) {
                if (instance == null)
                    instance = new MessageProcessor(context.getApplicationContext());
            }
        }
        return instance;
    }

    private final Context appContext;
    private final SettingsManager settings;
    private final HistoryManager history;
    private final ApiClient api;
    private final ScheduledExecutorService scheduler;
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Control de concurrencia manual: varios permisos a la vez, sin exclusión mutua global. */
    private final Object concurrencyLock = new Object();
    private int activeCount = 0;

    private final Map<String, Long> seen = new LinkedHashMap<String, Long>(64, 0.75f, false) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
            return size() > DEDUP_MAX;
        }
    };
    private final Set<String> inFlight = new HashSet<>();

    /** Textos recién enviados por AutoIA (para no auto-responderse al eco de la notificación). */
    private final Map<String, Long> recentSentTexts = new LinkedHashMap<String, Long>(32, 0.75f, false) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
            return size() > 200;
        }
    };
    private static final long SENT_ECHO_WINDOW_MS = 60_000L;

    /** Mensajes que fallaron por red: se reintentan cuando vuelva la conexión. */
    private final Deque<PendingMessage> retryQueue = new ArrayDeque<>();
    private static final long RETRY_DELAY_MS = 20_000L;

    private volatile long lastReplyAt = 0L;
    private final Object replyIntervalLock = new Object();

    private MessageProcessor(Context context) {
        this.appContext = context;
        this.settings = new SettingsManager(context);
        this.history  = HistoryManager.get(context);
        this.api      = ApiClient.get(context);
        this.seen.putAll(history.loadRecentFingerprints(DEDUP_WINDOW_MS));
        int base = Math.max(2, settings.getMaxConcurrency() + POOL_HEADROOM);
        this.scheduler = Executors.newScheduledThreadPool(base, new ThreadFactory() {
            private final AtomicInteger n = new AtomicInteger(1);
            @Override public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "autoia-proc-" + n.getAndIncrement());
                t.setDaemon(true);
                return t;
            }
        });
    }

    public static final class PendingMessage {
        public final String sender;
        public final String message;
        public final String source;
        public final String notificationKey;
        public final ReplyAction replyAction;
        public final boolean isGroup;

        public PendingMessage(String sender, String message, String source,
                              String notificationKey, ReplyAction replyAction, boolean isGroup) {
            this.sender = sender == null ? "" : sender;
            this.message = message == null ? "" : message;
            this.source = source == null ? "" : source;
            this.notificationKey = notificationKey;
            this.replyAction = replyAction;
            this.isGroup = isGroup;
        }
    }

    /** Acepta un mensaje detectado; true si se encoló para responder. */
    public boolean submit(PendingMessage msg) {
        if (!settings.isAutomationEnabled()) return false;
        if (!LicenseManager.get(appContext).isActive()) return false;

        if (msg.message.trim().isEmpty()) {
            history.insert(msg.sender, msg.message, "", HistoryManager.STATUS_NO_TEXT,
                    "La notificación no contenía texto de mensaje", msg.source);
            return false;
        }
        if (settings.isIgnoredSender(msg.sender)) {
            history.insert(msg.sender, msg.message, "", HistoryManager.STATUS_IGNORED,
                    "Remitente en la lista de ignorados", msg.source);
            return false;
        }
        if (msg.isGroup && (settings.isIgnoreGroups() || settings.isOnlyPrivate())) {
            String reason = settings.isOnlyPrivate()
                    ? "Configurado para responder solo a mensajes individuales"
                    : "Grupos ignorados por configuración";
            history.insert(msg.sender, msg.message, "",
                    HistoryManager.STATUS_IGNORED, reason, msg.source);
            return false;
        }
        if (msg.replyAction == null || !msg.replyAction.isUsable()) {
            history.insert(msg.sender, msg.message, "", HistoryManager.STATUS_NO_REMOTE_INPUT,
                    "La notificación no ofrece una acción de respuesta rápida", msg.source);
            return false;
        }
        if (isRecentSentText(msg.message)) {
            history.insert(msg.sender, msg.message, "", HistoryManager.STATUS_IGNORED,
                    "Eco del propio envío ignorado", msg.source);
            return false;
        }
        String fp = fingerprintOf(msg);
        if (!markIfNew(fp)) {
            history.insert(msg.sender, msg.message, "", HistoryManager.STATUS_DUPLICATE,
                    "Mensaje ya procesado", msg.source);
            return false;
        }
        dispatch(msg, fp, 1);
        return true;
    }

    private void dispatch(PendingMessage msg, String fingerprint, int attempt) {
        scheduler.execute(() -> {
            if (!acquireSlot()) {
                releaseFingerprint(fingerprint);
                return;
            }
            try {
                processInternal(msg, fingerprint, attempt);
            } finally {
                releaseSlot();
                clearInFlight(fingerprint);
            }
        });
    }

    /** Hasta N peticiones de IA en paralelo (las de varios remitentes a la vez). */
    private boolean acquireSlot() {
        synchronized (concurrencyLock) {
            int max = settings.getMaxConcurrency();
            while (activeCount >= max) {
                try {
                    concurrencyLock.wait(2_000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            activeCount++;
            return true;
        }
    }

    private void releaseSlot() {
        synchronized (concurrencyLock) {
            activeCount = Math.max(0, activeCount - 1);
            concurrencyLock.notifyAll();
        }
    }

    private void processInternal(PendingMessage msg, String fingerprint, int attempt) {
        ApiClient.ApiResult result = api.requestReply(settings, msg.sender, msg.message);
        if (!result.success) {
            if (isNetworkError(result.error) && attempt < MAX_ATTEMPTS) {
                synchronized (retryQueue) { retryQueue.addLast(msg); }
                try { ConnectivityReceiver.registerIfNeeded(appContext); } catch (Throwable ignore) { }
                scheduleRetry(msg, fingerprint, attempt);
                return;
            }
            sendFallbackOrFail(msg, fingerprint, result.error);
            return;
        }
        deliver(msg, fingerprint, result.reply, null);
    }

    private void scheduleRetry(PendingMessage msg, String fingerprint, int attempt) {
        history.log("WARN", "Reintento " + attempt + "/" + MAX_ATTEMPTS + " programado para "
                + msg.sender + " (fallo de red)");
        scheduler.schedule(() -> {
            if (!settings.isAutomationEnabled()) {
                synchronized (retryQueue) { retryQueue.remove(msg); }
                releaseFingerprint(fingerprint);
                return;
            }
            boolean stillQueued;
            synchronized (retryQueue) { stillQueued = retryQueue.remove(msg); }
            if (!stillQueued) return; // ya lo reintentó onNetworkRestored()
            dispatch(msg, fingerprint, attempt + 1);
        }, RETRY_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /** Vuelve la conexión: drena la cola de reintentos sin esperar al siguiente ciclo. */
    public void onNetworkRestored() {
        List<PendingMessage> toRetry;
        synchronized (retryQueue) {
            if (retryQueue.isEmpty()) return;
            toRetry = new ArrayList<>(retryQueue);
            retryQueue.clear();
        }
        history.log("INFO", "Conexión restaurada: reintentando " + toRetry.size() + " mensaje(s)");
        for (PendingMessage m : toRetry) {
            String fp = fingerprintOf(m);
            clearInFlight(fp);
            dispatch(m, fp, MAX_ATTEMPTS);
        }
        ConnectivityReceiver.unregisterIfIdle(appContext);
    }

    private void sendFallbackOrFail(PendingMessage msg, String fingerprint, String error) {
        if (settings.isFallbackEnabled() && !settings.getFallbackReply().trim().isEmpty()) {
            deliver(msg, fingerprint, settings.getFallbackReply(), error);
        } else {
            releaseFingerprint(fingerprint);
            history.insert(msg.sender, msg.message, "", HistoryManager.STATUS_ERROR,
                    error, msg.source);
            main.post(() -> {
                try { NotificationHelper.showFailure(appContext,
                        "AutoIA no pudo responder a " + msg.sender + ": " + error); } catch (Throwable ignore) { }
            });
        }
    }

    private void deliver(PendingMessage msg, String fingerprint, String reply, String note) {
        if (reply == null || reply.trim().isEmpty()) {
            releaseFingerprint(fingerprint);
            history.insert(msg.sender, msg.message, "", HistoryManager.STATUS_ERROR,
                    note != null ? note : "La IA devolvió una respuesta vacía", msg.source);
            return;
        }
        String toSend = sanitizeReply(reply);
        if (toSend.isEmpty()) {
            releaseFingerprint(fingerprint);
            history.insert(msg.sender, msg.message, "", HistoryManager.STATUS_ERROR,
                    "La respuesta solo contenía caracteres no permitidos", msg.source);
            return;
        }

        if (SettingsManager.MODE_MANUAL.equals(settings.getReplyMode())) {
            history.insert(msg.sender, msg.message, toSend, HistoryManager.STATUS_PENDING,
                    "Modo manual: la respuesta no se envió automáticamente", msg.source);
            return;
        }

        awaitReplyInterval();

        // Última comprobación justo antes de enviar: RemoteInput usa un PendingIntent guardado al
        // llegar la notificación. Si WhatsApp la reemplazó mientras la IA respondía, el intent
        // puede apuntar a otra conversación y provocaría enviar el texto al chat equivocado.
        if (!WhatsAppListenerService.isReplyActionStillValid(
                msg.notificationKey, msg.replyAction.getResultKey())) {
            releaseFingerprint(fingerprint);
            history.insert(msg.sender, msg.message, toSend, HistoryManager.STATUS_ERROR,
                    "La notificación cambió mientras la IA respondía; no se envió para evitar "
                            + "mandar el texto al chat equivocado",
                    msg.source);
            return;
        }

        boolean sent = sendViaRemoteInput(msg, toSend);

        if (sent) {
            markReplySent();
            rememberSent(msg.sender, toSend);
            history.insert(msg.sender, msg.message, toSend, HistoryManager.STATUS_SENT,
                    note == null ? "" : "Enviado tras: " + note, msg.source);
        } else {
            releaseFingerprint(fingerprint);
            history.insert(msg.sender, msg.message, toSend, HistoryManager.STATUS_ERROR,
                    "No se pudo enviar la respuesta: la acción RemoteInput falló", msg.source);
        }
        AutoForegroundService.refreshNotification(appContext);
    }

    private void awaitReplyInterval() {
        long minInterval = settings.getMinIntervalMs();
        if (minInterval <= 0) return;
        synchronized (replyIntervalLock) {
            long wait = minInterval - (System.currentTimeMillis() - lastReplyAt);
            if (wait > 0) {
                try { Thread.sleep(wait); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
            // The slot is taken here, so a reply waiting for the lock counts from this one.
            lastReplyAt = System.currentTimeMillis();
        }
    }

    private void markReplySent() {
        // Not under replyIntervalLock: a thread sleeping out its turn holds it, and this write only
        // moves the volatile time forward.
        lastReplyAt = System.currentTimeMillis();
    }

    private boolean sendViaRemoteInput(PendingMessage msg, String text) {
        ReplyAction action = msg.replyAction;
        if (action == null || !action.isUsable()) return false;
        try {
            Bundle results = new Bundle();
            results.putCharSequence(action.getResultKey(), text);
            Intent fillIn = new Intent();
            RemoteInput.addResultsToIntent(new RemoteInput[]{action.remoteInput}, fillIn, results);
            action.actionIntent.send(appContext, 0, fillIn);
            return true;
        } catch (Throwable t) {
            history.log("ERROR", "Fallo al enviar por RemoteInput: "
                    + (t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName()));
            return false;
        }
    }

    private static boolean isNetworkError(String error) {
        if (error == null) return false;
        String e = error.toLowerCase(Locale.ROOT);
        return e.contains("sin conexión") || e.contains("error de red") || e.contains("timeout")
                || e.contains("tiempo de espera") || e.contains("unknownhost")
                || e.contains("econnreset") || e.contains("failed to connect");
    }

    private synchronized boolean markIfNew(String fingerprint) {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, Long>> it = seen.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Long> e = it.next();
            if (now - e.getValue() > DEDUP_WINDOW_MS) it.remove();
        }
        inFlight.removeIf(f -> !seen.containsKey(f));
        if (seen.containsKey(fingerprint) || inFlight.contains(fingerprint)) return false;
        seen.put(fingerprint, now);
        inFlight.add(fingerprint);
        history.persistFingerprint(fingerprint);
        return true;
    }

    private synchronized void releaseFingerprint(String fingerprint) {
        seen.remove(fingerprint);
        inFlight.remove(fingerprint);
    }

    private synchronized void clearInFlight(String fingerprint) {
        inFlight.remove(fingerprint);
    }

    private void rememberSent(String sender, String text) {
        if (text == null || text.trim().isEmpty()) return;
        String fp = fingerprintOf(sender, text);
        synchronized (this) { seen.put(fp, System.currentTimeMillis()); }
        history.persistFingerprint(fp);
        synchronized (recentSentTexts) {
            recentSentTexts.put(normalizeEchoText(text), System.currentTimeMillis());
        }
    }

    private boolean isRecentSentText(String text) {
        String norm = normalizeEchoText(text);
        synchronized (recentSentTexts) {
            Long t = recentSentTexts.get(norm);
            if (t == null) return false;
            if (System.currentTimeMillis() - t > SENT_ECHO_WINDOW_MS) {
                recentSentTexts.remove(norm);
                return false;
            }
            return true;
        }
    }

    private static String normalizeEchoText(String text) {
        return text == null ? "" : text.replaceAll("\\s+", " ").trim();
    }

    private String fingerprintOf(PendingMessage m) {
        return fingerprintOf(m.sender, m.message);
    }

    private String fingerprintOf(String sender, String message) {
        String raw = SettingsManager.normalizeKey(sender) + "\u0000"
                + (message == null ? "" : message.replaceAll("\\s+", " ").trim());
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] dig = md.digest(raw.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(dig.length * 2);
            for (byte b : dig) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (Throwable t) {
            return raw.hashCode() + "|" + raw.length();
        }
    }

    private static String sanitizeReply(String reply) {
        if (reply == null) return "";
        String s = reply.replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", "").trim();
        if (s.length() > MAX_REPLY_LENGTH) s = s.substring(0, MAX_REPLY_LENGTH);
        return s;
    }

    public int inFlightCount() {
        synchronized (this) { return inFlight.size(); }
    }

    public int retryQueueSize() {
        synchronized (retryQueue) { return retryQueue.size(); }
    }

    public boolean hasPendingNetwork() {
        synchronized (retryQueue) { return !retryQueue.isEmpty(); }
    }
}
