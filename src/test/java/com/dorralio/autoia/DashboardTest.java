/*
 * Exercises MainActivity's dashboard: statistic cards computed from seeded history and settings,
 * the licence days-left text and warning notification, the automation switch starting and stopping
 * AutoForegroundService, and the permission and battery buttons. Each test seeds state through the
 * managers or grants first, then builds the activity and inspects views, started intents and
 * dialogs through Robolectric shadows.
 */
package com.dorralio.autoia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** J3 the dashboard's cards, J4 the automation switch, J13 the permission buttons. */
public class DashboardTest extends AppTestBase {

    @Test
    public void cardsShowHistoryCountsServerAndLicenceWithExpiryWarning() throws Exception {
        // Expiry is one minute short of two days ahead; the card is expected to read two days left
        // and the licence warning notification to be posted for this value.
        LicenseManager.get(app).save("CLAVE", "Cliente", System.currentTimeMillis() + 2L * 86_400_000 - 60_000, false);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SettingsManager settings = new SettingsManager(app);
        settings.setApiUrl("https://ia.ejemplo.com/v1/responder");
        // Given in lower case; the server card is expected to show it as "GET".
        settings.setApiMethod("get");
        HistoryManager history = HistoryManager.get(app);
        // Two sent, one error and one ignored row: processed counts all four, sent 2, errors 1,
        // and the ignored row appears only in processed.
        history.insert("Ana", "Hola", "¡Hola Ana!", HistoryManager.STATUS_SENT, "", "WhatsApp");
        history.insert("Luis", "¿Qué tal?", "Bien", HistoryManager.STATUS_SENT, "", "WhatsApp");
        history.insert("Eva", "Buenas", "", HistoryManager.STATUS_ERROR, "HTTP 500", "WhatsApp");
        history.insert("Grupo", "Hola a todos", "", HistoryManager.STATUS_IGNORED, "Grupo", "WhatsApp");
        // Inserts are waited for before the screen is built, so the counts it loads include all
        // four rows.
        waitUntil(() -> history().size() == 4);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the processed card reaches 4, then reads the other cards directly.
        waitUntil(() -> value(main, R.id.cardProcessed).equals("4"));
        assertEquals("2", value(main, R.id.cardSent));
        assertEquals("1", value(main, R.id.cardErrors));
        // The server card shows the method and the host followed by an ellipsis; the path is not
        // shown.
        assertEquals("GET ia.ejemplo.com…", value(main, R.id.cardServer));
        assertEquals(main.getString(R.string.lic_days_left, 2L),
                ((TextView) main.findViewById(R.id.licenseValue)).getText().toString());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(Shadows.shadowOf(nm).getNotification(NotificationHelper.NOTIF_LICENSE));
    }

    @Test
    public void automationSwitchWarnsWithoutAccessStartsAndStopsTheService() {
        storeLicence();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SwitchCompat sw = main.findViewById(R.id.switchAutomation);

        // Without POST_NOTIFICATIONS granted, switching on still saves the setting and starts the
        // service, and also shows the notification permission dialog.
        sw.setChecked(true);
        assertTrue(new SettingsManager(app).isAutomationEnabled());
        assertEquals(main.getString(R.string.perm_notif_body), dialogMessage());
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(AutoForegroundService.class.getName(), started.getComponent().getClassName());

        sw.setChecked(false);
        assertFalse(new SettingsManager(app).isAutomationEnabled());
        // Switching off stops the same service class that was started.
        Intent stopped = Shadows.shadowOf(app).getNextStoppedService();
        assertEquals(AutoForegroundService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void notificationButtonAsksThePermissionThenOpensListenerSettingsEvenWhenDenied() throws Exception {
        storeLicence();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = Shadows.shadowOf(main);

        // The first click asks for POST_NOTIFICATIONS; the result is then delivered by hand as
        // denied.
        main.findViewById(R.id.btnNotificationAccess).performClick();
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // Even after a denial, the listener settings screen is opened.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadow.getNextStartedActivity().getAction());

        // The system's battery list screen declares its action with no data.
        ComponentName batteryList = new ComponentName("com.android.settings", "com.android.settings.BatteryList");
        // Registers an activity that handles the battery optimisation action with an action-only
        // filter; an intent carrying a data URI would not match it.
        Shadows.shadowOf(app.getPackageManager()).addActivityIfNotPresent(batteryList);
        Shadows.shadowOf(app.getPackageManager()).addIntentFilterForActivity(batteryList,
                new IntentFilter(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        main.findViewById(R.id.btnBattery).performClick();
        Intent battery = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, battery.getAction());
        // The button's intent must resolve against that filter, so it has to go out without data.
        assertNotNull(app.getPackageManager().resolveActivity(battery, 0));
    }

    /**
     * Each card includes a statValue view; this reads the card's value text.
     */
    private static String value(MainActivity main, int card) {
        return ((TextView) main.findViewById(card).findViewById(R.id.statValue)).getText().toString();
    }

    /**
     * Reads the message text of the newest dialog.
     */
    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
