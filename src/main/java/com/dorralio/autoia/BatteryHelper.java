package com.dorralio.autoia;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * Utilidades sobre el estado de batería y optimización del sistema.
 */
public final class BatteryHelper {

    private BatteryHelper() { }

    /** @return true si la app está excluida de la optimización de batería. */
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // An unknown state counts as not excluded, so callers behave as if optimization were
            // on.
            if (pm == null) return false;
            return pm.isIgnoringBatteryOptimizations(context.getPackageName());
        } catch (Throwable t) {
            return false;
        }
    }

    /** @return true si el modo de ahorro de batería está activo. */
    public static boolean isPowerSaveMode(Context context) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return pm != null && pm.isPowerSaveMode();
        } catch (Throwable t) {
            return false;
        }
    }

    /** @return nivel de batería en porcentaje, o -1 si no se conoce. */
    public static int getBatteryPercent(Context context) {
        try {
            BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            if (bm == null) return -1;
            // The platform value is returned unchanged. -1 appears only when the service is
            // missing or the call throws.
            return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } catch (Throwable t) {
            return -1;
        }
    }

    /** Intent a la pantalla de ajustes de optimización de batería. */
    public static Intent batterySettingsIntent(Context context) {
        Intent i = new Intent();
        // The list screen takes no data: with package data no activity matches.
        i.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        return i;
    }

    /** Intent a los ajustes de la aplicación. */
    public static Intent appDetailsIntent(Context context) {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK allows this intent to be started from a context that is not an activity. The
        // other intents here lack this flag.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    /**
     * Intent para el arranque automático; abre la pantalla de ajustes de
     * optimización de batería.
     */
    public static Intent autoStartSettingsIntent(Context context) {
        return batterySettingsIntent(context);
    }
}
