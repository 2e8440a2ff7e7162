/*
 * Runnable that, when run, shows a short toast with the invalid-key message using the session
 * controller's context, then calls that same controller's playSuccessTone.
 */
package com.evrivo.developmentkit;

import android.widget.Toast;

import app.auth.GattSessionController;

public final class InvalidKeyToast implements Runnable {
    public final GattSessionController controller;

    public InvalidKeyToast(GattSessionController session) {
        this.controller = session;
    }

    @Override
    public final void run() {
        GattSessionController session = this.controller;
        Toast.makeText(session.context, session.context.getResources().getString(R.string.toast_invalid_key), 0).show();
        this.controller.playSuccessTone();
    }
}
