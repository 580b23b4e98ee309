/*
 * Covers the licence gate: MainActivity opens only with a stored licence, ActivationActivity sends
 * a typed key, and the verify button and resume checks ask the licence server. The test licence
 * server refuses every key, so a reachable server means refusal and a stopped one means a network
 * error; the tests check that a refusal clears the stored licence and sends the user to
 * activation, while a network error keeps it. waitForDialogMessage waits for the newest dialog to
 * be showing before reading it.
 */
package com.dorralio.autoia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** J1 activation and J2 the licence gate, against the licence stand-in (which always refuses). */
public class LicenceGateTest extends AppTestBase {

    @Test
    public void withoutLicenceTheLauncherGoesToActivationAndFinishes() {
        // No licence is stored here, since the base setup cleared every singleton and the secure
        // store.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertStarted(main, ActivationActivity.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void withStoredLicenceTheDashboardShowsItsEightLabelledCards() {
        storeLicence();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With a licence, no other screen is started.
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());
        int[] cards = {R.id.cardNotification, R.id.cardServer, R.id.cardAutomation,
                R.id.cardLastActivity, R.id.cardProcessed, R.id.cardSent, R.id.cardErrors, R.id.cardBattery};
        int[] labels = {R.string.stat_notif_service, R.string.stat_server, R.string.stat_automation,
                R.string.stat_last_activity, R.string.stat_processed, R.string.stat_sent,
                R.string.stat_errors, R.string.stat_battery};
        // Each of the eight cards must show its own label string, in this order.
        for (int i = 0; i < cards.length; i++) {
            TextView label = main.findViewById(cards[i]).findViewById(R.id.statLabel);
            assertEquals(main.getString(labels[i]), label.getText().toString());
        }
    }

    @Test
    public void activationSendsTheKeyAndShowsTheRefusalOrTheNetworkError() throws Exception {
        startLicenseServer();
        ActivationActivity screen = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        EditText key = screen.findViewById(R.id.editKey);
        Button activate = screen.findViewById(R.id.btnActivate);

        // A blank key is refused on the screen, without a request.
        key.setText("   ");
        activate.performClick();
        // A blank key sets an error on the field, leaves the button enabled and opens no dialog.
        assertEquals(screen.getString(R.string.lic_enter_key), String.valueOf(key.getError()));
        assertTrue(activate.isEnabled());
        assertNull(ShadowDialog.getLatestDialog());

        // A typed key goes to the server, which refuses it: reason shown, nothing stored.
        key.setText("ABCD-1234");
        activate.performClick();
        // While the request runs, the button is disabled and shows the activating text.
        assertFalse(activate.isEnabled());
        assertEquals(screen.getString(R.string.lic_activating), activate.getText().toString());
        String refusal = waitForDialogMessage();
        assertTrue(refusal, refusal.contains("no es válida"));
        assertTrue(activate.isEnabled());
        // After a refusal no key is stored and the licence is not active.
        assertEquals("", LicenseManager.get(app).key());
        assertFalse(LicenseManager.get(app).isActive());

        // With the server stopped, a network error is shown.
        licenses.stop();
        // Dismissed so the next wait needs a new dialog to show; otherwise the old showing dialog
        // would end the wait at once.
        ShadowDialog.getLatestDialog().dismiss();
        activate.performClick();
        assertTrue(waitForDialogMessage().contains("No se pudo contactar"));
        // A network error leaves the user on the activation screen.
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.btnContact).performClick();
        // The contact button shows the no-key help text.
        assertTrue(waitForDialogMessage().equals(screen.getString(R.string.lic_no_key_body)));
    }

    @Test
    public void verifyButtonClearsARefusedLicenceButKeepsItOnANetworkFailure() throws Exception {
        storeLicence();
        startLicenseServer();
        // The server's URL is saved, but it is stopped, so the first verify fails on the network.
        licenses.stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnVerifyLicense).performClick();
        assertTrue(waitForDialogMessage().contains("No se pudo contactar"));
        // A network failure keeps the stored licence.
        assertTrue(LicenseManager.get(app).isActive());
        assertFalse(main.isFinishing());

        startLicenseServer();
        main.findViewById(R.id.btnVerifyLicense).performClick();
        // Now the server answers and refuses: the licence is cleared and MainActivity finishes,
        // going to activation.
        waitUntil(main::isFinishing);
        assertFalse(LicenseManager.get(app).isActive());
        assertStarted(main, ActivationActivity.class);
    }

    @Test
    public void resumeRevalidatesAtMostOnceAMinute() throws Exception {
        storeLicence();
        startLicenseServer();
        // Just saved: the last check is recent, so resuming asks nothing.
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The sleep and a single main looper pass give any background check time to post back
        // before the state is read.
        Thread.sleep(300);
        waitUntil(() -> true);
        assertTrue(LicenseManager.get(app).isActive());
        assertFalse(fresh.isFinishing());

        // A check older than a minute: the server is asked, refuses, and the user is sent back.
        app.getSharedPreferences("autoia_license", 0).edit().putLong("last_check", 0L).commit();
        MainActivity due = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(due::isFinishing);
        assertFalse(LicenseManager.get(app).isActive());
        assertStarted(due, ActivationActivity.class);
    }

    private static void assertStarted(Activity from, Class<?> expected) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
    }

    private static String waitForDialogMessage() throws InterruptedException {
        // Waits for the newest dialog to be showing, then returns its message text.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }
}
