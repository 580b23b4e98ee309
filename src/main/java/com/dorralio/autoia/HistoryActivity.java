/*
 * Lists stored message history, each row showing sender, time, source, message, reply, status and
 * error with a status-coloured dot. On every resume, reload reads up to the configured maximum
 * from HistoryManager on a background thread and swaps the result into items on the UI thread,
 * toggling an empty-state label. Clearing asks for confirmation, wipes the history off the UI
 * thread, then reloads and shows a confirmation dialog. Both background paths skip their UI work
 * once the activity is finishing or destroyed.
 */
package com.dorralio.autoia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Historial: mensajes recibidos, último intento de envío y estado. */
public class HistoryActivity extends AppCompatActivity {

    private HistoryManager history;
    private RecyclerView recycler;
    private TextView textEmpty;

    /**
     * Changed only inside runOnUiThread blocks, where it is replaced as a whole and the adapter is
     * notified.
     */
    private final List<HistoryManager.HistoryItem> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        history = HistoryManager.get(this);
        TextView title = findViewById(R.id.toolbarTitle);
        title.setText(R.string.history_title);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        recycler = findViewById(R.id.recycler);
        textEmpty = findViewById(R.id.textEmpty);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(new Adapter());

        findViewById(R.id.btnClear).setOnClickListener(v -> confirmClear());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up entries stored while the screen was in the
        // background.
        reload();
    }

    private void reload() {
        // The limit is read on the UI thread from a new SettingsManager and captured as a final
        // value for the worker.
        final int max = new SettingsManager(this).getHistoryMax();
        // Overlapping reloads each replace items as a whole, so whichever finishes last decides
        // what is shown.
        new Thread(() -> {
            List<HistoryManager.HistoryItem> loaded = history.loadHistory(max);
            runOnUiThread(() -> {
                // The load may finish after the user has left; touching views then is skipped.
                if (isFinishing() || isDestroyed()) return;
                items.clear();
                items.addAll(loaded);
                recycler.getAdapter().notifyDataSetChanged();
                // The empty label appears only when zero items were loaded, for example right
                // after a clear.
                textEmpty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            });
        }, "autoia-history").start();
    }

    /**
     * Nothing is deleted unless the positive button is pressed; Cancel just dismisses the dialog.
     */
    private void confirmClear() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.history_clear)
                .setMessage("Se eliminarán todos los mensajes registrados. Esta acción no se puede deshacer.")
                .setPositiveButton(R.string.ok, (d, w) -> new Thread(() -> {
                    history.clearHistory();
                    runOnUiThread(() -> {
                        if (isFinishing() || isDestroyed()) return;
                        // reload starts another background load, so the confirmation dialog can
                        // appear before the list is refreshed.
                        reload();
                        new AlertDialog.Builder(HistoryActivity.this)
                                .setTitle(R.string.state_ok).setMessage(R.string.history_cleared)
                                .setPositiveButton(R.string.ok, null).show();
                    });
                }, "autoia-history-clear").start())
                .setNegativeButton(R.string.cancel, null).show();
    }

    private class Adapter extends RecyclerView.Adapter<Holder> {
        @NonNull @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false);
            return new Holder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder h, int position) {
            h.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    static class Holder extends RecyclerView.ViewHolder {
        private final SimpleDateFormat fmt;
        private final TextView sender;
        private final TextView time;
        private final TextView source;
        private final TextView message;
        private final TextView reply;
        private final TextView status;
        private final TextView error;
        private final View dot;

        Holder(@NonNull View itemView) {
            super(itemView);
            // Includes seconds, unlike the diagnostics log format.
            fmt = new SimpleDateFormat("dd/MM HH:mm:ss", Locale.getDefault());
            sender = itemView.findViewById(R.id.textSender);
            time = itemView.findViewById(R.id.textTime);
            source = itemView.findViewById(R.id.textSource);
            message = itemView.findViewById(R.id.textMessage);
            reply = itemView.findViewById(R.id.textReply);
            status = itemView.findViewById(R.id.textStatus);
            error = itemView.findViewById(R.id.textError);
            dot = itemView.findViewById(R.id.dot);
        }

        void bind(HistoryManager.HistoryItem it) {
            // A null or empty sender is shown as "(desconocido)".
            sender.setText(it.sender == null || it.sender.isEmpty() ? "(desconocido)" : it.sender);
            time.setText(fmt.format(new Date(it.time)));
            source.setText(it.source);
            message.setText(it.message);
            reply.setText(it.reply);
            status.setText(it.status);
            error.setText(it.error);
            int colorRes;
            int dotRes;
            // status must not be null, since a switch on a null String throws
            // NullPointerException; pending gets blue text with the warn dot, and any unlisted
            // status gets muted text with the neutral dot.
            switch (it.status) {
                case HistoryManager.STATUS_SENT: colorRes = R.color.green; dotRes = R.drawable.dot_ok; break;
                case HistoryManager.STATUS_ERROR: colorRes = R.color.red; dotRes = R.drawable.dot_error; break;
                case HistoryManager.STATUS_PENDING: colorRes = R.color.blue; dotRes = R.drawable.dot_warn; break;
                default: colorRes = R.color.text_muted; dotRes = R.drawable.dot_neutral; break;
            }
            status.setTextColor(itemView.getContext().getColor(colorRes));
            dot.setBackgroundResource(dotRes);
            // The reply row is hidden when the reply is null or empty, while the error view stays
            // visible even when its text is empty.
            reply.setVisibility((it.reply == null || it.reply.isEmpty()) ? View.GONE : View.VISIBLE);
        }
    }
}
