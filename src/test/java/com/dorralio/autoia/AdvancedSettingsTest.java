/*
 * Drives the advanced settings screen through Robolectric. The first test seeds stored values and
 * opens the screen from the dashboard's button. It checks that each control shows those values,
 * flips every control and saves, then checks the stored results, the foreground service start and
 * stop, and that MessageProcessor ignores a newly added sender. The second test works the
 * ignored-senders list alone: it removes a row, rejects a blank name and adds a name picked
 * through the Contacts provider registered for it. The helpers read names from list rows and read
 * or set text fields.
 */
package com.dorralio.autoia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

/** J7: the advanced settings screen, from the dashboard to what MessageProcessor then does. */
public class AdvancedSettingsTest extends AppTestBase {

    @Test
    public void opensFromDashboardShowsStoredValuesAndSavesEveryControl() throws Exception {
        // A stored licence lets MainActivity show the dashboard instead of sending the user to
        // activation.
        storeLicence();
        SettingsManager s = new SettingsManager(app);
        s.setReplyMode(SettingsManager.MODE_MANUAL);
        s.setOnlyPrivate(true);
        s.setIgnoreGroups(false);
        s.setWaBusinessEnabled(false);
        s.setFallbackEnabled(true);
        s.setFallbackReply("Ahora no puedo");
        s.setSelfName("Yo");
        s.setIgnoredSenders(List.of("Spam"));
        s.setHistoryMax(500);
        s.setMinIntervalMs(2500);
        s.setMaxConcurrency(3);
        // MainActivity is set up only to click its advanced button; the intent it starts is then
        // used to build the screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnAdvanced).performClick();
        Intent opened = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(AdvancedSettingsActivity.class.getName(), opened.getComponent().getClassName());
        AdvancedSettingsActivity screen =
                Robolectric.buildActivity(AdvancedSettingsActivity.class, opened).setup().get();

        assertTrue(((RadioButton) screen.findViewById(R.id.radioManual)).isChecked());
        int[] switches = {R.id.swOnlyPrivate, R.id.swIgnoreGroups, R.id.swWhatsapp, R.id.swBusiness,
                R.id.swFallback, R.id.swForeground};
        // WhatsApp and foreground are not set above, so true in those positions is the stored
        // default.
        boolean[] stored = {true, false, true, false, true, true};
        for (int i = 0; i < switches.length; i++) {
            assertEquals(stored[i], ((CompoundButton) screen.findViewById(switches[i])).isChecked());
        }
        assertEquals("Ahora no puedo", text(screen, R.id.editFallback));
        assertEquals("Yo", text(screen, R.id.editSelfName));
        assertEquals(List.of("Spam"), shownIgnored(screen));
        assertEquals("500", text(screen, R.id.editHistoryMax));
        assertEquals("2500", text(screen, R.id.editMinInterval));
        assertEquals("3", text(screen, R.id.editConcurrency));

        screen.findViewById(R.id.radioAuto).performClick();
        // One click inverts each switch, so every saved flag should be the opposite of its entry
        // in stored.
        for (int id : switches) screen.findViewById(id).performClick();
        type(screen, R.id.editFallback, "Te escribo luego");
        type(screen, R.id.editSelfName, "María");
        type(screen, R.id.editIgnoredAdd, "Pedro");
        screen.findViewById(R.id.btnAddIgnored).performClick();
        type(screen, R.id.editHistoryMax, "800");
        type(screen, R.id.editMinInterval, "3000");
        // 20 is above the concurrency limit, and it is read back below as 8.
        type(screen, R.id.editConcurrency, "20");
        // Save touches the service only with automation on; clearing the started services first
        // leaves only what save does.
        s.setAutomationEnabled(true);
        ShadowApplication shadowApp = Shadows.shadowOf(app);
        shadowApp.clearStartedServices();
        screen.findViewById(R.id.btnSave).performClick();

        s = new SettingsManager(app);
        assertEquals(SettingsManager.MODE_AUTO, s.getReplyMode());
        boolean[] now = {s.isOnlyPrivate(), s.isIgnoreGroups(), s.isWhatsAppEnabled(),
                s.isWaBusinessEnabled(), s.isFallbackEnabled(), s.isForegroundServiceEnabled()};
        for (int i = 0; i < switches.length; i++) assertEquals(!stored[i], now[i]);
        assertEquals("Te escribo luego", s.getFallbackReply());
        assertEquals("María", s.getSelfName());
        assertEquals(List.of("Spam", "Pedro"), s.getIgnoredSenders());
        assertEquals(800, s.getHistoryMax());
        assertEquals(3000, s.getMinIntervalMs());
        assertEquals(8, s.getMaxConcurrency());
        // The foreground switch went from true to false, so this save stops the service.
        assertEquals(AutoForegroundService.class.getName(),
                shadowApp.getNextStoppedService().getComponent().getClassName());

        // Turning the switch back on and saving again starts the service.
        screen.findViewById(R.id.swForeground).performClick();
        screen.findViewById(R.id.btnSave).performClick();
        assertEquals(AutoForegroundService.class.getName(),
                shadowApp.getNextStartedService().getComponent().getClassName());

        // Pedro is now on the ignored list, so submit refuses the message, and the check waits
        // until the history shows him marked IGNORADO with an error naming the ignored list.
        assertFalse(MessageProcessor.get(app).submit(new MessageProcessor.PendingMessage(
                "Pedro", "¿Me llamas?", "com.whatsapp", "clave-1", null, false)));
        waitUntil(() -> history().stream().anyMatch(h -> "Pedro".equals(h.sender)
                && "IGNORADO".equals(h.status) && h.error.contains("ignorados")));
    }

