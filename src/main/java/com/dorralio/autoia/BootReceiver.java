package com.dorralio.autoia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tras el arranque del dispositivo o una actualización de la app, registra el
 * evento y vuelve a iniciar el servicio en primer plano si la automatización
 * está activa.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without an action are ignored.
        if (intent == null || intent.getAction() == null) return;
        String action = intent.getAction();

        HistoryManager history = HistoryManager.get(context);
        SettingsManager settings = new SettingsManager(context);
        // Channels are created before any service start, so the service notification always has
        // its channel.
        NotificationHelper.createChannels(context);

        switch (action) {
            case Intent.ACTION_BOOT_COMPLETED:
            // These actions share one path, so a single boot may log and start the service more
            // than once. Repeated starts are not guarded.
            case Intent.ACTION_LOCKED_BOOT_COMPLETED:
            case "android.intent.action.QUICKBOOT_POWERON":
                handleBoot(context, history, settings);
                break;
            case Intent.ACTION_MY_PACKAGE_REPLACED:
                history.log("INFO", "Aplicación actualizada");
                // As on the boot path, the foreground service must also be enabled.
                if (settings.isAutomationEnabled() && settings.isForegroundServiceEnabled()) {
                    // Reinicia el servicio en primer plano tras la actualización.
                    AutoForegroundService.start(context);
                }
                break;
            default:
                break;
        }
    }

    private void handleBoot(Context context, HistoryManager history, SettingsManager settings) {
        history.log("INFO", "Dispositivo iniciado");
        // Notification access is logged on every boot, before the automation check, so the warning
        // appears even when automation is off.
        boolean notifAccess = WhatsAppListenerService.isNotificationAccessEnabled(context);
        history.log(notifAccess ? "INFO" : "WARN",
                notifAccess ? "Acceso a notificaciones: concedido"
                        : "Acceso a notificaciones: revisar en Ajustes");

        if (!settings.isAutomationEnabled()) return;

        // Se reactiva el servicio en primer plano si está habilitado.
        if (settings.isForegroundServiceEnabled()) {
            AutoForegroundService.start(context);
        }
    }
}
