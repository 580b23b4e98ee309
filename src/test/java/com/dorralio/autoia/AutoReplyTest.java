/*
 * Drives WhatsAppListenerService end to end: each test builds a chat notification with post, hands
 * it to a connected listener, waits on the main looper until the history rows and the recorded
 * quick-reply broadcasts reach expected counts, then checks statuses, sources and reply text.
 * Setup stores a licence, points the settings at the test AI server, turns automation on with no
 * minimum interval and lists the listener as an enabled notification listener before connecting
 * it. Sent replies are seen only as "test.REPLY" broadcasts carrying RemoteInput results, read
 * through replies and replyTo.
 */
package com.dorralio.autoia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J8: WhatsApp notifications answered through their quick-reply action, and the filters. */
public class AutoReplyTest extends AppTestBase {

    /**
     * Package names of the two apps; the first test expects WA rows to be recorded with source
     * "WhatsApp" and BUSINESS rows with "WhatsApp Business".
     */
    private static final String WA = "com.whatsapp";
    private static final String BUSINESS = "com.whatsapp.w4b";
    /**
     * RemoteInput result key used both when building the reply action and when replyTo reads the
     * sent text back, so the two must stay equal.
     */
    private static final String KEY = "quick_reply";

    private SettingsManager settings;
    private WhatsAppListenerService listener;
    /**
     * Incremented on each post and used as both notification id and PendingIntent request code, so
     * every notification gets its own PendingIntent; a reused request code with the same action
     * would return an earlier PendingIntent with the earlier "chat" extra.
     */
    private int nextId = 1;

    @Before
    public void connectListener() throws Exception {
        storeLicence();
        settings = startAiServer();
        settings.setAutomationEnabled(true);
        // Zero interval lets the first replies go out at once; the first test raises it later to
        // check spacing.
        settings.setMinIntervalMs(0);
        // Writes the secure setting that lists enabled notification listeners, as the system does
        // once the user grants access, so the app sees its listener as allowed.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, WhatsAppListenerService.class).flattenToString());
        // The service is built and connected by hand because nothing binds it as the system would.
        listener = Robolectric.buildService(WhatsAppListenerService.class).create().get();
        listener.onListenerConnected();
    }

    @Test
    public void whatsAppAndBusinessMessagesAreAnsweredThroughTheQuickReply() throws Exception {
        // Granted so the foreground service notification checked further down can be posted.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        post(WA, "Ana", false, "Ana", "¿Quedamos mañana?", true);
        post(BUSINESS, "Luis", false, "Luis", "¿Tienen envío a Sevilla?", true);
        waitUntil(() -> replies().size() == 2 && history().size() == 2);

        for (HistoryManager.HistoryItem h : history()) {
            assertEquals(h.sender, "ENVIADO", h.status);
            // The source column follows the posting package, not the chat.
            assertEquals(h.sender.equals("Ana") ? "WhatsApp" : "WhatsApp Business", h.source);
            assertEquals(h.reply, replyTo(h.sender));
            // The test AI server's answer greets the sender and quotes the message in «», so this
            // checks that both the sender and the message text reached the request.
            assertTrue(h.reply, h.reply.startsWith("Hola " + h.sender + ",")
                    && h.reply.contains("«" + h.message + "»"));
        }

        // WhatsApp posts the same message again (e.g. on an update): recorded, not answered.
        post(WA, "Ana", false, "Ana", "¿Quedamos mañana?", true);
        waitUntil(() -> history().size() == 3);
        assertTrue(history().stream().anyMatch(h -> h.status.equals("DUPLICADO")));
        // The duplicate adds a row but no third broadcast.
        assertEquals(2, replies().size());
        // The foreground service's notification is refreshed after the replies.
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertTrue(Shadows.shadowOf(nm).getNotification(NotificationHelper.NOTIF_SERVICE) != null);

        // Two replies ready together soon after the last one still go out the interval apart.
        settings.setMinIntervalMs(1500);
        // Two chats posted back to back with a 1500 ms interval; both replies become ready close
        // together.
        post(WA, "Marta", false, "Marta", "¿A qué hora abrís?", true);
        post(WA, "Carlos", false, "Carlos", "¿Hay sitio para dos?", true);
        Map<String, Long> sentAt = new HashMap<>();
        waitUntil(() -> {
            // replies() returns every broadcast so far on each poll; putIfAbsent keeps the first
            // time each chat was seen. The map already holds the two earlier chats, so size 4
            // means both new replies went out.
            for (Intent i : replies()) sentAt.putIfAbsent(i.getStringExtra("chat"), System.currentTimeMillis());
            return sentAt.size() == 4 && history().size() == 5;
        });
        // 1300 rather than 1500 leaves room for the 20 ms polling and looper timing; sends at t
        // and t+1500 are seen roughly 1480 to 1520 ms apart.
        assertTrue(Math.abs(sentAt.get("Marta") - sentAt.get("Carlos")) >= 1300);

        // The user's own reply (a line with no sender) updates the notification: not answered.
        post(WA, "Carlos", false, null, "Perfecto, allí estaremos", true);
        waitUntil(() -> history().size() == 6);
        // history() lists newest first, which this check on index 0 relies on.
        assertEquals("IGNORADO", history().get(0).status);
        assertEquals(4, replies().size());
    }

