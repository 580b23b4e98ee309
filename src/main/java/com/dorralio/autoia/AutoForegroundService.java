/*
 * Runs an optional foreground service whose persistent notification shows whether automation is
 * active and, when it is, the in-flight count and retry queue size from MessageProcessor. Other
 * code uses the static start and stop methods; start logs a warning to HistoryManager instead of
 * throwing when the system refuses. Each onStartCommand rebuilds the notification text and
 * promotes the service through buildAndStart, unless the intent carries ACTION_STOP, which removes
 * the notification and stops the service. refreshNotification changes the text without restarting
 * the service, and only when both the foreground service and automation settings are on.
 */
package com.dorralio.autoia;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * Servicio en primer plano opcional que muestra una notificación persistente
 * con el estado de la automatización.
 */
public class AutoForegroundService extends Service {

    /** Acción para detener el servicio desde la notificación. */
    public static final String ACTION_STOP = "com.dorralio.autoia.STOP";

    /** Inicia el servicio; si el sistema lo rechaza, se registra en el historial. */
    public static void start(Context context) {
        try {
            Intent i = new Intent(context, AutoForegroundService.class);
            // A service started this way must call startForeground promptly, and onStartCommand
            // does so through buildAndStart.
            context.startForegroundService(i);
        } catch (Throwable t) {
            HistoryManager.get(context)
                    .log("WARN", "No se pudo iniciar el servicio en primer plano: "
                            + t.getClass().getSimpleName());
        }
    }

    public static void stop(Context context) {
        try {
            context.stopService(new Intent(context, AutoForegroundService.class));
            // The notification is cancelled in addition to stopping the service, and any exception
            // from either call is swallowed.
            NotificationHelper.cancelServiceNotification(context);
        } catch (Throwable ignored) { }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can be started but not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels are created here, before onStartCommand builds the notification that uses them.
        NotificationHelper.createChannels(this);
        HistoryManager.get(this).log("INFO", "Servicio en primer plano creado");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopSelfSafely();
            // Returning NOT_STICKY after a deliberate stop keeps the system from recreating the
            // service. The normal path returns START_STICKY, so a killed service is restarted with
            // a null intent, and the null check sends that intent down the normal path.
            return START_NOT_STICKY;
        }

        SettingsManager settings = new SettingsManager(this);
        HistoryManager.get(this);
        MessageProcessor processor = MessageProcessor.get(this);

        String title = getString(R.string.notif_service_title);
        String text = settings.isAutomationEnabled()
                ? getString(R.string.notif_service_active,
                        processor.inFlightCount(), processor.retryQueueSize())
                : getString(R.string.notif_service_idle);

        buildAndStart(title, text);
        return START_STICKY;
    }

    /** Actualiza la notificación persistente. */
    public static void refreshNotification(Context context) {
        try {
            SettingsManager settings = new SettingsManager(context);
            if (!settings.isForegroundServiceEnabled() || !settings.isAutomationEnabled()) return;

            MessageProcessor processor = MessageProcessor.get(context);
            String text = context.getString(R.string.notif_service_active,
                    processor.inFlightCount(), processor.retryQueueSize());
            NotificationHelper.updateServiceNotification(
                    context, context.getString(R.string.notif_service_title), text);
        } catch (Throwable ignored) { }
    }

    private void buildAndStart(String title, String text) {
        HistoryManager history = HistoryManager.get(this);
        try {
            Notification n = NotificationHelper.buildServiceNotification(this, title, text);
            // Android 14 and later require a foreground type. The fixed id NOTIF_SERVICE makes
            // repeated starts replace the same notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NotificationHelper.NOTIF_SERVICE, n,
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NotificationHelper.NOTIF_SERVICE, n);
            }
        } catch (Throwable t) {
            history.log("WARN",
                    "startForeground rechazado: " + t.getClass().getSimpleName());
            // When promotion fails, the service stops itself, so it does not keep running without
            // its notification.
            try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Throwable ignored) { }
            stopSelf();
        }
    }

    private void stopSelfSafely() {
        try {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Throwable ignored) { }
        NotificationHelper.cancelServiceNotification(this);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        HistoryManager.get(this).log("INFO", "Servicio en primer plano detenido");
        super.onDestroy();
    }
}
