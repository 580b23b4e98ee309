package com.dorralio.autoia;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * MainActivity (pantalla de control de AutoIA)
 *
 * Dashboard con un interruptor principal grande, tarjetas de estado (notificaciones,
 * servidor, automatización, última actividad, procesados, enviados, errores y
 * batería) y botones para configurar el servidor, conceder permisos de
 * notificaciones, abrir el historial, ejecutar el diagnóstico y probar la conexión.
 *
 * REGLAS:
 * - Las estadísticas del historial se leen en un hilo secundario;
 *   las actualizaciones de la interfaz se vuelven al hilo principal con post().
 */
public class MainActivity extends AppCompatActivity {

    /**
     * This must match the check in onRequestPermissionsResult.
     */
    private static final int REQ_POST_NOTIF = 501;

    /**
     * These codes only choose the dot drawable in setStat.
     */
    private static final int STATE_OK = 0, STATE_WARN = 1, STATE_ERROR = 2, STATE_NEUTRAL = 3;

    private SettingsManager settings;
    private HistoryManager history;
    private ApiClient api;

    private SwitchCompat switchAutomation;
    private TextView textAutomationState;

    // Tarjetas de estado: se referencian por su included layout id.
    private TextView notifLabel, notifValue;   private View notifDot;
    private TextView serverLabel, serverValue; private View serverDot;
    private TextView autoLabel, autoValue;     private View autoDot;
    private TextView lastLabel, lastValue;     private View lastDot;
    private TextView procLabel, procValue;     private View procDot;
    private TextView sentLabel, sentValue;     private View sentDot;
    private TextView errLabel, errValue;       private View errDot;
    private TextView batLabel, batValue;       private View batDot;

