/*
 * Pairs a RemoteInput with the PendingIntent that sends it, and answers whether typed text can be
 * sent through them and which result key to use.
 */
package com.dorralio.autoia;

import android.app.PendingIntent;

import androidx.core.app.RemoteInput;

/** Wrapper for a usable reply action: a RemoteInput field and its PendingIntent. */
public final class ReplyAction {
    public final RemoteInput remoteInput;
    public final PendingIntent actionIntent;
    public ReplyAction(RemoteInput input, PendingIntent intent) {
        this.remoteInput = input; this.actionIntent = intent;
    }
    /**
     * Any exception while reading the input counts as not usable.
     */
    public boolean isUsable() {
        if (remoteInput == null || actionIntent == null) return false;
        try { return remoteInput.getAllowFreeFormInput(); } catch (Throwable e) { return false; }
    }
    /**
     * A null or empty key, or any exception (including a null remoteInput), falls back to
     * "android.text".
     */
    public String getResultKey() {
        try {
            String k = remoteInput.getResultKey();
            if (k != null && !k.isEmpty()) return k;
        } catch (Throwable ignored) {}
        return "android.text";
    }
}
