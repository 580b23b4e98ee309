package com.dorralio.autoia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base de datos local SQLite: historial de respuestas, log del motor y
 * caché de deduplicación persistente.
 *
 * Incluye purga automática según el máximo de historial configurado para
 * que el almacenamiento no crezca indefinidamente.
 */
public final class HistoryManager {

    public static final String STATUS_SENT = "ENVIADO";
    public static final String STATUS_ERROR = "ERROR";
    public static final String STATUS_DUPLICATE = "DUPLICADO";
    public static final String STATUS_IGNORED = "IGNORADO";
    public static final String STATUS_NO_REMOTE_INPUT = "SIN_ACCION";
    public static final String STATUS_PENDING = "PENDIENTE";
    public static final String STATUS_NO_TEXT = "SIN_TEXTO";

    /** Ventana de deduplicación: 10 minutos. */
    public static final long DEDUP_WINDOW_MS = 10L * 60L * 1000L;

    private static final String DB_NAME = "autoia_history.db";
    private static final int DB_VERSION = 2;

    private static final String T_HISTORY = "history";
    private static final String T_LOG = "log";
    private static final String T_DEDUP = "dedup";

    private static final String C_ID = "_id";
    private static final String C_TIME = "ts";
    private static final String C_SENDER = "sender";
    private static final String C_MESSAGE = "message";
    private static final String C_REPLY = "reply";
    private static final String C_STATUS = "status";
    private static final String C_ERROR = "error";
    private static final String C_SOURCE = "source";

    private static final String L_ID = "_id";
    private static final String L_TIME = "ts";
    private static final String L_LEVEL = "level";
    private static final String L_TEXT = "text";

    private static final String D_FP = "fp";
    private static final String D_TIME = "ts";

    private static volatile HistoryManager instance;