    /**
     * Worker threads use this handler to post their results back to the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * SimpleDateFormat is not thread-safe. This instance is only used inside main.post callbacks.
     */
    private final SimpleDateFormat timeFmt = new SimpleDateFormat("dd/MM HH:mm:ss", Locale.getDefault());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LicenseManager lm = LicenseManager.get(this);
        // The licence gate runs before setContentView. The return keeps bindViews and refresh from
        // running on an activity that is already finishing.
        if (!lm.isActive()) {
            // Sin licencia vigente aquí no se muestra nada: vamos siempre a la activación.
            startActivity(new Intent(this, ActivationActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);

        settings = new SettingsManager(this);
        history  = HistoryManager.get(this);
        api      = ApiClient.get(this);

        NotificationHelper.createChannels(this);

        // Order matters here. wireActions and refresh use the views found by bindViews, including
        // btnVerifyLicense.
        bindViews();
        wireActions();
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The licence is checked again on every resume, because a background revalidation may have
        // cleared it while the screen was hidden.
        if (!LicenseManager.get(this).isActive()) {
            startActivity(new Intent(this, ActivationActivity.class));
            finish();
            return;
        }
        // Re-validación periódica contra el servidor (como mucho una vez por minuto).
        revalidateLicenseIfDue();
        refresh();
    }

    /**
     * Si ha pasado el intervalo desde la última verificación, vuelve a contactar con
     * el servidor en segundo plano para comprobar que la licencia sigue activa.
     * Un error de RED no expulsa al usuario; un rechazo del servidor sí.
     */
    private void revalidateLicenseIfDue() {
        LicenseManager lm = LicenseManager.get(this);
        if (!lm.isActive()) return;
        long now = System.currentTimeMillis();
        // REVALIDATE_INTERVAL_MS is 60,000 ms. A check stamped at t=0 blocks further checks until
        // t=60,000, so resuming at t=59,999 does nothing.
        if (now - lm.lastCheck() < REVALIDATE_INTERVAL_MS) return;
        // This returns before markChecked, so being offline does not use up the interval. The next
        // resume with a connection tries again at once.
        if (!api.hasInternet()) return; // sin red: no expulsar.

        // Sella primero el momento del intento, para que dos onResume seguidos no
        // lancen dos verificaciones en la misma ventana.
        lm.markChecked();

        // The network check runs off the main thread. Only "network" and "empty" statuses leave
        // the stored licence untouched; any other failure clears it.
        new Thread(() -> {
            LicenseClient.CheckResult r = new LicenseClient().check(lm.key(), lm.deviceId());
            if (r.ok) {
                lm.save(lm.key(), r.name, r.expiresMs, r.lifetime);
            } else if (!"network".equals(r.status) && !"empty".equals(r.status)) {
                // El servidor rechaza la licencia: ya no es válida.
                lm.clear();
            }
            // Con estado "network" o "empty" la licencia se conserva como estaba.
            main.post(() -> {
                // The activity may have finished while the check was running. Touching it or
                // starting activities from a dead one is skipped.
                if (isGone()) return;
                // This re-reads the licence on the main thread after the worker may have cleared
                // it. A cleared licence sends the user back to activation.
                if (!LicenseManager.get(this).isActive()) {
                    startActivity(new Intent(this, ActivationActivity.class));
                    finish();
                }
            });
        }, "autoia-license-reval").start();
    }

    /**
     * Verifica la licencia contra el servidor bajo demanda y muestra el resultado
     * en un diálogo.
     */
    private void verifyLicenseNow() {
        LicenseManager lm = LicenseManager.get(this);
        // With no stored key there is nothing to verify, so the user goes straight to activation.
        if (TextUtils.isEmpty(lm.key())) {
            // Sin clave guardada: hay que introducirla.
            startActivity(new Intent(this, ActivationActivity.class));
            finish();
            return;
        }
        if (!api.hasInternet()) {
            if (isGone()) return;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.state_error)
                    .setMessage("No hay conexión a Internet. No se puede verificar la licencia.")
                    .setPositiveButton(R.string.ok, null)
                    .show();
            return;
        }

        // The button stays disabled until the worker's result is posted, so repeated taps cannot
        // start overlapping verifications.
        btnVerifyLicense.setEnabled(false);
        btnVerifyLicense.setText(R.string.lic_verifying);

        new Thread(() -> {
            LicenseClient.CheckResult r = new LicenseClient().check(lm.key(), lm.deviceId());
            main.post(() -> {
                // If the activity is gone, the button is never re-enabled. That is harmless, since
                // the view is no longer shown.
                if (isGone()) return;
                btnVerifyLicense.setEnabled(true);
                btnVerifyLicense.setText(R.string.lic_verify);
                if (r.ok) {
                    lm.save(lm.key(), r.name, r.expiresMs, r.lifetime);
                    HistoryManager.get(this).log("INFO", "Licencia verificada manualmente: activa");
                    refreshLicense();
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.state_ok)
                            .setMessage(R.string.lic_status_active)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                } else {
                    // Rechazada por el servidor: se borra y se vuelve a la pantalla de
                    // licencia. Un fallo de red o una respuesta vacía NO expulsa.
                    boolean confirmed = !"network".equals(r.status) && !"empty".equals(r.status);
                    // Only a definite server rejection clears the licence and leaves the screen. A
                    // network failure or empty response only shows a dialog.
                    if (confirmed) {
                        lm.clear();
                        startActivity(new Intent(this, ActivationActivity.class));
                        finish();
                    } else {
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.state_error)
                                .setMessage(r.error != null && !r.error.isEmpty()
                                        ? r.error : "No se pudo verificar la licencia.")
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                }
            });
        }, "autoia-license-verify").start();
    }

    /** Cada cuánto se vuelve a consultar al servidor para confirmar la licencia. */
    private static final long REVALIDATE_INTERVAL_MS = 60_000L;
    /**
     * These are bound in bindViews and painted by refreshLicense.
     */
    private TextView licenseValue;
    private TextView licenseExpiry;
    private MaterialButton btnVerifyLicense;

    /** Aviso de caducidad cercana. */
    private static final long EXPIRY_WARN_DAYS = 3L;

    /** Pinta la tarjeta de licencia y avisa si caduca en pocos días. */
    private void refreshLicense() {
        LicenseManager lm = LicenseManager.get(this);
        String valueText;
        int color;
        String expiryText = "";

        // Lifetime licences show no expiry line and are never colour-graded by days.
        if (lm.isLifetime()) {
            valueText = getString(R.string.lic_status_lifetime);
            color = getResources().getColor(R.color.green, null);
        } else {
            long days = lm.daysLeft();
            if (days > 0) {
                valueText = getString(R.string.lic_days_left, days);
                // With EXPIRY_WARN_DAYS = 3, 3 days left shows amber and 4 days left shows green.
                color = days <= EXPIRY_WARN_DAYS
                        ? getResources().getColor(R.color.amber, null)
                        : getResources().getColor(R.color.green, null);
            } else {
                valueText = "Caducada";
                color = getResources().getColor(R.color.red, null);
            }
            // An expiry of 0 or less means no known date, so the expiry line stays empty.
            String exp = lm.expiresAt() > 0
                    ? dateFmt.format(new Date(lm.expiresAt())) : "";
            if (!exp.isEmpty()) expiryText = getString(R.string.lic_expiry, exp);
        }
        licenseValue.setText(valueText);
        licenseValue.setTextColor(color);
        licenseExpiry.setText(expiryText);

        // Aviso local de caducidad próxima (como mucho una vez al día).
        maybeNotifyExpiring(lm);
    }

    /** Notifica (como mucho 1 vez al día) si la licencia caduca en pocos días. */
    private void maybeNotifyExpiring(LicenseManager lm) {
        if (lm.isLifetime() || !lm.isActive()) return;
        long days = lm.daysLeft();
        // A warning is only sent inside the window 1..EXPIRY_WARN_DAYS. With 3 days left it warns,
        // with 4 it does not, and 0 or less counts as expired rather than expiring.
        if (days <= 0 || days > EXPIRY_WARN_DAYS) return;
        long now = System.currentTimeMillis();
        // 24L * 60 * 60 * 1000 = 86,400,000 ms, one day. The L suffix keeps the product in long
        // arithmetic.
        if (now - lm.lastExpiryNotify() < 24L * 60 * 60 * 1000) return;
        // The timestamp is stored before the notification is shown, so at most one warning is sent
        // per 24 h even if refresh runs repeatedly.
        lm.markExpiryNotified();
        NotificationHelper.showLicenseWarning(this,
                getString(R.string.lic_warn_expiring) + " (" + getString(R.string.lic_days_left, days) + ")");
    }

    private final SimpleDateFormat dateFmt = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

    // Flag para ignorar los cambios programáticos del interruptor (no son acciones del usuario).
    private boolean suppressSwitchCallback = false;

    // -------------------------------------------------------------------------
    // Vistas y acciones
    // -------------------------------------------------------------------------

    private void bindViews() {
        switchAutomation  = findViewById(R.id.switchAutomation);
        textAutomationState = findViewById(R.id.textAutomationState);

        licenseValue  = findViewById(R.id.licenseValue);
        licenseExpiry = findViewById(R.id.licenseExpiry);
        btnVerifyLicense = findViewById(R.id.btnVerifyLicense);

        // Cada tarjeta incluida expone statLabel/statValue/statDot.
        notifLabel = findViewById(R.id.cardNotification).findViewById(R.id.statLabel);
        notifValue = findViewById(R.id.cardNotification).findViewById(R.id.statValue);
        notifDot   = findViewById(R.id.cardNotification).findViewById(R.id.statDot);

        serverLabel = findViewById(R.id.cardServer).findViewById(R.id.statLabel);
        serverValue = findViewById(R.id.cardServer).findViewById(R.id.statValue);
        serverDot   = findViewById(R.id.cardServer).findViewById(R.id.statDot);

        autoLabel = findViewById(R.id.cardAutomation).findViewById(R.id.statLabel);
        autoValue = findViewById(R.id.cardAutomation).findViewById(R.id.statValue);
        autoDot   = findViewById(R.id.cardAutomation).findViewById(R.id.statDot);

        lastLabel = findViewById(R.id.cardLastActivity).findViewById(R.id.statLabel);
        lastValue = findViewById(R.id.cardLastActivity).findViewById(R.id.statValue);
        lastDot   = findViewById(R.id.cardLastActivity).findViewById(R.id.statDot);

        procLabel = findViewById(R.id.cardProcessed).findViewById(R.id.statLabel);
        procValue = findViewById(R.id.cardProcessed).findViewById(R.id.statValue);
        procDot   = findViewById(R.id.cardProcessed).findViewById(R.id.statDot);

        sentLabel = findViewById(R.id.cardSent).findViewById(R.id.statLabel);
        sentValue = findViewById(R.id.cardSent).findViewById(R.id.statValue);
        sentDot   = findViewById(R.id.cardSent).findViewById(R.id.statDot);

        errLabel = findViewById(R.id.cardErrors).findViewById(R.id.statLabel);
        errValue = findViewById(R.id.cardErrors).findViewById(R.id.statValue);
        errDot   = findViewById(R.id.cardErrors).findViewById(R.id.statDot);

        batLabel = findViewById(R.id.cardBattery).findViewById(R.id.statLabel);
        batValue = findViewById(R.id.cardBattery).findViewById(R.id.statValue);
        batDot   = findViewById(R.id.cardBattery).findViewById(R.id.statDot);

        // Títulos de las tarjetas.
        notifLabel.setText(R.string.stat_notif_service);
        serverLabel.setText(R.string.stat_server);
        autoLabel.setText(R.string.stat_automation);
        lastLabel.setText(R.string.stat_last_activity);
        procLabel.setText(R.string.stat_processed);
        sentLabel.setText(R.string.stat_sent);
        errLabel.setText(R.string.stat_errors);
        batLabel.setText(R.string.stat_battery);
    }

    /**
     * btnVerifyLicense must already be bound here, so this runs after bindViews.
     */
    private void wireActions() {
        switchAutomation.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (suppressSwitchCallback) return;
            onAutomationToggled(isChecked);
        });

        findViewById(R.id.btnConfigServer).setOnClickListener(v ->
                startActivity(new Intent(this, ApiConfigActivity.class)));

        findViewById(R.id.btnNotificationAccess).setOnClickListener(v -> openNotificationAccess());

        findViewById(R.id.btnBattery).setOnClickListener(v -> openBatterySettings());

        findViewById(R.id.btnTest).setOnClickListener(v -> testConnection());

        findViewById(R.id.btnHistory).setOnClickListener(v ->
                startActivity(new Intent(this, HistoryActivity.class)));

        findViewById(R.id.btnAdvanced).setOnClickListener(v ->
                startActivity(new Intent(this, AdvancedSettingsActivity.class)));

        findViewById(R.id.btnDiagnostic).setOnClickListener(v ->
                startActivity(new Intent(this, DiagnosticActivity.class)));

        btnVerifyLicense.setOnClickListener(v -> verifyLicenseNow());
    }

    /**
     * Activar AutoIA comprueba permisos y, si está habilitado, arranca el servicio en
     * primer plano. Si faltan permisos de notificaciones, el servicio igual se guarda
     * como activo pero avisa claramente de por qué no responderá aún.
     */
    private void onAutomationToggled(boolean enabled) {
        if (enabled) {
            if (!WhatsAppListenerService.isNotificationAccessEnabled(this)) {
                if (!isGone()) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.perm_title)
                            .setMessage(R.string.perm_notif_body)
                            .setPositiveButton(R.string.perm_open, (d, w) -> openNotificationAccess())
                            .setNegativeButton(R.string.perm_later, null)
                            .show();
                }
            }
            // Automation is saved as enabled even without notification access. The dialog is only
            // a notice, and the switch is not reverted.
            settings.setAutomationEnabled(true);
            // Enabling starts the foreground service only when that setting is on. Disabling
            // always calls stop, whatever the setting.
            if (settings.isForegroundServiceEnabled()) {
                AutoForegroundService.start(this);
            }
            history.log("INFO", "Automatización activada por el usuario");
        } else {
            settings.setAutomationEnabled(false);
            AutoForegroundService.stop(this);
            history.log("INFO", "Automatización desactivada por el usuario");
        }
        refresh();
    }

    private void openNotificationAccess() {
        // 1) POST_NOTIFICATIONS en Android 13+ es independiente del acceso a
        // notificaciones: se pide aparte.
        if (Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_POST_NOTIF);
            return;
        }
        openListenerAccess();
    }

    private void openListenerAccess() {
        // 2) Acceso a notificaciones: si ya está concedido, solo se informa.
        if (WhatsAppListenerService.isNotificationAccessEnabled(this)) {
            if (isGone()) return;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.perm_title)
                    .setMessage(R.string.perm_notif_body)
                    .setPositiveButton(R.string.close, null)
                    .show();
            return;
        }
        // If the system listener-settings screen cannot be opened, this falls back to the app's
        // details screen. Failures there are swallowed.
        try {
            Intent i = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            startActivity(i);
        } catch (Throwable t) {
            startActivitySafely(BatteryHelper.appDetailsIntent(this));
        }
    }

    private void openBatterySettings() {
        try {
            startActivity(BatteryHelper.batterySettingsIntent(this));
        } catch (Throwable t) {
            startActivitySafely(BatteryHelper.appDetailsIntent(this));
        }
    }

    private void testConnection() {
        // An empty URL is reported with a dialog and no request is made.
        if (TextUtils.isEmpty(settings.getApiUrl())) {
            if (isGone()) return;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.api_error_url)
                    .setMessage("Primero debes indicar la URL de tu servidor en «Configurar servidor».")
                    .setPositiveButton(R.string.ok, null)
                    .show();
            return;
        }
        // Deshabilitar el botón mientras se ejecuta el test.
        TextView btn = findViewById(R.id.btnTest);
        btn.setEnabled(false);
        btn.setText(R.string.api_testing);
        // The callback re-checks isGone before restoring the button and showing a dialog, because
        // the activity may have closed during the test.
        api.testConnectionAsync(result -> {
            if (isGone()) return;
            btn.setEnabled(true);
            btn.setText(R.string.btn_test);
            showResult(result);
            refresh();
        });
    }

    /** La actividad ya no puede mostrar diálogos ni tocar vistas. */
    private boolean isGone() {
        // Dialogs and view updates from delayed callbacks must check this first.
        return isFinishing() || isDestroyed();
    }

    private void showResult(ApiClient.ApiResult r) {
        if (isGone()) return;
        String msg;
        if (r.success) {
            msg = "El servidor respondió correctamente.\n\nRespuesta de la IA:\n" + r.reply;
        } else {
            msg = "La conexión falló.\n\n" + r.error;
        }
        new AlertDialog.Builder(this)
                .setTitle(r.success ? R.string.state_ok : R.string.state_error)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * A missing target activity is ignored silently.
     */
    private void startActivitySafely(Intent i) {
        try { startActivity(i); } catch (Throwable ignore) { }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_POST_NOTIF) {
            // An empty grantResults is treated as a denial.
            boolean granted = grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                history.log("INFO", "Permiso de notificaciones concedido");
            } else {
                history.log("WARN",
                        "Permiso de notificaciones denegado: el servicio seguirá funcionando, "
                                + "sin notificación de estado");
            }
            // Con el permiso ya resuelto, continuar con el acceso a notificaciones.
            openListenerAccess();
        }
    }

    // -------------------------------------------------------------------------
    // Refresco de estado (lecturas no bloqueantes en hilo de fondo si son pesadas)
    // -------------------------------------------------------------------------

    private void refresh() {
        // The flag is raised around setChecked so the listener skips this programmatic change.
        // Without it, every refresh would re-run onAutomationToggled, which logs, starts or stops
        // the service and calls refresh again.
        suppressSwitchCallback = true;
        switchAutomation.setChecked(settings.isAutomationEnabled());
        suppressSwitchCallback = false;

        refreshLicense();

        boolean access = WhatsAppListenerService.isNotificationAccessEnabled(this);
        boolean connected = WhatsAppListenerService.isConnected();

        // --- Notificación/servicio de escucha ---
        String url = settings.getApiUrl();
        if (!access) {
            setStat(notifLabel, notifValue, notifDot, R.string.state_error,
                    "Permiso no concedido", STATE_ERROR);
        } else if (connected) {
            setStat(notifLabel, notifValue, notifDot, R.string.state_ok,
                    "Conectado y escuchando", STATE_OK);
        } else {
            setStat(notifLabel, notifValue, notifDot, R.string.state_warn,
                    "Concedido, esperando conexión", STATE_WARN);
        }
        // Se añade el último evento del servicio de escucha.
        String event = WhatsAppListenerService.getLastEvent();
        // The last listener event is appended only while connected. Otherwise the card shows just
        // the status line.
        if (!event.isEmpty() && connected) {
            notifValue.setText(notifValue.getText() + "\n" + event);
        }

        // --- Servidor ---
        if (TextUtils.isEmpty(url)) {
            setStat(serverLabel, serverValue, serverDot, R.string.state_warn,
                    "URL no configurada", STATE_WARN);
        } else if (!ApiClient.isValidHttpsUrl(url)) {
            setStat(serverLabel, serverValue, serverDot, R.string.state_error,
                    "URL no válida (debe ser https)", STATE_ERROR);
        } else {
            // With a valid https URL the card shows the normalised method plus the shortened host,
            // for example "POST api.example.com…".
            setStat(serverLabel, serverValue, serverDot, R.string.state_ok,
                    SettingsManager.normalizeMethod(settings.getApiMethod()) + " " + shortUrl(url), STATE_OK);
        }

        // --- Automatización + mensajes en curso en el procesador ---
        if (settings.isAutomationEnabled()) {
            // The in-flight count is read once per refresh. It does not update live.
            MessageProcessor mp = MessageProcessor.get(this);
            setStat(autoLabel, autoValue, autoDot, R.string.state_ok,
                    "Activa · " + mp.inFlightCount() + " en curso", STATE_OK);
        } else {
            setStat(autoLabel, autoValue, autoDot, R.string.state_warn,
                    "Desactivada", STATE_WARN);
        }
        textAutomationState.setText(settings.isAutomationEnabled()
                ? "AutoIA responderá automáticamente mientras el servicio esté activo."
                : "AutoIA no enviará ninguna respuesta hasta que actives el interruptor.");

        // --- Última actividad + estadísticas (fuera del hilo UI) ---
        loadStatsAsync();

        // --- Batería ---
        boolean noRestrictions = BatteryHelper.isIgnoringBatteryOptimizations(this);
        int pct = BatteryHelper.getBatteryPercent(this);
        boolean powerSave = BatteryHelper.isPowerSaveMode(this);
        StringBuilder bat = new StringBuilder();
        // A negative percentage means the level could not be read, and it is left out. For
        // example, 80 with no restrictions gives "80 % · sin restricciones". For -1, restricted,
        // in power-save mode, it gives "Optimización activa · ahorro de energía".
        if (pct >= 0) bat.append(pct).append(" %");
        if (noRestrictions) bat.append(bat.length() > 0 ? " · sin restricciones" : "Sin restricciones de batería");
        else bat.append(bat.length() > 0 ? " · optimizando" : "Optimización activa");
        if (powerSave) bat.append(" · ahorro de energía");
        setStat(batLabel, batValue, batDot,
                noRestrictions ? R.string.state_ok : R.string.state_warn,
                bat.toString(),
                noRestrictions ? STATE_OK : STATE_WARN);
    }

    /**
     * Lee última actividad, procesados, enviados y errores sin bloquear la UI.
     * Actualiza las vistas en el hilo principal al terminar.
     */
    private void loadStatsAsync() {
        new Thread(() -> {
            // Loading history stats may be slow, so it runs off the UI thread. Views are only
            // touched inside the post below.
            final HistoryManager.Stats stats = history.loadStats();
            main.post(() -> {
                // A null result leaves the four stat cards showing whatever they had before.
                if (isGone() || stats == null) return;
                // A lastActivity of 0 or less means nothing recorded yet. It shows the "never"
                // text with a neutral dot.
                setStat(lastLabel, lastValue, lastDot,
                        stats.lastActivity > 0 ? R.string.state_ok : R.string.state_unknown,
                        stats.lastActivity > 0 ? timeFmt.format(new Date(stats.lastActivity)) : getString(R.string.never),
                        stats.lastActivity > 0 ? STATE_OK : STATE_NEUTRAL);
                setStat(procLabel, procValue, procDot, R.string.state_ok,
                        String.valueOf(stats.processed), STATE_OK);
                setStat(sentLabel, sentValue, sentDot, R.string.state_ok,
                        String.valueOf(stats.sent), STATE_OK);
                // Errores: si hay alguno, color rojo; si 0, ok.
                setStat(errLabel, errValue, errDot,
                        stats.errors > 0 ? R.string.state_error : R.string.state_ok,
                        String.valueOf(stats.errors), stats.errors > 0 ? STATE_ERROR : STATE_OK);
            });
        }, "autoia-stats").start();
    }

    /**
     * Sets the value and the dot colour of one included stat card. The card keeps the title that
     * bindViews gave it.
     */
    private void setStat(TextView label, TextView value, View dot, int titleRes, String text, int state) {
        value.setText(text);
        int drawable;
        // Any state code other than the four constants falls back to the neutral dot.
        switch (state) {
            case STATE_OK:    drawable = R.drawable.dot_ok;      break;
            case STATE_WARN:  drawable = R.drawable.dot_warn;    break;
            case STATE_ERROR: drawable = R.drawable.dot_error;   break;
            case STATE_NEUTRAL:
            default:          drawable = R.drawable.dot_neutral; break;
        }
        dot.setBackgroundResource(drawable);
    }

    /** Acorta una URL larga para mostrarla en una línea de la tarjeta. */
    private String shortUrl(String url) {
        try {
            String u = url.trim();
            int idx = u.indexOf("://");
            String host = idx >= 0 ? u.substring(idx + 3) : u;
            int slash = host.indexOf('/');
            if (slash > 0) host = host.substring(0, slash) + "…";
            return host;
        } catch (Throwable t) {
            return url;
        }
    }
}
