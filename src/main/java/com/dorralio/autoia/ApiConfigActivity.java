/*
 * Edits the server connection settings held by SettingsManager: onCreate binds the form widgets
 * and fills them through load, and the save, test and defaults buttons drive everything else. save
 * checks the URL, the JSON body template and the reply field, shows the error view of every
 * failing field at once, and writes the form back only when all three pass. The test button runs
 * save first and calls test, which asks ApiClient for an asynchronous connection check, only when
 * save succeeds. restoreDefaults writes fixed values straight to settings and then reloads the
 * form from them.
 */
package com.dorralio.autoia;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Configuración de la conexión con el servidor.
 */
public class ApiConfigActivity extends AppCompatActivity {

    /**
     * Order matters: load turns the stored method into a spinner position by its index in this
     * array, and save stores the text of the selected entry.
     */
    private static final String[] METHODS = {"POST", "GET", "PUT", "PATCH", "DELETE"};

    private SettingsManager settings;
    private ApiClient api;

    private EditText editUrl, editToken, editTokenHeader, editHeaders;
    private EditText editContentType, editTemplate, editSenderField, editMessageField;
    private EditText editReplyField, editPlaceholder, editConnectTimeout, editReadTimeout;
    private Spinner spinnerMethod;
    private SwitchCompat switchIncludeSender;
    private View errorUrl, errorTemplate, errorReplyField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_api_config);
        settings = new SettingsManager(this);
        api = ApiClient.get(this);

        ((TextView) findViewById(R.id.toolbarTitle)).setText(R.string.api_title);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        editUrl = findViewById(R.id.editUrl);
        editToken = findViewById(R.id.editToken);
        editTokenHeader = findViewById(R.id.editTokenHeader);
        editHeaders = findViewById(R.id.editHeaders);
        editContentType = findViewById(R.id.editContentType);
        editTemplate = findViewById(R.id.editTemplate);
        editSenderField = findViewById(R.id.editSenderField);
        editMessageField = findViewById(R.id.editMessageField);
        editReplyField = findViewById(R.id.editReplyField);
        editPlaceholder = findViewById(R.id.editPlaceholder);
        editConnectTimeout = findViewById(R.id.editConnectTimeout);
        editReadTimeout = findViewById(R.id.editReadTimeout);
        spinnerMethod = findViewById(R.id.spinnerMethod);
        switchIncludeSender = findViewById(R.id.switchIncludeSender);

        errorUrl = findViewById(R.id.errorUrl);
        errorTemplate = findViewById(R.id.errorTemplate);
        errorReplyField = findViewById(R.id.errorReplyField);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, METHODS);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMethod.setAdapter(adapter);

        findViewById(R.id.btnSave).setOnClickListener(v -> save());
        // Testing always saves first, so the check runs against the values on screen, and nothing
        // is sent when validation fails.
        findViewById(R.id.btnTest).setOnClickListener(v -> {
            if (save()) test();
        });
        findViewById(R.id.btnDefaults).setOnClickListener(v -> restoreDefaults());

        // load runs after the adapter is set, because setSelection needs the spinner to already
        // hold its items.
        load();
    }

    private void load() {
        editUrl.setText(settings.getApiUrl());
        String m = SettingsManager.normalizeMethod(settings.getApiMethod());
        // If the normalized method is not in METHODS, no index matches and the spinner keeps its
        // current selection.
        for (int i = 0; i < METHODS.length; i++) {
            if (METHODS[i].equals(m)) {
                spinnerMethod.setSelection(i);
                break;
            }
        }
        editToken.setText(settings.getToken());
        editTokenHeader.setText(settings.getTokenHeaderName());
        editHeaders.setText(headersToText(settings.getHeaders()));
        editContentType.setText(settings.getContentType());
        editTemplate.setText(settings.getRequestTemplate());
        editSenderField.setText(settings.getSenderField());
        editMessageField.setText(settings.getMessageField());
        editReplyField.setText(settings.getReplyField());
        editPlaceholder.setText(settings.getSenderPlaceholder());
        switchIncludeSender.setChecked(settings.isIncludeSender());
        editConnectTimeout.setText(String.valueOf(settings.getConnectTimeoutSec()));
        editReadTimeout.setText(String.valueOf(settings.getReadTimeoutSec()));
    }

    /** "Clave: valor" por línea → texto editable. */
    private String headersToText(Map<String, String> headers) {
        // For example, a map {Accept=x, X-Id=7} becomes "Accept: x\nX-Id: 7"; the final trim drops
        // the last newline, and an empty map gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : headers.entrySet()) {
            sb.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
        }
        return sb.toString().trim();
    }

    /** Texto editable → mapa de cabeceras. */
    private Map<String, String> textToHeaders(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null) return map;
        // Lines split on LF or CRLF. Blank lines are skipped, as are lines with no colon or a
        // colon in first place (idx 0). Only the first colon splits, so "Authorization: Bearer
        // a:b" keeps "Bearer a:b" as its value. A repeated key overwrites the earlier value but
        // keeps its first position in the LinkedHashMap.
        for (String line : text.split("\\r?\\n")) {
            String t = line.trim();
            if (t.isEmpty()) continue;
            int idx = t.indexOf(':');
            if (idx > 0) {
                String key = t.substring(0, idx).trim();
                String value = t.substring(idx + 1).trim();
                if (!key.isEmpty()) map.put(key, value);
            }
        }
        return map;
    }

    /** @return false si hay errores de validación. */
    private boolean save() {
        // All three checks run before any return, so every invalid field shows its error at the
        // same time.
        boolean ok = true;

        String url = editUrl.getText().toString().trim();
        if (url.isEmpty() || !ApiClient.isValidHttpsUrl(url)) {
            errorUrl.setVisibility(View.VISIBLE);
            ok = false;
        } else {
            errorUrl.setVisibility(View.GONE);
        }

        String template = editTemplate.getText().toString().trim();
        if (template.isEmpty() || !isValidJsonTemplate(template)) {
            errorTemplate.setVisibility(View.VISIBLE);
            ok = false;
        } else {
            errorTemplate.setVisibility(View.GONE);
        }

        String replyField = editReplyField.getText().toString().trim();
        if (replyField.isEmpty()) {
            errorReplyField.setVisibility(View.VISIBLE);
            ok = false;
        } else {
            errorReplyField.setVisibility(View.GONE);
        }

        // Nothing is stored unless every check passes, so a partly valid form is never written.
        if (!ok) return false;

        settings.setApiUrl(url);
        Object selected = spinnerMethod.getSelectedItem();
        // A null selection falls back to POST.
        settings.setApiMethod(selected == null ? "POST" : selected.toString());
        settings.setToken(editToken.getText().toString().trim());
        settings.setTokenHeaderName(editTokenHeader.getText().toString().trim());
        // The header text is not trimmed here because textToHeaders trims each line itself.
        settings.setHeaders(textToHeaders(editHeaders.getText().toString()));
        settings.setContentType(editContentType.getText().toString().trim());
        settings.setRequestTemplate(template);
        settings.setSenderField(editSenderField.getText().toString().trim());
        settings.setMessageField(editMessageField.getText().toString().trim());
        settings.setReplyField(replyField);
        settings.setSenderPlaceholder(editPlaceholder.getText().toString().trim());
        settings.setIncludeSender(switchIncludeSender.isChecked());
        // Empty or non-numeric timeout text falls back to 10 s for connect and 25 s for read, the
        // same values restoreDefaults writes. Zero or negative numbers parse fine and are stored
        // unchanged.
        settings.setConnectTimeoutSec(parseInt(editConnectTimeout.getText().toString(), 10));
        settings.setReadTimeoutSec(parseInt(editReadTimeout.getText().toString(), 25));

        HistoryManager.get(this).log("INFO", "Configuración del servidor guardada");
        new AlertDialog.Builder(this)
                .setTitle(R.string.state_ok)
                .setMessage(R.string.api_saved)
                .setPositiveButton(R.string.ok, null)
                .show();
        return true;
    }

    /** Comprueba que la plantilla es JSON válido tras sustituir datos de muestra. */
    private boolean isValidJsonTemplate(String template) {
        try {
            // Placeholders are swapped for sample words so that a template like
            // {"sender":"{{sender}}"} can be parsed. The custom sender placeholder is read from
            // stored settings, not from the placeholder field still being edited.
            String probe = template
                    .replace("{{sender}}", "remitente")
                    .replace("{{message}}", "mensaje")
                    .replace(settings.getSenderPlaceholder(), "remitente");
            // The parsed object is discarded; only whether parsing throws matters, so a JSON array
            // or plain text fails the check.
            new JSONObject(probe);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Any exception, such as the one from "abc" or empty text, yields the fallback, while " 15 "
     * gives 15 after the trim.
     */
    private int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Throwable t) {
            return fallback;
        }
    }

    /**
     * Checked before the request and again in its callback, so no button change or dialog is
     * applied to an activity that is closing.
     */
    private boolean isGone() {
        return isFinishing() || isDestroyed();
    }

    private void test() {
        if (isGone()) return;
        TextView button = findViewById(R.id.btnTest);
        // The button stays disabled while the request runs, which prevents overlapping tests; the
        // callback enables it again.
        button.setEnabled(false);
        button.setText(R.string.api_testing);
        // On success the dialog shows the server's reply text; otherwise it shows the error text
        // carried by the result.
        api.testConnectionAsync(result -> {
            if (isGone()) return;
            button.setEnabled(true);
            button.setText(R.string.api_test);
            String msg;
            if (result.success) {
                msg = "El servidor respondió correctamente.\n\nRespuesta:\n" + result.reply;
            } else {
                msg = "La conexión falló.\n\n" + result.error;
            }
            new AlertDialog.Builder(this)
                    .setTitle(result.success ? R.string.state_ok : R.string.state_error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        });
    }

    private void restoreDefaults() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.api_defaults)
                .setMessage("Se restaurarán el método POST, el cuerpo JSON de ejemplo, el campo de respuesta "
                        + "«reply» y los tiempos por defecto. La URL y el token no se modifican.")
                .setPositiveButton(R.string.ok, (d, w) -> {
                    // Method, content type, body template, field names, placeholder, sender flag,
                    // timeouts and headers are reset here, while URL and token are left untouched.
                    settings.setApiMethod("POST");
                    settings.setContentType("application/json; charset=utf-8");
                    settings.setRequestTemplate("{\"sender\":\"{{sender}}\",\"message\":\"{{message}}\"}");
                    settings.setSenderField("sender");
                    settings.setMessageField("message");
                    settings.setReplyField("reply");
                    settings.setSenderPlaceholder("{{sender}}");
                    settings.setIncludeSender(true);
                    settings.setConnectTimeoutSec(10);
                    settings.setReadTimeoutSec(25);
                    settings.setHeaders(null);
                    // Reloading replaces every field on screen with stored values, so edits that
                    // were never saved are lost.
                    load();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