    private final SettingsManager settings;
    private final Helper helper;
    /** Hilo único en segundo plano para todas las escrituras. */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "autoia-history");
        t.setDaemon(true);
        return t;
    });

    private HistoryManager(Context context) {
        this.settings = new SettingsManager(context);
        this.helper = new Helper(context);
    }

    /**
     * Double-checked locking over a volatile field. The application context is stored so that no
     * Activity is retained. Whichever context arrives first builds the only instance.
     */
    public static HistoryManager get(Context context) {
        HistoryManager local = instance;
        if (local == null) {
            synchronized (HistoryManager.class) {
                local = instance;
                if (local == null) {
                    local = new HistoryManager(context.getApplicationContext());
                    instance = local;
                }
            }
        }
        return local;
    }

    // ---------------------------------------------------------------------
    // Historial de respuestas
    // ---------------------------------------------------------------------

    public void insert(String sender, String message, String reply,
                       String status, String error, String source) {
        // Any failure is swallowed and the row is lost silently. Null texts are stored as "", but
        // status and source are written as given and may be null.
        io.execute(() -> {
            try {
                SQLiteDatabase db = helper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put(C_TIME, System.currentTimeMillis());
                values.put(C_SENDER, sender == null ? "" : sender);
                values.put(C_MESSAGE, message == null ? "" : message);
                values.put(C_REPLY, reply == null ? "" : reply);
                values.put(C_STATUS, status);
                values.put(C_ERROR, error == null ? "" : error);
                values.put(C_SOURCE, source);
                db.insert(T_HISTORY, null, values);
                // Trimming runs after the insert, so the new row is counted and kept when max ≥ 1.
                trimHistory(db);
            } catch (Throwable ignored) {
            }
        });
    }

    private void trimHistory(SQLiteDatabase db) {
        int max = settings.getHistoryMax();
        // Keeps only the newest max rows by timestamp. A max of 0 empties the table. A negative
        // max is read by SQLite as no limit, so nothing is deleted.
        db.execSQL("DELETE FROM " + T_HISTORY
                + " WHERE " + C_ID + " NOT IN (SELECT " + C_ID + " FROM "
                + T_HISTORY + " ORDER BY " + C_TIME + " DESC LIMIT " + max + ")");
        // The log is capped at the newest 500 rows, but only here, after a history insert. log()
        // itself never trims.
        db.execSQL("DELETE FROM " + T_LOG
                + " WHERE " + L_ID + " NOT IN (SELECT " + L_ID + " FROM "
                + T_LOG + " ORDER BY " + L_TIME + " DESC LIMIT 500)");
    }

    public List<HistoryItem> loadHistory(int limit) {
        List<HistoryItem> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            cursor = db.query(T_HISTORY, null, null, null, null, null,
                    C_TIME + " DESC", String.valueOf(limit));
            while (cursor.moveToNext()) {
                HistoryItem item = new HistoryItem();
                item.id = cursor.getLong(cursor.getColumnIndexOrThrow(C_ID));
                item.time = cursor.getLong(cursor.getColumnIndexOrThrow(C_TIME));
                item.sender = cursor.getString(cursor.getColumnIndexOrThrow(C_SENDER));
                item.message = cursor.getString(cursor.getColumnIndexOrThrow(C_MESSAGE));
                item.reply = cursor.getString(cursor.getColumnIndexOrThrow(C_REPLY));
                item.status = cursor.getString(cursor.getColumnIndexOrThrow(C_STATUS));
                item.error = cursor.getString(cursor.getColumnIndexOrThrow(C_ERROR));
                item.source = cursor.getString(cursor.getColumnIndexOrThrow(C_SOURCE));
                list.add(item);
            }
        } catch (Throwable ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;
    }

    public static final class Stats {
        public final int processed;
        public final int sent;
        public final int errors;
        public final int pending;
        public final long lastActivity;

        Stats(int processed, int sent, int errors, int pending, long lastActivity) {
            this.processed = processed;
            this.sent = sent;
            this.errors = errors;
            this.pending = pending;
            this.lastActivity = lastActivity;
        }
    }

    public Stats loadStats() {
        int processed = 0;
        int sent = 0;
        int errors = 0;
        int pending = 0;
        long last = 0L;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            // The errors count covers both ERROR and SIN_ACCION rows. DUPLICADO, IGNORADO and
            // SIN_TEXTO rows are counted only in processed.
            cursor = db.rawQuery("SELECT COUNT(*), "
                    + "SUM(CASE WHEN " + C_STATUS + "=? THEN 1 ELSE 0 END), "
                    + "SUM(CASE WHEN " + C_STATUS + " IN (?, ?) THEN 1 ELSE 0 END), "
                    + "SUM(CASE WHEN " + C_STATUS + "=? THEN 1 ELSE 0 END), "
                    + "MAX(" + C_TIME + ") FROM " + T_HISTORY,
                    new String[]{STATUS_SENT, STATUS_ERROR, STATUS_NO_REMOTE_INPUT, STATUS_PENDING});
            if (cursor.moveToFirst()) {
                processed = cursor.getInt(0);
                // On an empty table COUNT gives 0 but SUM and MAX give NULL, so each of these
                // columns falls back to 0.
                sent = cursor.isNull(1) ? 0 : cursor.getInt(1);
                errors = cursor.isNull(2) ? 0 : cursor.getInt(2);
                pending = cursor.isNull(3) ? 0 : cursor.getInt(3);
                last = cursor.isNull(4) ? 0L : cursor.getLong(4);
            }
        } catch (Throwable ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return new Stats(processed, sent, errors, pending, last);
    }

    public long lastActivity() {
        long last = 0L;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            cursor = db.rawQuery("SELECT MAX(" + C_TIME + ") FROM " + T_HISTORY, null);
            // MAX over an empty table returns one NULL row, not zero rows.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                last = cursor.getLong(0);
            }
        } catch (Throwable ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return last;
    }

    /** Sincrónico: el llamador espera a que termine. */
    public void clearHistory() {
        clearHistoryBlocking();
    }

    /** Asíncrono: no bloquea al hilo que lo llama. */
    public void clearHistoryAsync() {
        // Queued behind any pending inserts, so rows already submitted are written before the
        // delete runs.
        io.execute(() -> clearHistoryBlocking());
    }

    public void clearHistoryBlocking() {
        try {
            helper.getWritableDatabase().delete(T_HISTORY, null, null);
        } catch (Throwable ignored) {
        }
    }

    // ---------------------------------------------------------------------
    // Log de eventos del motor
    // ---------------------------------------------------------------------

    public void log(String level, String text) {
        io.execute(() -> {
            try {
                SQLiteDatabase db = helper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put(L_TIME, System.currentTimeMillis());
                values.put(L_LEVEL, level);
                values.put(L_TEXT, text);
                db.insert(T_LOG, null, values);
            } catch (Throwable ignored) {
            }
        });
    }

    public List<LogItem> loadLog(int limit) {
        List<LogItem> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            cursor = db.query(T_LOG, null, null, null, null, null,
                    L_TIME + " DESC", String.valueOf(limit));
            while (cursor.moveToNext()) {
                LogItem item = new LogItem();
                item.time = cursor.getLong(cursor.getColumnIndexOrThrow(L_TIME));
                item.level = cursor.getString(cursor.getColumnIndexOrThrow(L_LEVEL));
                item.text = cursor.getString(cursor.getColumnIndexOrThrow(L_TEXT));
                list.add(item);
            }
        } catch (Throwable ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;
    }

    public void clearLog() {
        io.execute(() -> {
            try {
                helper.getWritableDatabase().delete(T_LOG, null, null);
            } catch (Throwable ignored) {
            }
        });
    }

    // ---------------------------------------------------------------------
    // Deduplicación persistente
    // ---------------------------------------------------------------------

    public void persistFingerprint(String fingerprint) {
        // Null or empty fingerprints are dropped before anything is queued.
        if (fingerprint == null || fingerprint.isEmpty()) {
            return;
        }
        io.execute(() -> {
            try {
                SQLiteDatabase db = helper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put(D_FP, fingerprint);
                values.put(D_TIME, System.currentTimeMillis());
                // The fingerprint is the primary key, so a repeat replaces the row and moves its
                // timestamp forward instead of failing.
                db.insertWithOnConflict(T_DEDUP, null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                // Expired fingerprints are pruned on every write, which keeps the table bounded
                // without a separate cleanup.
                db.delete(T_DEDUP, D_TIME + " < ?",
                        new String[]{String.valueOf(System.currentTimeMillis() - DEDUP_WINDOW_MS)});
            } catch (Throwable ignored) {
            }
        });
    }

    public Map<String, Long> loadRecentFingerprints(long windowMs) {
        Map<String, Long> out = new LinkedHashMap<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            long cutoff = System.currentTimeMillis() - windowMs;
            cursor = db.query(T_DEDUP, new String[]{D_FP, D_TIME},
                    D_TIME + " >= ?", new String[]{String.valueOf(cutoff)}, null, null, null);
            while (cursor.moveToNext()) {
                out.put(cursor.getString(0), cursor.getLong(1));
            }
        } catch (Throwable ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return out;
    }

    // ---------------------------------------------------------------------
    // Esquema
    // ---------------------------------------------------------------------

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + T_HISTORY + " ("
                    + C_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + C_TIME + " INTEGER NOT NULL, "
                    + C_SENDER + " TEXT, "
                    + C_MESSAGE + " TEXT, "
                    + C_REPLY + " TEXT, "
                    + C_STATUS + " TEXT, "
                    + C_ERROR + " TEXT, "
                    + C_SOURCE + " TEXT)");
            db.execSQL("CREATE TABLE " + T_LOG + " ("
                    + L_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + L_TIME + " INTEGER NOT NULL, "
                    + L_LEVEL + " TEXT, "
                    + L_TEXT + " TEXT)");
            db.execSQL("CREATE TABLE " + T_DEDUP + " ("
                    + D_FP + " TEXT PRIMARY KEY, "
                    + D_TIME + " INTEGER NOT NULL)");
            // A fresh install gets every table at once. Any table added later must be created both
            // here and in onUpgrade.
            db.execSQL("CREATE INDEX idx_hist_time ON " + T_HISTORY + "(" + C_TIME + ")");
            db.execSQL("CREATE INDEX idx_dedup_time ON " + T_DEDUP + "(" + D_TIME + ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Version 1 databases have no dedup table. IF NOT EXISTS lets this step run against a
            // database that already has it.
            if (oldVersion < 2) {
                db.execSQL("CREATE TABLE IF NOT EXISTS " + T_DEDUP + " ("
                        + D_FP + " TEXT PRIMARY KEY, "
                        + D_TIME + " INTEGER NOT NULL)");
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_dedup_time ON "
                        + T_DEDUP + "(" + D_TIME + ")");
            }
        }
    }

    // ---------------------------------------------------------------------
    // POJOs
    // ---------------------------------------------------------------------

    public static final class HistoryItem {
        /**
         * These "" defaults apply only to new objects; loadHistory overwrites them with whatever
         * the cursor returns, including null from NULL columns.
         */
        public long id;
        public long time;
        public String sender = "";
        public String message = "";
        public String reply = "";
        public String status = "";
        public String error = "";
        public String source = "";
    }

    public static final class LogItem {
        public long time;
        public String level = "";
        public String text = "";
    }
}
