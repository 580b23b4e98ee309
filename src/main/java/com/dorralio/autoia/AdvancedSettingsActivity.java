/*
 * Edits the advanced reply settings. onCreate binds every control and then calls load, which
 * copies the stored values from SettingsManager into the views and into a working list of ignored
 * senders. Adding a sender, removing one or picking a contact changes only that list and redraws
 * it. Nothing reaches SettingsManager until save writes every control back, numbers included. When
 * automation is on, save also starts or stops AutoForegroundService right away.
 */
package com.dorralio.autoia;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Ajustes avanzados: modo de respuesta, filtros, respuesta de respaldo, servicio en
 * primer plano, nombre propio, remitentes ignorados, tamaño del historial,
 * intervalo mínimo y concurrencia.
 *
 * Los valores se leen y se guardan a través de SettingsManager, que los acota.
 */
public class AdvancedSettingsActivity extends AppCompatActivity {

    /**
     * Request code that ties the contact picker's answer back to onActivityResult; results
     * carrying any other code are ignored there.
     */
    private static final int REQ_PICK_CONTACT = 601;

    /**
     * Created in onCreate; load and save both go through it, so its limits apply to what is shown
     * and to what is saved.
     */
    private SettingsManager settings;

    private RadioGroup groupReplyMode;
    private SwitchCompat swOnlyPrivate, swIgnoreGroups, swWhatsapp, swBusiness, swFallback, swForeground;
    private EditText editFallback, editSelfName, editIgnoredAdd;
    private EditText editHistoryMax, editMinInterval, editConcurrency;
    private LinearLayout ignoredList;
    private View ignoredEmpty;

