/*
 * Checks that the foreground service shows counts and a single stop action in its notification,
 * and that sending that action's intent stops it. Also checks that boot and package-update
 * broadcasts start the service only when both automation and the foreground-service setting are
 * on.
 */
package com.dorralio.autoia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

/** J11 foreground service with its notification and "stop" action; J12 restart after boot. */
public class ServiceBootTest extends AppTestBase {

    @Test
    public void foregroundServiceShowsTheCountsAndItsStopActionStopsIt() {
        storeLicence();
        new SettingsManager(app).setAutomationEnabled(true);
        ServiceController<AutoForegroundService> controller =
                Robolectric.buildService(AutoForegroundService.class).create().startCommand(0, 1);
        ShadowService shadow = Shadows.shadowOf(controller.get());

        Notification n = shadow.getLastForegroundNotification();
        // In a fresh app state both counts in the notification are 0.
        assertEquals(app.getString(R.string.notif_service_active, 0, 0),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, n.actions.length);
        assertEquals(app.getString(R.string.action_stop_service), n.actions[0].title.toString());

        // The user taps "stop": the system delivers the action's intent to the service.
        Intent stop = Shadows.shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(AutoForegroundService.ACTION_STOP, stop.getAction());
        assertEquals(AutoForegroundService.class.getName(), stop.getComponent().getClassName());
        // Delivers the action's saved intent as a second start command, as the system would when
        // the user taps it.
        controller.withIntent(stop).startCommand(0, 2);
        assertTrue(shadow.isStoppedBySelf());
        assertTrue(shadow.isForegroundStopped());
    }

    @Test
    public void bootAndUpdateRestartTheServiceOnlyWhenAutomationAndTheServiceAreOn() {
        SettingsManager settings = new SettingsManager(app);
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            settings.setAutomationEnabled(false);
            app.sendBroadcast(new Intent(action));
            ShadowLooper.idleMainLooper();
            // With automation off, the broadcast starts nothing.
            assertNull(action, Shadows.shadowOf(app).getNextStartedService());

            settings.setAutomationEnabled(true);
            app.sendBroadcast(new Intent(action));
            ShadowLooper.idleMainLooper();
            // getNextStartedService takes the intent it returns, so the null check that follows
            // sees only new starts.
            Intent started = Shadows.shadowOf(app).getNextStartedService();
            assertEquals(action, AutoForegroundService.class.getName(), started.getComponent().getClassName());

            // Turning off the foreground service blocks the start even with automation on.
            settings.setForegroundServiceEnabled(false);
            app.sendBroadcast(new Intent(action));
            ShadowLooper.idleMainLooper();
            assertNull(action, Shadows.shadowOf(app).getNextStartedService());
            // Turned back on so the next action starts from the same settings.
            settings.setForegroundServiceEnabled(true);
        }
    }
}
