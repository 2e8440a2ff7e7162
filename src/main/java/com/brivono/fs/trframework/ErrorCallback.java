/*
 * Routes a single error completion to one of three receivers chosen by the kind given at
 * construction. Owner and argument are untyped and cast per kind, so a mismatch throws
 * ClassCastException. Kind 0 broadcasts the auto-sync outcome locally. Kind 1 passes the error and
 * the first string of an array to an ErrorResultListener. Any other kind hands a list and the
 * error to a ListCallback.
 */
package com.brivono.fs.trframework;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import app.auth.AppSettings;

public final class ErrorCallback implements TRFramework.TRErrorDelegate {

    public final int kind;
    public final Object owner;
    public final Object argument;
    /*
     * ---------------------- TRErrorDelegate methods ------------------------
    */

    @Override
    public void onComplete(TRError error) {
        switch (kind) {
            case 0: {
                final TRFramework framework = ((TRFramework) owner);
                final String triggeredFrom = ((String) argument);
                AppSettings.describeError(error);
                int level = FrameworkLog.logLevel;
                // A null error is broadcast too; only the sync-already-active error code is held
                // back.
                boolean shouldBroadcast = (error == null
                        || error.getErrorCode() != TRFrameworkError.TRFrameworkErrorSyncActive);

                if (shouldBroadcast) {
                    final Intent intent = new Intent("trframework.AutoSyncStatus");
                    // Receivers of the trframework.AutoSyncStatus action read the error and the
                    // trigger source from these two extras.
                    intent.putExtra("AutoSyncError", error);
                    intent.putExtra("AutoSyncTriggeredFrom", triggeredFrom);
                    LocalBroadcastManager.getInstance(framework.context).sendBroadcast(intent);
                }
                break;
            }

            case 1: {
                ErrorResultListener listener = ((ErrorResultListener) owner);
                // The argument must be a String array with at least one element, or this throws.
                String returnVal = ((String[]) argument)[0];
                try {
                    listener.onError(error, returnVal);
                } catch (Exception ex) {
                    int level = ScannerLog.logLevel;
                    synchronized (ScannerLog.class) {}
                }
                break;
            }
            default: {
                ListCallback listCallback = ((ListCallback) owner);
                ArrayList list = ((ArrayList) argument);
                try {
                    listCallback.onComplete(list, error);
                } catch (Exception ex) {
                }
            }
        }


    }

    public ErrorCallback(
            Object owner,
            Object argument,
            int kind
    ) {
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;

    }
}
