/*
 * Shows a diagnostics screen: a fixed set of check cards, each with a label, a value text and a
 * coloured dot, above a list of recent log entries. onCreate wires the toolbar and the settings
 * shortcuts, labels every card, then runs the checks once, and the Run button repeats them.
 * runChecks fills each card on the spot except the API card, which gets a provisional text and is
 * updated later from the testConnectionAsync callback. The shared logs list is refilled by
 * reloadLog from HistoryManager and read by LogAdapter, so every refill is followed by
 * notifyDataSetChanged.
 */
package com.dorralio.autoia;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Diagnóstico: chequeos del sistema + log. */
public class DiagnosticActivity extends AppCompatActivity {

    /**
     * Dot states for setCheck(int, int, String); the boolean overload yields only OK or ERROR, and
     * any value outside the first three falls to the neutral dot.
     */
    private static final int STATE_OK = 0, STATE_WARN = 1, STATE_ERROR = 2, STATE_NEUTRAL = 3;

    private SettingsManager settings;
    private ApiClient api;
    private HistoryManager history;

    /**
     * Backing list read by LogAdapter; every change to it is followed by notifyDataSetChanged so
     * the RecyclerView's item count matches its contents.
     */
    private final List<HistoryManager.LogItem> logs = new ArrayList<>();
    private RecyclerView logRecycler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostic);

        settings = new SettingsManager(this);
        api = ApiClient.get(this);
        history = HistoryManager.get(this);

        TextView title = findViewById(R.id.toolbarTitle);
        title.setText(R.string.diag_title);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        // Each run overwrites the value text and dot of every card, so repeated taps just refresh
        // the same cards.
        findViewById(R.id.btnRun).setOnClickListener(v -> runChecks());

        findViewById(R.id.btnOpenNotifSettings).setOnClickListener(v ->
                open(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)));
        // Both shortcuts go through open(), so an intent that no screen can handle does nothing
        // instead of crashing.
        findViewById(R.id.btnOpenBattery).setOnClickListener(v -> open(BatteryHelper.batterySettingsIntent(this)));
        findViewById(R.id.btnOpenAppSettings).setOnClickListener(v -> open(BatteryHelper.appDetailsIntent(this)));
        // clearLog runs on the history thread, so the shown list is emptied here instead of reloaded.
        findViewById(R.id.btnClearLog).setOnClickListener(v -> {
            history.clearLog();
            logs.clear();
            // logRecycler is assigned further down in onCreate, but this listener only runs on a
            // click after onCreate has finished, so the field is set by then.
            logRecycler.getAdapter().notifyDataSetChanged();
        });

        // Must be set up before runChecks below, because runChecks ends in reloadLog, which uses
        // this view's adapter.
        logRecycler = findViewById(R.id.recyclerLog);
        logRecycler.setLayoutManager(new LinearLayoutManager(this));
        logRecycler.setAdapter(new LogAdapter());
        logRecycler.setNestedScrollingEnabled(false);

        // Títulos de cada tarjeta de chequeo
        setLabel(R.id.chkNotif, R.string.diag_check_notif);
        // Every id passed here must exist in the layout and contain a chkLabel view; unlike
        // setCheck, setLabel has no null guard.
        setLabel(R.id.chkConnected, R.string.diag_check_connected);
        setLabel(R.id.chkPostNotif, R.string.diag_check_post_notif);
        setLabel(R.id.chkInternet, R.string.diag_check_internet);
        setLabel(R.id.chkApi, R.string.diag_check_api);
        setLabel(R.id.chkAutomation, R.string.diag_check_automation);
        setLabel(R.id.chkBattery, R.string.diag_check_battery);
        setLabel(R.id.chkKeystore, R.string.diag_check_keystore);
        setLabel(R.id.chkWhatsapp, R.string.diag_check_whatsapp);
        setLabel(R.id.chkBusiness, R.string.diag_check_business);

        // onResume follows onCreate and reloads the log again, so at first start the log is loaded
        // twice.
        runChecks();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the log is refreshed on return to the screen; the check cards keep their last
        // values until Run is pressed.
        reloadLog();
    }

    private void setLabel(int checkId, int labelRes) {
        View v = findViewById(checkId);
        ((TextView) v.findViewById(R.id.chkLabel)).setText(labelRes);
    }

    private void runChecks() {
        // 1. Acceso a notificaciones
        boolean access = WhatsAppListenerService.isNotificationAccessEnabled(this);
        setCheck(R.id.chkNotif, access, access ? "Concedido" : "Denegado: ábrelo en Ajustes");

        // 2. Listener conectado
        boolean connected = WhatsAppListenerService.isConnected();
        // Distinct from the access check: access can be granted while the service reports it is
        // not connected, so the two cards can disagree.
        setCheck(R.id.chkConnected, connected, connected ? "Conectado" : "Sin conectar: reinicia el acceso a notificaciones");

        // 3. Permiso de publicar notificaciones (solo afecta a la notificación de estado)
        boolean post = NotificationHelper.canPostNotifications(this);
        setCheck(R.id.chkPostNotif, post, post ? "Concedido" : "No concedido (solo afecta a la notificación de estado)");

        // 4. Conexión a Internet
        boolean net = api.hasInternet();
        setCheck(R.id.chkInternet, net, net ? "Disponible" : "Sin conexión");

        // 5. La API responde
        runApiCheck();

        // 6. Automatización activa
        boolean auto = settings.isAutomationEnabled();
        setCheck(R.id.chkAutomation, auto, auto ? "Activada" : "Desactivada: actívala en el panel principal");

        // 7. Optimización de batería / ahorro de energía
        boolean noRestrictions = BatteryHelper.isIgnoringBatteryOptimizations(this);
        boolean powerSave = BatteryHelper.isPowerSaveMode(this);
        // A negative percent means it is unknown and that segment is left out; for example true,
        // 85 and power saving give "Sin restricciones · 85 % · ahorro de energía", while the dot
        // follows only noRestrictions.
        int pct = BatteryHelper.getBatteryPercent(this);
        setCheck(R.id.chkBattery, noRestrictions,
                (noRestrictions ? "Sin restricciones" : "Optimización activa")
                        + (pct >= 0 ? " · " + pct + " %" : "")
                        + (powerSave ? " · ahorro de energía" : ""));

        // 8. Android Keystore / cifrado del token
        boolean ks = settings.isTokenEncryptionAvailable();
        boolean degraded = settings.isCredentialsDegraded();
        // The degraded state takes precedence in the text; the dot is OK only when the keystore is
        // available and credentials are not degraded, so ks=true with degraded=true shows the
        // error dot and the warning.
        setCheck(R.id.chkKeystore, ks && !degraded,
                degraded
                        ? "ATENCIÓN: el token y los encabezados no están cifrados; solo existen en memoria y se pierden al cerrar la app"
                        : (ks ? "Android Keystore disponible y credenciales cifradas" : "Keystore no disponible en este dispositivo"));

        // 9. WhatsApp / WhatsApp Business instalados
        setCheck(R.id.chkWhatsapp, isInstalled("com.whatsapp"),
                isInstalled("com.whatsapp") ? "Instalada" : "No instalada");
        // Each card looks up its package name, twice per card: once for the dot and once for the
        // text.
        setCheck(R.id.chkBusiness, isInstalled("com.whatsapp.w4b"),
                isInstalled("com.whatsapp.w4b") ? "Instalada" : "No instalada");

        // Refreshes the log after the synchronous checks; the API check reloads it again when its
        // result arrives.
        reloadLog();
    }

    /**
     * Checks run in order: a null or blank URL and a non-https URL each stop with an error text,
     * and only a URL passing both reaches the network test.
     */
    private void runApiCheck() {
        String url = settings.getApiUrl();
        if (url == null || url.trim().isEmpty()) {
            setCheck(R.id.chkApi, false, "URL no configurada");
            return;
        }
        if (!ApiClient.isValidHttpsUrl(url)) {
            setCheck(R.id.chkApi, false, "La URL debe usar https://");
            return;
        }
        // The boolean overload has no neutral state, so "Comprobando…" is shown with the error dot
        // until the result replaces it.
        setCheck(R.id.chkApi, false, "Comprobando…");
        api.testConnectionAsync(result -> {
            if (result.success) setCheck(R.id.chkApi, true, "Responde correctamente");
            else setCheck(R.id.chkApi, false, result.error);
            reloadLog();
        });
    }

    /**
     * Any failure during the lookup, not only a missing package, is reported as not installed.
     */
    private boolean isInstalled(String pkg) {
        try {
            getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    private void setCheck(int id, boolean ok, String value) {
        setCheck(id, ok ? STATE_OK : STATE_ERROR, value);
    }

    /**
     * Returns silently when the card id is not in the layout; a card that is present must contain
     * both chkValue and chkDot.
     */
    private void setCheck(int checkId, int state, String value) {
        View v = findViewById(checkId);
        if (v == null) return;
        TextView valueView = v.findViewById(R.id.chkValue);
        View dot = v.findViewById(R.id.chkDot);
        valueView.setText(value);
        int drawableRes;
        switch (state) {
            case STATE_OK: drawableRes = R.drawable.dot_ok; break;
            case STATE_WARN: drawableRes = R.drawable.dot_warn; break;
            case STATE_ERROR: drawableRes = R.drawable.dot_error; break;
            default: drawableRes = R.drawable.dot_neutral; break;
        }
        dot.setBackgroundResource(drawableRes);
    }

    /**
     * Launch failures, such as ActivityNotFoundException when nothing handles the intent, are
     * swallowed and the tap has no effect.
     */
    private void open(Intent i) {
        try {
            startActivity(i);
        } catch (Throwable ignored) {}
    }

    /**
     * Replaces the whole list with at most 200 entries from loadLog; it runs on the calling
     * thread.
     */
    private void reloadLog() {
        logs.clear();
        logs.addAll(history.loadLog(200));
        logRecycler.getAdapter().notifyDataSetChanged();
    }

    /**
     * Inner, non-static class so it can read the activity's logs list.
     */
    private class LogAdapter extends RecyclerView.Adapter<LogHolder> {
        @NonNull @Override
        public LogHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_log, parent, false);
            return new LogHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull LogHolder h, int position) {
            h.bind(logs.get(position));
        }

        @Override
        public int getItemCount() {
            return logs.size();
        }
    }

    static class LogHolder extends RecyclerView.ViewHolder {
        private final SimpleDateFormat fmt;
        private final TextView time;
        private final TextView text;

        LogHolder(@NonNull View itemView) {
            super(itemView);
            // Day/month and hours:minutes with no year or seconds, formatted in the device's
            // default locale.
            fmt = new SimpleDateFormat("dd/MM HH:mm", Locale.getDefault());
            time = itemView.findViewById(R.id.logTime);
            text = itemView.findViewById(R.id.logText);
        }

        void bind(HistoryManager.LogItem it) {
            time.setText(fmt.format(new Date(it.time)));
            // An empty level shows the text alone, otherwise it is prefixed, e.g. "[WARN] text";
            // level must not be null, and an unlisted level such as "DEBUG" gets the secondary
            // colour.
            text.setText(it.level.isEmpty() ? it.text : "[" + it.level + "] " + it.text);
            int colorRes;
            switch (it.level) {
                case "ERROR": colorRes = R.color.red; break;
                case "WARN": colorRes = R.color.amber; break;
                case "INFO": colorRes = R.color.green; break;
                default: colorRes = R.color.text_secondary; break;
            }
            text.setTextColor(itemView.getContext().getColor(colorRes));
        }
    }
}
