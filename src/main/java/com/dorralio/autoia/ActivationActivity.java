package com.dorralio.autoia;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Pantalla de activación de la licencia.
 *
 * MainActivity envía aquí al usuario siempre que no hay una licencia vigente.
 * La clave se comprueba contra el servidor de licencias en un hilo secundario;
 * solo una licencia aceptada por el servidor se guarda y abre el panel.
 */
public class ActivationActivity extends AppCompatActivity {

    private final Handler main = new Handler(Looper.getMainLooper());

    private EditText editKey;
    private Button btnActivate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);

        editKey = findViewById(R.id.editKey);
        btnActivate = findViewById(R.id.btnActivate);

        btnActivate.setOnClickListener(v -> activate());
        findViewById(R.id.btnContact).setOnClickListener(v -> showContact());
    }

    private void activate() {
        String key = editKey.getText().toString().trim();
        // Una clave vacía se rechaza en pantalla, sin petición al servidor.
        if (key.isEmpty()) {
            editKey.setError(getString(R.string.lic_enter_key));
            editKey.requestFocus();
            return;
        }

        // The button stays disabled until the result is posted, so taps cannot overlap checks.
        btnActivate.setEnabled(false);
        btnActivate.setText(R.string.lic_activating);

        LicenseManager lm = LicenseManager.get(this);
        String deviceId = lm.deviceId();
        new Thread(() -> {
            LicenseClient.CheckResult r = new LicenseClient().check(key, deviceId);
            if (r.ok) {
                // Solo una licencia aceptada por el servidor se guarda.
                lm.save(key, r.name, r.expiresMs, r.lifetime);
                HistoryManager.get(this).log("INFO", "Licencia activada en este dispositivo");
            }
            main.post(() -> {
                if (isGone()) return;
                if (r.ok) {
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                    return;
                }
                btnActivate.setEnabled(true);
                btnActivate.setText(R.string.lic_activate);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.state_error)
                        .setMessage(r.error)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            });
        }, "autoia-license-activate").start();
    }

    /** Explica cómo conseguir una clave. */
    private void showContact() {
        if (isGone()) return;
        new AlertDialog.Builder(this)
                .setTitle(R.string.lic_no_key_title)
                .setMessage(R.string.lic_no_key_body)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /** La actividad ya no puede mostrar diálogos ni tocar vistas. */
    private boolean isGone() {
        return isFinishing() || isDestroyed();
    }
}
