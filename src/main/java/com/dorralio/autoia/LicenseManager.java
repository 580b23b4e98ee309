package com.dorralio.autoia;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Estado LOCAL de la licencia (caché): clave, nombre, fecha de vencimiento,
 * bandera de vitalicia y marca de "última validación".
 */
public final class LicenseManager {

    private static final String PREFS = "autoia_license";
    private static final String K_KEY = "key";
    private static final String K_NAME = "name";
    private static final String K_EXPIRES = "expires";
    private static final String K_LIFETIME = "lifetime";
    private static final String K_LAST_CHECK = "last_check";
    private static final String K_LAST_EXPIRY_NOTIFY = "last_expiry_notify";
    private static final String K_DEVICE = "device_id";

    private static volatile LicenseManager instance;

    private final SharedPreferences prefs;

    public static LicenseManager get(Context context) {
        LicenseManager local = instance;
        if (local == null) {
            synchronized (LicenseManager.class) {
                local = instance;
                if (local == null) {
                    local = new LicenseManager(context.getApplicationContext());
                    instance = local;
                }
            }
        }
        return local;
    }

    private LicenseManager(Context context) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isActive() {
        // A lifetime license is active whatever the stored expiry is. With no expiry saved, the
        // default of 0 makes this inactive.
        if (prefs.getBoolean(K_LIFETIME, false)) {
            return true;
        }
        long expires = prefs.getLong(K_EXPIRES, 0L);
        return expires > System.currentTimeMillis();
    }

    public boolean isLifetime() {
        return prefs.getBoolean(K_LIFETIME, false);
    }

    public long expiresAt() {
        return prefs.getLong(K_EXPIRES, 0L);
    }

    public String key() {
        return prefs.getString(K_KEY, "");
    }

    public String name() {
        return prefs.getString(K_NAME, "");
    }

    /**
     * Returns -1 for lifetime and 0 when the expiry is unset or already past.
     */
    public long daysLeft() {
        if (isLifetime()) {
            return -1L;
        }
        long expires = expiresAt();
        if (expires <= 0L) {
            return 0L;
        }
        long now = System.currentTimeMillis();
        long millis = expires - now;
        if (millis <= 0L) {
            return 0L;
        }
        // Any partial day counts as a whole one. For example, 25 hours left gives ceil(1.04) = 2.
        return (long) Math.ceil(millis / 86_400_000.0);
    }

    /** Identificador estable de instalación, generado una vez y guardado. */
    public String deviceId() {
        String id = prefs.getString(K_DEVICE, null);
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
            // apply() writes to disk asynchronously, but later reads in this process already see
            // the new id.
            prefs.edit().putString(K_DEVICE, id).apply();
        }
        return id;
    }

    // ---------------------------------------------------------------------
    // Escritura
    // ---------------------------------------------------------------------

    public void save(String key, String name, long expiresMs, boolean lifetime) {
        // Saving also stamps the last check time, so a fresh save counts as a validation.
        prefs.edit()
                .putString(K_KEY, key == null ? "" : key)
                .putString(K_NAME, name == null ? "" : name)
                .putLong(K_EXPIRES, expiresMs)
                .putBoolean(K_LIFETIME, lifetime)
                .putLong(K_LAST_CHECK, System.currentTimeMillis())
                .apply();
    }

    public long lastCheck() {
        return prefs.getLong(K_LAST_CHECK, 0L);
    }

    public void markChecked() {
        prefs.edit().putLong(K_LAST_CHECK, System.currentTimeMillis()).apply();
    }

    // ---------------------------------------------------------------------
    // Aviso de vencimiento
    // ---------------------------------------------------------------------

    public long lastExpiryNotify() {
        return prefs.getLong(K_LAST_EXPIRY_NOTIFY, 0L);
    }

    public void markExpiryNotified() {
        prefs.edit().putLong(K_LAST_EXPIRY_NOTIFY, System.currentTimeMillis()).apply();
    }

    /**
     * The device id and the expiry-notice time are left in place, so the installation id survives
     * a cleared license.
     */
    public void clear() {
        prefs.edit()
                .remove(K_KEY)
                .remove(K_NAME)
                .remove(K_EXPIRES)
                .remove(K_LIFETIME)
                .remove(K_LAST_CHECK)
                .apply();
    }
}