    @Test
    public void aNetworkFailureIsRetriedWhenTheConnectionComesBack() throws Exception {
        // With the AI server down the request fails and the message is expected to wait in the
        // retry queue instead of getting a history row.
        ai.stop();
        post(WA, "Ana", false, "Ana", "¿Sigue en pie lo del viernes?", true);
        MessageProcessor processor = MessageProcessor.get(app);
        waitUntil(() -> processor.retryQueueSize() == 1);
        // Starts a new server on a new port and saves its URL, so the retry goes to the new
        // address.
        startAiServer();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Every registered network callback is told the network is available, standing in for the
        // connection coming back; this is what triggers the retry.
        for (ConnectivityManager.NetworkCallback cb : Shadows.shadowOf(cm).getNetworkCallbacks()) {
            cb.onAvailable(cm.getActiveNetwork());
        }
        waitUntil(() -> replies().size() == 1 && history().size() == 1);
        assertEquals("ENVIADO", history().get(0).status);
        // A successful retry leaves the queue empty.
        assertEquals(0, processor.retryQueueSize());
    }

    @Test
    public void manualModeRecordsThePendingReplyAndSendsNothing() throws Exception {
        // In manual mode the reply is still generated and stored as PENDIENTE, but no broadcast is
        // sent.
        settings.setReplyMode(SettingsManager.MODE_MANUAL);
        post(WA, "Ana", false, "Ana", "¿Me llamas?", true);
        waitUntil(() -> history().size() == 1);
        HistoryManager.HistoryItem h = history().get(0);
        assertEquals("PENDIENTE", h.status);
        assertTrue(h.reply, h.reply.startsWith("Hola Ana,"));
        assertEquals(0, replies().size());
    }

    @Test
    public void failingServerSendsTheFallbackReply() throws Exception {
        settings.setReplyField("respuesta"); // the stand-in answers only "reply"
        // With the reply field missing from the answer, the fallback text is sent: the row is
        // ENVIADO and its error names the missing field.
        settings.setFallbackEnabled(true);
        settings.setFallbackReply("Ahora no puedo contestar, te escribo luego.");
        post(WA, "Ana", false, "Ana", "¿Estás?", true);
        waitUntil(() -> history().size() == 1 && replies().size() == 1);
        HistoryManager.HistoryItem h = history().get(0);
        assertEquals("ENVIADO", h.status);
        assertEquals("Ahora no puedo contestar, te escribo luego.", replyTo("Ana"));
        assertTrue(h.error, h.error.contains("«respuesta»"));
    }

