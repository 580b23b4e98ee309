package com.dorralio.autoia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

/**
 * Vigila la recuperación de red para reintentar respuestas en cola cuando vuelve
 * la conectividad. La escucha se cancela cuando ya no quedan mensajes
 * pendientes por falta de red.
 */
public final class ConnectivityReceiver {

    private ConnectivityReceiver() { }

    /**
     * This flag prevents a second registration. It is only changed inside the synchronized
     * methods.
     */
    private static volatile boolean registered = false;
    private static ConnectivityManager.NetworkCallback callback;

    /** Registra la escucha de red si aún no está registrada. */
    public static synchronized void registerIfNeeded(Context context) {
        if (registered) return;
        ConnectivityManager cm = (ConnectivityManager)
                context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;

        try {
            NetworkRequest req = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
            callback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // This can fire for each matching network, including one already up when the
                    // callback is registered. Every call retries and then tries to unregister.
                    MessageProcessor.get(context).onNetworkRestored();
                    // This runs after the retry, so it sees the queue as the retry left it. If
                    // messages are still waiting for the network, the callback stays registered.
                    unregisterIfIdle(context);
                }
            };
            cm.registerNetworkCallback(req, callback);
            registered = true;
            HistoryManager.get(context).log("INFO", "Vigilante de red activado");
        } catch (Throwable t) {
            // The state is reset on failure so that a later call can try again.
            callback = null;
            registered = false;
        }
    }

    /** Cancela la escucha si ya no hay mensajes pendientes por falta de red. */
    public static synchronized void unregisterIfIdle(Context context) {
        if (!registered) return;
        MessageProcessor mp = MessageProcessor.get(context);
        if (mp.hasPendingNetwork()) return; // aún se necesita

        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null && callback != null) {
                cm.unregisterNetworkCallback(callback);
            }
        } catch (Throwable ignored) { }
        // The state is cleared even if unregistering threw, so the next registerIfNeeded creates a
        // fresh callback.
        callback = null;
        registered = false;
    }
}
