/*
 * Tests HistoryActivity and DiagnosticActivity against rows and log entries seeded through
 * HistoryManager. Both screens fill their lists after the seeded data is written, so each test
 * waits for storage first and then for the adapter, and firstRow lays out a list so its first row
 * can be read. The clear buttons are checked both on the adapter, right away, and on storage.
 */
package com.dorralio.autoia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** J9 the history screen and J10 the diagnostic screen. */
public class HistoryDiagnosticTest extends AppTestBase {

    @Test
    public void historyListsTheEntriesAndClearsThemAfterConfirmation() throws Exception {
        HistoryManager.get(app).insert("Ana", "¿Abrís mañana?", "Sí, de 9 a 14.", "ENVIADO", "", "WhatsApp");
        waitUntil(() -> history().size() == 1);
        // Built only after the row is stored, so the screen's load finds it.
        HistoryActivity screen = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The adapter is filled after setup, so the count is waited for rather than read at once.
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        View row = firstRow(list);
        assertEquals("Ana", text(row, R.id.textSender));
        assertEquals("¿Abrís mañana?", text(row, R.id.textMessage));
        assertEquals("Sí, de 9 a 14.", text(row, R.id.textReply));
        assertEquals("ENVIADO", text(row, R.id.textStatus));
        // The empty label stays hidden while there are rows.
        assertEquals(View.GONE, screen.findViewById(R.id.textEmpty).getVisibility());

        screen.findViewById(R.id.btnClear).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> screen.findViewById(R.id.textEmpty).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getItemCount());
        // The rows are gone from storage too, not just from the list.
        assertTrue(history().isEmpty());
    }

    @Test
    public void diagnosticShowsTenChecksTheLogAndClearsIt() throws Exception {
        // The API check contacts the test AI server, whose URL this saves.
        startAiServer();
        HistoryManager.get(app).log("WARN", "Servicio de notificaciones desconectado");
        // One WARN log entry is stored before the screen opens.
        waitUntil(() -> HistoryManager.get(app).loadLog(10).size() == 1);
        DiagnosticActivity screen = Robolectric.buildActivity(DiagnosticActivity.class).setup().get();
        // Ten check rows; each must show a non-empty label and value.
        int[] checks = {R.id.chkNotif, R.id.chkConnected, R.id.chkPostNotif, R.id.chkInternet, R.id.chkApi,
                R.id.chkAutomation, R.id.chkBattery, R.id.chkKeystore, R.id.chkWhatsapp, R.id.chkBusiness};
        for (int id : checks) {
            assertTrue(text(screen.findViewById(id), R.id.chkLabel).length() > 0);
            assertTrue(text(screen.findViewById(id), R.id.chkValue).length() > 0);
        }
        // Notification access is not granted in this test, so the check reads as denied.
        assertEquals("Denegado: ábrelo en Ajustes", text(screen.findViewById(R.id.chkNotif), R.id.chkValue));
        assertTrue(text(screen.findViewById(R.id.chkKeystore), R.id.chkValue).contains("solo existen en memoria"));
        // The API check asks the AI stand-in; the outcome lands in the engine log shown below.
        waitUntil(() -> text(screen.findViewById(R.id.chkApi), R.id.chkValue).equals("Responde correctamente"));
        RecyclerView log = screen.findViewById(R.id.recyclerLog);
        // Two entries: the seeded WARN and the INFO added by the successful server test, with the
        // newer one first.
        assertEquals(2, log.getAdapter().getItemCount());
        assertTrue(text(firstRow(log), R.id.logText).startsWith("[INFO] Prueba del servidor correcta"));

        screen.findViewById(R.id.btnClearLog).performClick();
        // The adapter is emptied at once; storage is cleared afterwards, hence the wait below.
        assertEquals(0, log.getAdapter().getItemCount());
        waitUntil(() -> HistoryManager.get(app).loadLog(10).isEmpty());
    }

    private static View firstRow(RecyclerView list) {
        // A RecyclerView creates child views only when measured and laid out; without this
        // getChildAt(0) returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(0);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
