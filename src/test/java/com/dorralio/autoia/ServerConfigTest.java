/*
 * Drives the server settings screen, the dashboard's test button and ApiClient.requestReply
 * against the local AiServer, checking what is saved, what validation blocks and what reaches the
 * server. AppTestBase resets the app's singletons and starts the server for each test. Screen
 * actions that go to the network finish on worker threads, so waitUntil idles the main looper
 * until the latest dialog shows the expected text. A null ai.lastRequest() is how a test proves
 * that no request was sent.
 */
package com.dorralio.autoia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

import stub.AiServer;

/** J5 and J6: the server screen saves, validates and tests the configuration; the dashboard test. */
public class ServerConfigTest extends AppTestBase {

    @Test
    public void validConfigIsSavedAndProbarShowsTheServersReply() throws Exception {
        // startAiServer stores the server URL, so it is cleared here; the saved URL checked below
        // can then only come from what is typed into the form.
        startAiServer().setApiUrl("");
        ApiConfigActivity screen = Robolectric.buildActivity(ApiConfigActivity.class).setup().get();
        type(screen, R.id.editUrl, ai.url());
        type(screen, R.id.editToken, "secreto-123");
        type(screen, R.id.editTokenHeader, "X-Api-Key");
        // One header per line; the expected map below keeps everything after the first colon, so
        // "10:30" stays whole.
        type(screen, R.id.editHeaders, "X-Cliente: prueba\nX-Hora: 10:30");
        ((Spinner) screen.findViewById(R.id.spinnerMethod)).setSelection(2); // PUT
        type(screen, R.id.editPlaceholder, "{{nombre}}");
        // The sender uses the custom placeholder {{nombre}}, so the check on "sender" below shows
        // that this placeholder, not {{sender}}, was filled in.
        type(screen, R.id.editTemplate, "{\"message\":\"{{message}}\",\"sender\":\"{{nombre}}\"}");
        type(screen, R.id.editConnectTimeout, "7");
        type(screen, R.id.editReadTimeout, "40");

        screen.findViewById(R.id.btnSave).performClick();
        assertEquals(screen.getString(R.string.api_saved), dialogText());
        SettingsManager saved = new SettingsManager(app);
        assertEquals(ai.url(), saved.getApiUrl());
        assertEquals("secreto-123", saved.getToken());
        assertEquals("X-Api-Key", saved.getTokenHeaderName());
        assertEquals(Map.of("X-Cliente", "prueba", "X-Hora", "10:30"), saved.getHeaders());
        assertEquals("PUT", saved.getApiMethod());
        assertEquals("{{nombre}}", saved.getSenderPlaceholder());
        assertEquals(7, saved.getConnectTimeoutSec());
        assertEquals(40, saved.getReadTimeoutSec());
        // Saving on its own sends nothing to the server.
        assertNull(ai.lastRequest());

        screen.findViewById(R.id.btnTest).performClick();
        // The server test reports through a dialog posted from a worker thread, so the test waits
        // for it instead of asserting right away.
        waitUntil(() -> dialogText().startsWith("El servidor respondió"));
        AiServer.Request sent = ai.lastRequest();
        assertEquals("PUT", sent.method);
        // AiServer lowercases header names when it records them, so the token is looked up as
        // "x-api-key".
        assertEquals("secreto-123", sent.headers.get("x-api-key"));
        assertEquals("prueba", sent.headers.get("x-cliente"));
        JSONObject body = new JSONObject(sent.body);
        String message = body.getString("message");
        assertFalse(message.isEmpty() || body.getString("sender").contains("{{"));
        // Rebuilds AiServer's reply from the fields actually sent, so the check does not depend on
        // the sample message; the leading "\n" expects the reply on its own line after the
        // dialog's opening text.
        assertTrue(dialogText(), dialogText().contains("\nHola " + body.getString("sender")
                + ", he recibido tu mensaje («" + message + "», " + message.length() + " caracteres)"));
        // The button is enabled again once the test has finished.
        assertTrue(((TextView) screen.findViewById(R.id.btnTest)).isEnabled());
    }

