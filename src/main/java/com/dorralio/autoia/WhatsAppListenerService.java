/*
 * Watches posted notifications from the two package names in PKG_WHATSAPP and PKG_WA_BUSINESS and
 * turns each usable incoming chat message into a MessageProcessor.PendingMessage. A notification
 * passes package, settings, license, call and ongoing checks, then is read either through its
 * MessagingStyle (only the newest message) or through its plain title and text, and reaches
 * processOne. That method records rejected messages in HistoryManager and submits the rest
 * together with the first usable reply action. A static instance, set in onCreate and cleared in
 * onDestroy, lets static callers read connection state and the last event, and recheck a reply
 * action when a reply is sent.
 */
package com.dorralio.autoia;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class WhatsAppListenerService extends NotificationListenerService {

    private static final String PKG_WHATSAPP = "com.whatsapp";
    private static final String PKG_WA_BUSINESS = "com.whatsapp.w4b";

    /**
     * Static callers copy this into a local once, so a concurrent onDestroy clearing it cannot
     * turn a passed null check into a null dereference.
     */
    private static volatile WhatsAppListenerService instance = null;

    private SettingsManager settings;
    private HistoryManager history;
    private MessageProcessor processor;

    /**
     * True only between onListenerConnected and a disconnect or destroy; onNotificationRemoved
     * returns early while it is false, but onNotificationPosted does not check it.
     */
    private final AtomicBoolean ready = new AtomicBoolean(false);
    /**
     * Human-readable status that each handling path overwrites; it starts empty, and getLastEvent
     * also returns empty when no instance exists.
     */
    private volatile String lastEvent = "";

    public static boolean isConnected() {
        WhatsAppListenerService s = instance;
        return s != null && s.ready.get();
    }

    public static String getLastEvent() {
        WhatsAppListenerService s = instance;
        return s == null ? "" : s.lastEvent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is published before the managers are assigned, which is why logError checks
        // history for null.
        instance = this;
        settings = new SettingsManager(this);
        history = HistoryManager.get(this);
        processor = MessageProcessor.get(this);
        NotificationHelper.createChannels(this);
        history.log("INFO", "Servicio de notificaciones creado");
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        ready.set(true);
        history.log("INFO", "Servicio de notificaciones conectado");
        // The foreground service starts only when both settings are on; if it fails, only the
        // exception class name is logged and the listener stays ready.
        if (settings.isAutomationEnabled() && settings.isForegroundServiceEnabled()) {
            try {
                AutoForegroundService.start(this);
            } catch (Throwable t) {
                history.log("WARN", "No se pudo iniciar el servicio en primer plano: " + t.getClass().getSimpleName());
            }
        }
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        ready.set(false);
        history.log("WARN", "Servicio de notificaciones desconectado");
        try {
            // Asks the system to bind this listener again; any failure is swallowed so that a
            // disconnect never throws.
            requestRebind(new ComponentName(this, WhatsAppListenerService.class));
        } catch (Throwable ignored) { }
    }

    @Override
    public void onDestroy() {
        ready.set(false);
        // Clears the static reference only if it still points at this object, so a newer instance
        // that already replaced it is kept.
        if (instance == this) {
            instance = null;
        }
        history.log("INFO", "Servicio de notificaciones destruido");
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn == null) {
            return;
        }
        // Any failure while parsing a notification is logged by class name instead of escaping the
        // listener callback.
        try {
            handleNotification(sbn);
        } catch (Throwable t) {
            logError("Fallo procesando notificación: " + t.getClass().getSimpleName());
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (sbn == null || !ready.get()) {
            return;
        }
        try {
            if (isTargetPackage(sbn.getPackageName())) {
                // Only updates the status text; no history row is written for a removal.
                lastEvent = "Conversación cerrada: " + sbn.getPackageName();
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Silent exits for a non-target package, automation off, inactive license, ongoing
     * notification or missing Notification; call notifications set lastEvent before returning.
     */
    private void handleNotification(StatusBarNotification sbn) {
        String pkg = sbn.getPackageName();
        if (pkg == null || !isTargetPackage(pkg)) {
            return;
        }
        if (!settings.isAutomationEnabled()) {
            return;
        }
        if (!LicenseManager.get(this).isActive()) {
            return;
        }
        if (isCallNotification(sbn)) {
            lastEvent = "Llamada entrante de WhatsApp ignorada";
            return;
        }
        if (isOngoing(sbn)) {
            return;
        }

        Notification n = sbn.getNotification();
        if (n == null) {
            return;
        }

        // This label goes into every history row and into the PendingMessage.
        String source = PKG_WA_BUSINESS.equals(pkg) ? "WhatsApp Business" : "WhatsApp";

        // Empty when the notification has no MessagingStyle or extraction throws; an empty list
        // sends control to the plain title and text path below.
        List<NotificationCompat.MessagingStyle.Message> messages = extractMessages(n);

        if (!messages.isEmpty()) {
            // Contexto del chat
            String conversationTitle = conversationTitle(n);
            String conversationSubtitle = conversationSubtitle(n);
            // Bundle.getBoolean returns false when the group flag is absent, so only the heuristic
            // can then mark the chat as a group.
            boolean isGroup = isGroupConversation(conversationTitle, conversationSubtitle)
                    || (n.extras != null && n.extras.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION));

            // Tomar SOLO el último mensaje (el más reciente)
            NotificationCompat.MessagingStyle.Message m = messages.get(messages.size() - 1);
            // A null message text becomes "", which processOne records as STATUS_NO_TEXT.
            String text = m.getText() == null ? "" : m.getText().toString();
            // Example: in a one-to-one chat titled "Support", a last message whose sender is
            // "support" matches ignoring case and is processed; a sender "Me" in that chat counts
            // as the user's own line.
            String perMessageSender = messageSender(m);
            // A line with no sender is the user's own. In a one-to-one chat, so is a message whose
            // sender differs from the conversation title; groups skip that test because every line
            // has its own sender.
            boolean isOwnLine = perMessageSender.isEmpty() || (!isGroup
                    && !perMessageSender.equalsIgnoreCase(conversationTitle));

            // En grupos se usa el remitente del mensaje; si no, el título de la conversación
            String sender = conversationTitle;
            if (isGroup && !perMessageSender.isEmpty()) {
                sender = perMessageSender;
            }

            if (isOwnLine) {
                lastEvent = "Mensaje propio ignorado";
                // Own lines are stored under the conversation title with an empty reply, not under
                // the per-message sender.
                history.insert(conversationTitle, text, "", HistoryManager.STATUS_IGNORED,
                        "Mensaje enviado por el propio usuario", source);
                return;
            }

            // Returning here keeps a MessagingStyle notification from also going through the plain
            // path and being submitted twice.
            processOne(sbn, sender, text, source, isGroup, n);
            return;
        }

        // Sin estilo de mensajería: usar título y texto planos de la notificación
        String title = extractTitle(n);
        String text = extractText(n);
        if (TextUtils.isEmpty(text)) return;
        if (isTypingIndicator(text)) return;
        if (isMultimediaOnly(text)) return;
        processOne(sbn, title, text, source,
                isGroupConversation(title, conversationSubtitle(n)), n);
    }

    /**
     * Checks run in order: blank text, self sender or echo, typing or media, missing reply action;
     * each rejection writes a history row with its own status. Only a message that passes all of
     * them is submitted, with trimmed text.
     */
    private void processOne(StatusBarNotification sbn, String sender, String text,
                            String source, boolean isGroup, Notification n) {
        if (TextUtils.isEmpty(text) || text.trim().isEmpty()) {
            history.insert(sender, text, "", HistoryManager.STATUS_NO_TEXT,
                    "Notificación sin texto de mensaje", source);
            return;
        }
        // Catches both a sender that the settings mark as the user and text that starts with a
        // "you:" style prefix.
        if (settings.isSelfSender(sender) || looksLikeEcho(text)) {
            lastEvent = "Mensaje propio ignorado";
            history.insert(sender, text, "", HistoryManager.STATUS_IGNORED,
                    "Mensaje enviado por el propio usuario", source);
            return;
        }
        if (isTypingIndicator(text) || isMultimediaOnly(text)) {
            lastEvent = "Notificación no procesable: " + sender;
            history.insert(sender, text, "", HistoryManager.STATUS_IGNORED,
                    "Estado de escritura o contenido multimedia", source);
            return;
        }

        // Without a RemoteInput action the message cannot be answered from the notification, so it
        // is only recorded.
        ReplyAction replyAction = findReplyAction(n);
        if (replyAction == null) {
            lastEvent = "Sin respuesta rápida en la notificación de " + sender;
            history.insert(sender, text, "", HistoryManager.STATUS_NO_REMOTE_INPUT,
                    "WhatsApp no ofreció acción de respuesta rápida", source);
            return;
        }

        lastEvent = "Procesando mensaje de " + sender;
        // The notification key is carried along so that isReplyActionStillValid can find the same
        // notification again when the reply is sent.
        MessageProcessor.PendingMessage pm =
                new MessageProcessor.PendingMessage(
                        sender,
                        text.trim(),
                        source,
                        sbn.getKey(),
                        replyAction,
                        isGroup);
        processor.submit(pm);
    }

    /** Remitente del mensaje según su Person o su sender; cadena vacía si no hay ninguno. */
    private String messageSender(NotificationCompat.MessagingStyle.Message m) {
        // A Person name takes precedence over the message sender; names that trim to empty fall
        // through, and any exception yields "".
        try {
            Person person = m.getPerson();
            if (person != null && person.getName() != null) {
                String name = person.getName().toString().trim();
                if (!name.isEmpty()) return name;
            }
            CharSequence sender = m.getSender();
            if (sender != null) {
                String name = sender.toString().trim();
                if (!name.isEmpty()) return name;
            }
        } catch (Throwable ignored) { }
        return "";
    }

    /**
     * Always returns a new, non-null list in the order the style gives; the caller treats the last
     * element as the newest.
     */
    private List<NotificationCompat.MessagingStyle.Message> extractMessages(Notification n) {
        List<NotificationCompat.MessagingStyle.Message> out = new ArrayList<>();
        try {
            NotificationCompat.MessagingStyle style =
                    NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n);
            if (style != null && style.getMessages() != null) {
                out.addAll(style.getMessages());
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    /**
     * Returns "" when the extras or the title are missing or empty, so callers never receive null.
     */
    private String extractTitle(Notification n) {
        try {
            Bundle extras = n.extras;
            if (extras != null) {
                CharSequence t = extras.getCharSequence(Notification.EXTRA_TITLE);
                if (t != null && t.length() > 0) return t.toString();
            }
        } catch (Throwable ignored) { }
        return "";
    }

    private String extractText(Notification n) {
        try {
            Bundle extras = n.extras;
            if (extras != null) {
                CharSequence t = extras.getCharSequence(Notification.EXTRA_TEXT);
                if (t != null && t.length() > 0) return t.toString();
            }
        } catch (Throwable ignored) { }
        return "";
    }

    /**
     * Nombre de la conversación: usa android.conversationTitle cuando contiene
     * android.title y es más largo; en otro caso, android.title.
     */
    private String conversationTitle(Notification n) {
        // Example: title "Team" with conversation title "Team (3)" returns "Team (3)"; with
        // "Other" it returns "Team". An empty title lets any non-empty conversation title win,
        // since every string contains "".
        try {
            Bundle b = n.extras;
            String sub = "";
            if (b != null) {
                CharSequence c = b.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE);
                if (c != null) sub = c.toString();
            }
            String title = extractTitle(n);
            if (sub.contains(title) && sub.length() > title.length()) {
                return sub;
            }
            return title;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Unlike the title helpers this returns null when the extra is absent, and isGroupConversation
     * checks for that null.
     */
    private String conversationSubtitle(Notification n) {
        try {
            Bundle b = n.extras;
            if (b != null) {
                CharSequence c = b.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE);
                if (c != null) return c.toString();
            }
        } catch (Throwable ignored) { }
        return null;
    }

    /**
     * Actions are scanned in index order, and the first RemoteInput that forms a usable
     * ReplyAction with its PendingIntent is returned. Actions lacking an intent or inputs are
     * skipped, and a read failure is logged and yields null.
     */
    private ReplyAction findReplyAction(Notification n) {
        try {
            int count = NotificationCompat.getActionCount(n);
            for (int i = 0; i < count; i++) {
                NotificationCompat.Action a = NotificationCompat.getAction(n, i);
                if (a == null) continue;
                PendingIntent pi = a.getActionIntent();
                RemoteInput[] inputs = a.getRemoteInputs();
                if (pi == null || inputs == null) continue;
                for (RemoteInput ri : inputs) {
                    if (ri == null) continue;
                    ReplyAction candidate = new ReplyAction(ri, pi);
                    if (candidate.isUsable()) {
                        return candidate;
                    }
                }
            }
        } catch (Throwable t) {
            logError("No se pudieron leer las acciones de la notificación: " + t.getClass().getSimpleName());
        }
        return null;
    }

    /**
     * Comprueba, en el mismo momento del envío, que la notificación original sigue viva
     * y su acción de respuesta rápida sigue exponiendo el mismo result key.
     */
    public static boolean isReplyActionStillValid(String notificationKey, String expectedResultKey) {
        // Returns false when there is no instance or no key, when the notification has lost its
        // Notification, or when its current reply action is missing or has a different result key.
        WhatsAppListenerService s = instance;
        if (s == null || notificationKey == null) {
            return false;
        }
        try {
            StatusBarNotification[] active = s.getActiveNotifications();
            if (active == null) return false;
            for (StatusBarNotification sbn : active) {
                if (sbn == null || !notificationKey.equals(sbn.getKey())) {
                    continue;
                }
                Notification n = sbn.getNotification();
                if (n == null) return false;
                ReplyAction current = s.findReplyAction(n);
                // The comparison calls equals on the current key, so a null expectedResultKey
                // gives false.
                return current != null && current.getResultKey().equals(expectedResultKey);
            }
        } catch (Throwable ignored) {
            // Si no se puede leer la lista, no se bloquea el envío.
            return true;
        }
        // Reached when no active notification has the key, for example after it was dismissed.
        return false;
    }

    /**
     * A package counts only if it matches one of the two names and its own setting is enabled;
     * every other package returns false.
     */
    private boolean isTargetPackage(String pkg) {
        if (PKG_WHATSAPP.equals(pkg)) {
            return settings.isWhatsAppEnabled();
        }
        if (PKG_WA_BUSINESS.equals(pkg)) {
            return settings.isWaBusinessEnabled();
        }
        return false;
    }

    /**
     * A notification counts as a call if its lowercased template string contains one of the listed
     * words or its category is CATEGORY_CALL; read errors count as not a call.
     */
    private boolean isCallNotification(StatusBarNotification sbn) {
        try {
            Notification n = sbn.getNotification();
            if (n == null) return false;
            Bundle b = n.extras;
            if (b == null) return false;
            String template = b.getString(Notification.EXTRA_TEMPLATE);
            if (template != null) {
                String t = template.toLowerCase(Locale.ROOT);
                if (t.contains("call") || t.contains("llamada") || t.contains("missed_call")
                        || t.contains("missed video call")) {
                    return true;
                }
            }
            if (Notification.CATEGORY_CALL.equals(n.category)) return true;
        } catch (Throwable ignored) { }
        return false;
    }

    private boolean isOngoing(StatusBarNotification sbn) {
        try {
            // If this call throws, the notification is treated as not ongoing and processing
            // continues.
            return sbn.isOngoing();
        } catch (Throwable e) {
            return false;
        }
    }

    private boolean looksLikeEcho(String text) {
        if (text == null) return false;
        // Example: "  Tú: hola" trims and lowercases to "tú: hola" and counts as an echo; "YOU:
        // ok" does too.
        String t = text.trim().toLowerCase(Locale.ROOT);
        return t.startsWith("tú:") || t.startsWith("tu:") || t.startsWith("you:");
    }

    /**
     * Heurística de grupo: subtítulo con dos o más separadores ", ", o título largo
     * con algún separador que no sea un número de teléfono.
     */
    private boolean isGroupConversation(String title, String conversationSubtitle) {
        // Example: subtitle "A, B, C" has two separators and is a group. A 30-character title with
        // one ", " is a group, while "+1 555 0100 200" is a phone number and is not.
        if (conversationSubtitle != null && countSeparators(conversationSubtitle) >= 2) {
            return true;
        }
        if (title == null || title.isEmpty()) {
            return false;
        }
        if (isPhoneNumber(title)) {
            return false;
        }
        return countSeparators(title) >= 1 && title.length() > 24;
    }

    /**
     * Only digits, spaces, '-', '(', ')' and '+' are allowed, and at least 7 digits are needed:
     * "(555) 123-4567" has 10 digits and passes, "555-12" has 5 and fails.
     */
    private boolean isPhoneNumber(String s) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (Character.isDigit(ch)) {
                digits.append(ch);
            } else if (ch != ' ' && ch != '-' && ch != '(' && ch != ')' && ch != '+') {
                return false;
            }
        }
        return digits.length() >= 7;
    }

    private int countSeparators(String s) {
        int n = 0;
        // The loop stops one short of the end so that charAt(i + 1) stays in range; "a, b,c"
        // counts 1 and a trailing "," counts 0.
        for (int i = 0; i < s.length() - 1; i++) {
            if (s.charAt(i) == ',' && s.charAt(i + 1) == ' ') n++;
        }
        return n;
    }

    private boolean isTypingIndicator(String text) {
        if (text == null) return false;
        // Matches anywhere in the lowercased text, so an ordinary message containing "typing" or
        // "writing" is treated as a typing indicator too.
        String t = text.toLowerCase(Locale.ROOT);
        return t.contains("escribiendo") || t.contains("typing")
                || t.contains("está escribiendo") || t.contains("writing");
    }

    private boolean isMultimediaOnly(String text) {
        if (text == null) return true;
        // Null or blank text counts as media-only. Most words must match the whole trimmed,
        // lowercased text: "Image" matches, "image attached" does not; only the "omitted" phrases
        // match as substrings.
        String t = text.trim().toLowerCase(Locale.ROOT);
        if (t.isEmpty()) return true;
        return t.equals("imagen") || t.equals("image") || t.equals("video")
                || t.equals("audio") || t.equals("documento") || t.equals("document")
                || t.equals("sticker") || t.equals("gif") || t.equals("foto")
                || t.equals("photo") || t.equals("voice")
                || t.equals("nota de voz") || t.contains("imagen omitida")
                || t.contains("image omitted") || t.equals("contacto")
                || t.equals("contact");
    }

    private void logError(String message) {
        // history may still be null when findReplyAction runs through the static instance before
        // onCreate has finished.
        if (history != null) {
            history.log("ERROR", message);
        }
    }

    public static boolean isNotificationAccessEnabled(Context context) {
        try {
            ComponentName component = new ComponentName(context, WhatsAppListenerService.class);
            // The secure setting holds the enabled listener components separated by ':'; either
            // the full or the short flattened form of this component counts as a match, and any
            // failure returns false.
            String enabled = Settings.Secure.getString(
                    context.getContentResolver(),
                    "enabled_notification_listeners");
            if (enabled == null) return false;
            String flat = component.flattenToString();
            String flatShort = component.flattenToShortString();
            String[] parts = enabled.split(":");
            for (String p : parts) {
                if (p.equals(flat) || p.equals(flatShort)) return true;
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }
}