    /** Lista de trabajo de remitentes ignorados; se guarda al pulsar «Guardar». */
    private final List<String> ignored = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced);
        // Must exist before load runs at the end of onCreate.
        settings = new SettingsManager(this);

        ((TextView) findViewById(R.id.toolbarTitle)).setText(R.string.adv_title);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        groupReplyMode = findViewById(R.id.groupReplyMode);
        swOnlyPrivate = findViewById(R.id.swOnlyPrivate);
        swIgnoreGroups = findViewById(R.id.swIgnoreGroups);
        swWhatsapp = findViewById(R.id.swWhatsapp);
        swBusiness = findViewById(R.id.swBusiness);
        swFallback = findViewById(R.id.swFallback);
        swForeground = findViewById(R.id.swForeground);
        editFallback = findViewById(R.id.editFallback);
        editSelfName = findViewById(R.id.editSelfName);
        editIgnoredAdd = findViewById(R.id.editIgnoredAdd);
        editHistoryMax = findViewById(R.id.editHistoryMax);
        editMinInterval = findViewById(R.id.editMinInterval);
        editConcurrency = findViewById(R.id.editConcurrency);
        ignoredList = findViewById(R.id.ignoredList);
        ignoredEmpty = findViewById(R.id.ignoredEmpty);

        // The field is cleared after every press, even when addIgnored rejected a blank entry.
        findViewById(R.id.btnAddIgnored).setOnClickListener(v -> {
            addIgnored(editIgnoredAdd.getText().toString());
            editIgnoredAdd.setText("");
        });
        findViewById(R.id.btnPickContact).setOnClickListener(v -> pickContact());
        findViewById(R.id.btnSave).setOnClickListener(v -> save());

        // Runs last because it writes into every view bound above.
        load();
    }

    private void load() {
        // Any stored mode other than MODE_MANUAL shows as automatic.
        groupReplyMode.check(SettingsManager.MODE_MANUAL.equals(settings.getReplyMode())
                ? R.id.radioManual : R.id.radioAuto);
        swOnlyPrivate.setChecked(settings.isOnlyPrivate());
        swIgnoreGroups.setChecked(settings.isIgnoreGroups());
        swWhatsapp.setChecked(settings.isWhatsAppEnabled());
        swBusiness.setChecked(settings.isWaBusinessEnabled());
        swFallback.setChecked(settings.isFallbackEnabled());
        editFallback.setText(settings.getFallbackReply());
        swForeground.setChecked(settings.isForegroundServiceEnabled());
        editSelfName.setText(settings.getSelfName());
        editHistoryMax.setText(String.valueOf(settings.getHistoryMax()));
        editMinInterval.setText(String.valueOf(settings.getMinIntervalMs()));
        editConcurrency.setText(String.valueOf(settings.getMaxConcurrency()));

        // Cleared first so that a repeated load replaces the list instead of appending a second
        // copy.
        ignored.clear();
        ignored.addAll(settings.getIgnoredSenders());
        renderIgnored();
    }

    /** Añade un remitente a la lista de trabajo; un nombre en blanco no se añade. */
    private void addIgnored(String name) {
        // Null and whitespace-only names stop here; duplicates are not checked and get a row of
        // their own.
        String n = name == null ? "" : name.trim();
        if (n.isEmpty()) return;
        ignored.add(n);
        renderIgnored();
    }

    /** Redibuja la lista: una fila por remitente con su botón «Quitar». */
    private void renderIgnored() {
        // The list is rebuilt from ignored on every change, which keeps each row's position equal
        // to its list index.
        ignoredList.removeAllViews();
        for (int i = 0; i < ignored.size(); i++) {
            // The captured index stays correct because every removal re-renders all rows with
            // fresh indexes.
            final int index = i;
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);

            TextView name = new TextView(this);
            name.setText(ignored.get(i));
            // Zero width with weight 1 gives the name the row's spare space and leaves the button
            // at its natural size.
            row.addView(name, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

            Button remove = new Button(this);
            remove.setText(R.string.adv_remove);
            remove.setOnClickListener(v -> {
                ignored.remove(index);
                renderIgnored();
            });
            row.addView(remove, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            ignoredList.addView(row);
        }
        // The empty-state view shows only when no sender remains.
        ignoredEmpty.setVisibility(ignored.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void pickContact() {
        // Un contacto elegido por el usuario se lee sin el permiso READ_CONTACTS.
        try {
            startActivityForResult(new Intent(Intent.ACTION_PICK,
                    ContactsContract.Contacts.CONTENT_URI), REQ_PICK_CONTACT);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No hay ninguna app de contactos disponible", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of other requests, cancelled picks and intents without data all return without
        // changing the list.
        if (requestCode != REQ_PICK_CONTACT || resultCode != RESULT_OK || data == null) return;
        Uri uri = data.getData();
        if (uri == null) return;
        // Only the display-name column is asked for; try-with-resources closes the cursor on every
        // path.
        try (Cursor c = getContentResolver().query(uri,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                // The name goes through addIgnored, so a blank display name is dropped just like
                // blank typed input.
                addIgnored(c.getString(0));
            }
        }
    }

    private void save() {
        // Anything but the manual radio button being checked saves MODE_AUTO.
        settings.setReplyMode(groupReplyMode.getCheckedRadioButtonId() == R.id.radioManual
                ? SettingsManager.MODE_MANUAL : SettingsManager.MODE_AUTO);
        settings.setOnlyPrivate(swOnlyPrivate.isChecked());
        settings.setIgnoreGroups(swIgnoreGroups.isChecked());
        settings.setWhatsAppEnabled(swWhatsapp.isChecked());
        settings.setWaBusinessEnabled(swBusiness.isChecked());
        settings.setFallbackEnabled(swFallback.isChecked());
        // The fallback reply is trimmed before storing, while the own name below is saved exactly
        // as typed.
        settings.setFallbackReply(editFallback.getText().toString().trim());
        settings.setForegroundServiceEnabled(swForeground.isChecked());
        settings.setSelfName(editSelfName.getText().toString());
        // A copy is handed over, so later edits to the working list cannot change the list passed
        // to SettingsManager.
        settings.setIgnoredSenders(new ArrayList<>(ignored));
        // Bad input keeps the current value; SettingsManager clamps the rest.
        settings.setHistoryMax(parseInt(editHistoryMax.getText().toString(), settings.getHistoryMax()));
        // The current interval is cast to int so it can serve as the fallback of parseInt.
        settings.setMinIntervalMs(parseInt(editMinInterval.getText().toString(),
                (int) settings.getMinIntervalMs()));
        // Out-of-range numbers are passed as typed; AdvancedSettingsTest saves 20 here and reads
        // back 8.
        settings.setMaxConcurrency(parseInt(editConcurrency.getText().toString(), settings.getMaxConcurrency()));

        HistoryManager.get(this).log("INFO", "Ajustes avanzados guardados");

        // Con la automatización activa, el servicio en primer plano se aplica al momento.
        if (settings.isAutomationEnabled()) {
            // Only the foreground switch decides between start and stop; with automation off
            // neither call is made.
            if (settings.isForegroundServiceEnabled()) {
                AutoForegroundService.start(this);
            } else {
                AutoForegroundService.stop(this);
            }
        }
        Toast.makeText(this, "Ajustes guardados", Toast.LENGTH_SHORT).show();
    }

    /**
     * Empty text, letters, or a number beyond int range all throw and yield the fallback; spaces
     * around the digits are trimmed first, so " 42 " gives 42.
     */
    private int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Throwable t) {
            return fallback;
        }
    }
}