    @Test
    public void invalidFieldsAreRefusedAndDefaultsKeepUrlAndToken() throws Exception {
        // These stored values must survive the refused attempts below.
        SettingsManager settings = startAiServer();
        settings.setToken("token-guardado");
        settings.setApiMethod("GET");
        settings.setRequestTemplate("{\"texto\":\"{{message}}\"}");
        settings.setReplyField("respuesta");
        ApiConfigActivity screen = Robolectric.buildActivity(ApiConfigActivity.class).setup().get();
        type(screen, R.id.editToken, "otro-token");

        for (String url : new String[]{"", "http://localhost:" + ai.port() + "/reply"}) {
            type(screen, R.id.editUrl, url);
            screen.findViewById(R.id.btnTest).performClick();
            assertEquals(View.VISIBLE, screen.findViewById(R.id.errorUrl).getVisibility());
        }
        type(screen, R.id.editUrl, ai.url());
        // Broken JSON. Saving hides the URL error, now valid, and shows the template error, so the
        // errors are worked out again on each click.
        type(screen, R.id.editTemplate, "{\"message\": {{message}");
        screen.findViewById(R.id.btnSave).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.errorUrl).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.errorTemplate).getVisibility());
        type(screen, R.id.editTemplate, "{\"message\":\"{{message}}\"}");
        // A reply field made only of spaces counts as empty.
        type(screen, R.id.editReplyField, "  ");
        screen.findViewById(R.id.btnTest).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.errorTemplate).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.errorReplyField).getVisibility());

        // Gives any worker that was started by mistake time to show a dialog or reach the server
        // before the checks that neither happened.
        Thread.sleep(300);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ai.lastRequest());
        SettingsManager stored = new SettingsManager(app);
        // The typed "otro-token" was never saved, because every attempt was refused.
        assertEquals("token-guardado", stored.getToken());
        assertEquals("respuesta", stored.getReplyField());

        screen.findViewById(R.id.btnDefaults).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the confirmation posted to the main looper.
        ShadowLooper.idleMainLooper();
        stored = new SettingsManager(app);
        assertEquals("POST", stored.getApiMethod());
        assertEquals("{\"sender\":\"{{sender}}\",\"message\":\"{{message}}\"}", stored.getRequestTemplate());
        assertEquals("reply", stored.getReplyField());
        // Defaults reset the method, template and reply field but keep the URL and token, and the
        // form shows the new values.
        assertEquals(ai.url(), stored.getApiUrl());
        assertEquals("token-guardado", stored.getToken());
        assertEquals("reply", ((EditText) screen.findViewById(R.id.editReplyField)).getText().toString());
        assertEquals("POST", ((Spinner) screen.findViewById(R.id.spinnerMethod)).getSelectedItem());
    }

    @Test
    public void dashboardTestReportsAMissingUrlWithoutARequestAndANetworkError() throws Exception {
        // Gets past the licence gate so that MainActivity shows the dashboard.
        storeLicence();
        SettingsManager settings = startAiServer();
        settings.setApiUrl("");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnTest).performClick();
        // A missing URL is reported at once, without waiting.
        assertTrue(dialogText().startsWith("Primero debes indicar la URL"));
        Thread.sleep(300);
        // The pause lets a request sent by mistake arrive before checking that none came.
        assertNull(ai.lastRequest());

        // An http:// URL is refused by the client before any request.
        settings.setApiUrl(ai.url().replace("https:", "http:"));
        main.findViewById(R.id.btnTest).performClick();
        waitUntil(() -> dialogText().contains("debe empezar por https://"));
        assertNull(ai.lastRequest());

        settings.setApiUrl(ai.url());
        // With the server stopped the connection fails, which gives the "Error de red" message.
        ai.stop();
        main.findViewById(R.id.btnTest).performClick();
        waitUntil(() -> dialogText().startsWith("La conexión falló.\n\nError de red"));
    }

    @Test
    public void requestReplyBuildsEachKindOfRequestAndReportsErrors() throws Exception {
        SettingsManager s = startAiServer();
        ApiClient api = ApiClient.get(app);

        s.setApiMethod("GET");
        // Called directly on the test thread and waits for the answer.
        ApiClient.ApiResult r = api.requestReply(s, "Ana", "hola qué tal");
        assertTrue(r.error, r.success);
        assertEquals("GET", ai.lastRequest().method);
        // GET sends the fields as a query string: message first, spaces as '+', and "é" as its
        // UTF-8 bytes %C3%A9.
        assertEquals("message=hola+qu%C3%A9+tal&sender=Ana", ai.lastRequest().query);
        assertTrue(r.reply.startsWith("Hola Ana, he recibido tu mensaje («hola qué tal»"));

        s.setApiMethod("POST");
        s.setIncludeSender(false);
        r = api.requestReply(s, "Ana", "hola");
        // With the sender left out, an empty sender is still sent, so AiServer answers just
        // "Hola".
        assertEquals("", new JSONObject(ai.lastRequest().body).getString("sender"));
        assertTrue(r.reply.startsWith("Hola, he recibido"));

        s.setIncludeSender(true);
        s.setSenderPlaceholder("{{quien}}");
        s.setRequestTemplate("{\"sender\":\"{{quien}}\",\"message\":\"{{message}}\"}");
        // Quotes, a newline, a backslash and a literal {{sender}}: the exact round trip below
        // shows they are JSON-escaped and that the message text itself is not filled in.
        String text = "Dijo \"sí\"\nY luego\\ {{sender}} se fue";
        r = api.requestReply(s, "Eva \"la jefa\"", text);
        assertTrue(r.error, r.success);
        JSONObject body = new JSONObject(ai.lastRequest().body);
        assertEquals(text, body.getString("message"));
        assertEquals("Eva \"la jefa\"", body.getString("sender"));
        assertTrue(r.reply.contains("«" + text + "»"));

        s.setReplyField("respuesta");
        r = api.requestReply(s, "Ana", "hola");
        assertFalse(r.success);
        // The server answers with "reply", so asking for "respuesta" fails.
        assertEquals("La respuesta no contiene el campo «respuesta»", r.error);

        s.setReplyField("reply");
        r = api.requestReply(s, "Ana", "");
        assertFalse(r.success);
        // AiServer answers HTTP 400 to an empty message, and the client reports the code.
        assertTrue(r.error, r.error.startsWith("El servidor respondió con el código HTTP 400"));
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The message of the last dialog shown ("" when none). */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d == null ? null : d.findViewById(android.R.id.message);
        // Returns "" when there is no dialog or no message view, so the wait conditions can call
        // startsWith without a null check.
        return message == null ? "" : message.getText().toString();
    }
}
