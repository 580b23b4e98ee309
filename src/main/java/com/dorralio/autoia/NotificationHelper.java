/*
 * Builds and posts the app's visible notifications on a single low-importance status channel: the
 * ongoing service notification with open and stop actions, reply-failure alerts and license
 * warnings. Each posting method first checks canPostNotifications and calls createChannels itself,
 * so callers need no setup step beforehand. A SecurityException from notify is swallowed, so a
 * permission revoked at runtime just drops the notification instead of crashing the caller. Fixed
 * IDs make each kind replace its previous instance rather than stack.
 */
package com.dorralio.autoia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/**
 * Notificaciones visibles: la del servicio en primer plano, avisos de error y de licencia.
 * Todas respetan la configuración de notificaciones del propio Android.
 */
public final class NotificationHelper {

    public static final String CHANNEL_STATUS = "autoia_status";

    /**
     * Each kind of notification reuses its own ID, so at most one failure alert and one license
     * warning are visible at a time, and a new one overwrites the old text.
     */
    public static final int NOTIF_SERVICE = 1001;
    public static final int NOTIF_REPLY_FAILED = 1002;
    public static final int NOTIF_LICENSE = 1003;

    private NotificationHelper() {}

    /**
     * Every poster calls this first; creating a channel whose ID already exists does not add a
     * second channel on Android.
     */
    public static void createChannels(Context context) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel status = new NotificationChannel(
                CHANNEL_STATUS,
                context.getString(R.string.channel_status_name),
                NotificationManager.IMPORTANCE_LOW);
        status.setDescription(context.getString(R.string.channel_status_desc));
        // No badge, vibration or sound, together with IMPORTANCE_LOW, keep status updates silent.
        status.setShowBadge(false);
        status.enableVibration(false);
        status.setSound(null, null);
        nm.createNotificationChannel(status);
    }

    public static boolean canPostNotifications(Context context) {
        // From API 33 POST_NOTIFICATIONS is a runtime permission, so both the grant and the
        // app-level switch must be on; below 33 only the switch decides.
        if (Build.VERSION.SDK_INT >= 33) {
            boolean granted = ContextCompat.checkSelfPermission(context,
                    android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
            return granted && NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static Notification buildServiceNotification(Context context, String title, String text) {
        createChannels(context);
        Intent open = new Intent(context, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT refreshes an existing matching PendingIntent instead of keeping
        // stale extras; both intents share these flags.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getActivity(context, 0, open, flags);

        Intent stop = new Intent(context, AutoForegroundService.class);
        stop.setAction(AutoForegroundService.ACTION_STOP);
        // Tapping the stop action delivers ACTION_STOP to AutoForegroundService rather than
        // opening the UI.
        PendingIntent ps = PendingIntent.getService(context, 1, stop, flags);

        // setOngoing keeps the notification from being swiped away, and setOnlyAlertOnce stops
        // each refresh through updateServiceNotification from alerting again.
        return new NotificationCompat.Builder(context, CHANNEL_STATUS)
                .setSmallIcon(R.drawable.ic_stat_autoia)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setContentIntent(pi)
                .addAction(0, context.getString(R.string.action_stop_service), ps)
                .build();
    }

    /**
     * Rebuilds the notification and reposts it under NOTIF_SERVICE, replacing the shown text in
     * place; it does nothing when posting is not allowed.
     */
    public static void updateServiceNotification(Context context, String title, String text) {
        if (!canPostNotifications(context)) return;
        try {
            NotificationManagerCompat.from(context).notify(NOTIF_SERVICE,
                    buildServiceNotification(context, title, text));
        } catch (SecurityException ignore) {
        }
    }

    /**
     * Any Throwable is caught, so cancelling is a no-op rather than a crash when nothing is
     * showing or the manager fails.
     */
    public static void cancelServiceNotification(Context context) {
        try { NotificationManagerCompat.from(context).cancel(NOTIF_SERVICE); }
        catch (Throwable ignore) {}
    }

    public static void showFailure(Context context, String text) {
        if (!canPostNotifications(context)) return;
        createChannels(context);
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // Re-checks after createChannels so a failure alert is only posted when the status channel
        // really exists.
        if (nm == null || nm.getNotificationChannel(CHANNEL_STATUS) == null) return;
        try {
            NotificationManagerCompat.from(context).notify(
                    NOTIF_REPLY_FAILED,
                    new NotificationCompat.Builder(context, CHANNEL_STATUS)
                            .setSmallIcon(R.drawable.ic_stat_autoia)
                            .setContentTitle(context.getString(R.string.notif_error_title))
                            .setContentText(text)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setAutoCancel(true)
                            .build());
        } catch (SecurityException ignore) {
        }
    }

    /** Aviso relacionado con la licencia. */
    public static void showLicenseWarning(Context context, String text) {
        // Same guard order as showFailure; only the ID and title differ, so a license warning
        // never replaces a failure alert.
        if (!canPostNotifications(context)) return;
        createChannels(context);
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null || nm.getNotificationChannel(CHANNEL_STATUS) == null) return;
        try {
            NotificationManagerCompat.from(context).notify(
                    NOTIF_LICENSE,
                    new NotificationCompat.Builder(context, CHANNEL_STATUS)
                            .setSmallIcon(R.drawable.ic_stat_autoia)
                            .setContentTitle(context.getString(R.string.lic_notify_title))
                            .setContentText(text)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setAutoCancel(true)
                            .build());
        } catch (SecurityException ignore) {
        }
    }
}
