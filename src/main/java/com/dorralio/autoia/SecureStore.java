package com.dorralio.autoia;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Almacén de credenciales (token y cabeceras del servidor).
 *
 * <p>Los valores se cifran con AES/GCM usando una clave guardada en el Android Keystore, y solo
 * el texto cifrado llega a las preferencias privadas de la app. Si el Keystore no se puede usar,
 * el almacén queda degradado: los valores se guardan solo en memoria, para este proceso, y se
 * pierden al cerrar la app (el diagnóstico lo indica).
 */
public final class SecureStore {

    private static final String PREFS = "autoia_secure";
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "autoia_credentials";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    /** Valores del modo degradado: compartidos por todas las instancias del proceso. */
    private static final Map<String, String> memory = new ConcurrentHashMap<>();

    private final SharedPreferences prefs;
    private final boolean keystoreAvailable;
    private volatile SecretKey key;

    public SecureStore(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        KeyStore ks = null;
        try {
            ks = KeyStore.getInstance(KEYSTORE);
            ks.load(null);
        } catch (Throwable t) {
            ks = null;
        }
        this.keystoreAvailable = ks != null;
        this.key = ks == null ? null : loadOrCreateKey(ks);
    }

    private static SecretKey loadOrCreateKey(KeyStore ks) {
        try {
            if (ks.containsAlias(KEY_ALIAS)) {
                return ((KeyStore.SecretKeyEntry) ks.getEntry(KEY_ALIAS, null)).getSecretKey();
            }
            KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
            gen.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build());
            return gen.generateKey();
        } catch (Throwable t) {
            return null;
        }
    }

    public boolean isKeystoreAvailable() { return keystoreAvailable; }

    /** true si las credenciales solo existen en memoria (sin cifrado persistente). */
    public boolean isDegraded() { return key == null; }

    /** @return el valor guardado, o null si no existe o no se puede descifrar. */
    public String get(String name) {
        SecretKey k = key;
        if (k == null) return memory.get(name);
        String stored = prefs.getString(name, null);
        if (stored == null) return null;
        try {
            int sep = stored.indexOf(':');
            byte[] iv = Base64.decode(stored.substring(0, sep), Base64.NO_WRAP);
            byte[] data = Base64.decode(stored.substring(sep + 1), Base64.NO_WRAP);
            Cipher c = Cipher.getInstance(TRANSFORMATION);
            c.init(Cipher.DECRYPT_MODE, k, new GCMParameterSpec(128, iv));
            return new String(c.doFinal(data), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return null;
        }
    }

    public void put(String name, String value) {
        SecretKey k = key;
        if (k != null) {
            try {
                Cipher c = Cipher.getInstance(TRANSFORMATION);
                c.init(Cipher.ENCRYPT_MODE, k);
                byte[] data = c.doFinal(value.getBytes(StandardCharsets.UTF_8));
                prefs.edit().putString(name, Base64.encodeToString(c.getIV(), Base64.NO_WRAP)
                        + ":" + Base64.encodeToString(data, Base64.NO_WRAP)).apply();
                return;
            } catch (Throwable t) {
                // El Keystore ha dejado de funcionar: se pasa al modo degradado (solo memoria).
                key = null;
            }
        }
        memory.put(name, value);
    }

    public void remove(String name) {
        memory.remove(name);
        prefs.edit().remove(name).apply();
    }
}