    @Test
    public void ignoredSendersAreRemovedAddedFromContactsButNotWhenBlank() {
        new SettingsManager(app).setIgnoredSenders(List.of("Spam"));
        // Registers Contacts under the contacts authority so that the picked URI resolves to it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        AdvancedSettingsActivity screen =
                Robolectric.buildActivity(AdvancedSettingsActivity.class).setup().get();
        View empty = screen.findViewById(R.id.ignoredEmpty);
        assertEquals(View.GONE, empty.getVisibility());

        ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.ignoredList)).getChildAt(0))
                .getChildAt(1).performClick();
        // Child 1 of the first row is its remove button; clicking it empties the list and shows
        // the empty view.
        assertEquals(List.of(), shownIgnored(screen));
        assertEquals(View.VISIBLE, empty.getVisibility());

        // Whitespace-only input trims to nothing and adds no row.
        type(screen, R.id.editIgnoredAdd, "   ");
        screen.findViewById(R.id.btnAddIgnored).performClick();
        assertEquals(List.of(), shownIgnored(screen));

        screen.findViewById(R.id.btnPickContact).performClick();
        Intent pick = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Id 7 is the only contact the provider knows, so this result yields its display name.
        Intent picked = new Intent().setData(
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7"));
        Shadows.shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, picked);
        assertEquals(List.of("Lucía Pérez"), shownIgnored(screen));
        assertEquals(View.GONE, empty.getVisibility());

        screen.findViewById(R.id.btnSave).performClick();
        // Only save writes the working list, so the stored list now matches the one shown.
        assertEquals(List.of("Lucía Pérez"), new SettingsManager(app).getIgnoredSenders());
    }

    /** The phone's contacts, holding the one contact the user picks. */
    public static final class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores projection, selection and order, and returns a single DISPLAY_NAME column with a
         * row only for id 7, so any other id gives an empty cursor.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection,
                                      String[] args, String sortOrder) {
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts.DISPLAY_NAME});
            if ("7".equals(uri.getLastPathSegment())) c.addRow(new Object[]{"Lucía Pérez"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Reads child 0 of each row, the name TextView that renderIgnored adds before the button.
     */
    private static List<String> shownIgnored(Activity screen) {
        ViewGroup list = screen.findViewById(R.id.ignoredList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        return names;
    }

    private static String text(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly; no key events are sent.
     */
    private static void type(Activity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }
}
