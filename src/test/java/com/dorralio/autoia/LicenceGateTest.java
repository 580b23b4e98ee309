package com.dorralio.autoia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class LicenceGateTest extends AppTestBase {

    @Test
    public void withoutLicenceTheLauncherGoesToActivationAndFinishes() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ActivationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void withStoredLicenceTheDashboardShowsItsEightLabelledCards() {
        storeLicence();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());
        int[] cards = {R.id.cardNotification, R.id.cardServer, R.id.cardAutomation,
                R.id.cardLastActivity, R.id.cardProcessed, R.id.cardSent, R.id.cardErrors, R.id.cardBattery};
        int[] labels = {R.string.stat_notif_service, R.string.stat_server, R.string.stat_automation,
                R.string.stat_last_activity, R.string.stat_processed, R.string.stat_sent,
                R.string.stat_errors, R.string.stat_battery};
        for (int i = 0; i < cards.length; i++) {
            TextView label = main.findViewById(cards[i]).findViewById(R.id.statLabel);
            assertEquals(main.getString(labels[i]), label.getText().toString());
        }
    }
}