    @Test
    public void filteredMessagesAreRecordedAndNotAnswered() throws Exception {
        // Seven messages, each meant to hit one filter: two group chats, an ignored sender, a line
        // from the self name, a typing status, a media label and a notification with no reply
        // action.
        settings.setIgnoreGroups(true);
        settings.setIgnoredSenders(Arrays.asList("Pedro"));
        settings.setSelfName("Yo");
        post(WA, "Ana, Luis, Eva", true, "Luis", "¿Quién trae la tarta?", true);
        post(WA, "Familia", true, "Marcos", "¿Venís el domingo?", true);
        post(WA, "Pedro", false, "Pedro", "¿Me devuelves el libro?", true);
        post(WA, "Ana", false, "Yo", "Vale, hasta luego", true);
        post(WA, "Marta", false, "Marta", "escribiendo…", true);
        post(BUSINESS, "Sofía", false, "Sofía", "Imagen", true);
        post(WA, "Carlos", false, "Carlos", "¿Me oyes?", false);
        // All seven must be recorded even though none is answered.
        waitUntil(() -> history().size() == 7);

        Map<String, String> rows = new HashMap<>();
        // Each message uses a different sender, so a map keyed by sender holds one row per
        // message.
        for (HistoryManager.HistoryItem h : history()) rows.put(h.sender, h.status + " " + h.error);
        assertEquals("IGNORADO Grupos ignorados por configuración", rows.get("Luis"));
        assertEquals("IGNORADO Grupos ignorados por configuración", rows.get("Marcos"));
        assertEquals("IGNORADO Remitente en la lista de ignorados", rows.get("Pedro"));
        assertEquals("IGNORADO Mensaje enviado por el propio usuario", rows.get("Yo"));
        assertEquals("IGNORADO Estado de escritura o contenido multimedia", rows.get("Marta"));
        assertEquals("IGNORADO Estado de escritura o contenido multimedia", rows.get("Sofía"));
        // The notification without a reply action is recorded as SIN_ACCION with an error text
        // that is not pinned down.
        assertTrue(rows.get("Carlos"), rows.get("Carlos").startsWith("SIN_ACCION "));
        assertEquals(0, replies().size());
    }

    /**
     * Posts a chat notification as WhatsApp builds it (MessagingStyle, content title = chat name,
     * quick-reply action with a free-form RemoteInput), keeps it active and hands it to the
     * listener.
     */
    private void post(String pkg, String chat, boolean group, String from, String text, boolean withReply) {
        int id = nextId++;
        long now = System.currentTimeMillis();
        NotificationCompat.MessagingStyle style =
                new NotificationCompat.MessagingStyle(new Person.Builder().setName("Yo").build());
        // Only group chats get a conversation title and the group flag; one-to-one chats carry the
        // name only in the content title.
        if (group) style.setConversationTitle(chat).setGroupConversation(true);
        // A null person marks the line as sent by the user.
        style.addMessage(text, now, from == null ? null : person(from));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, "chats")
                .setSmallIcon(android.R.drawable.sym_action_chat)
                .setContentTitle(chat).setContentText(text).setStyle(style);
        if (withReply) {
            // FLAG_MUTABLE lets the sender of the reply fill in the RemoteInput results; the
            // "chat" extra lets replies be matched to chats.
            PendingIntent pi = PendingIntent.getBroadcast(app, id,
                    new Intent("test.REPLY").putExtra("chat", chat), PendingIntent.FLAG_MUTABLE);
            builder.addAction(new NotificationCompat.Action.Builder(0, "Responder", pi)
                    .addRemoteInput(new RemoteInput.Builder(KEY).setLabel("Responder")
                            .setAllowFreeFormInput(true).build())
                    .build());
        }
        // The notification id equals the PendingIntent request code; uid 10_123 and a null tag are
        // fixed for every post.
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, id, null, 10_123, 0,
                builder.build(), Process.myUserHandle(), null, now);
        // Registered as active before delivery so the listener can find it among active
        // notifications as well as receive it.
        Shadows.shadowOf(listener).addActiveNotification(sbn);
        listener.onNotificationPosted(sbn);
    }

    private static Person person(String name) {
        return new Person.Builder().setName(name).build();
    }

    /** The quick-reply intents that carried a reply out. */
    private List<Intent> replies() {
        List<Intent> out = new ArrayList<>();
        for (Intent i : new ArrayList<>(Shadows.shadowOf(app).getBroadcastIntents())) {
            // Only broadcasts with the reply action that carry RemoteInput results count; a bare
            // "test.REPLY" broadcast does not.
            if ("test.REPLY".equals(i.getAction()) && RemoteInput.getResultsFromIntent(i) != null) out.add(i);
        }
        return out;
    }

    /**
     * Returns the first reply sent for the chat, or null when none was sent.
     */
    private String replyTo(String chat) {
        for (Intent i : replies()) {
            if (chat.equals(i.getStringExtra("chat"))) {
                return RemoteInput.getResultsFromIntent(i).getCharSequence(KEY).toString();
            }
        }
        return null;
    }
}
