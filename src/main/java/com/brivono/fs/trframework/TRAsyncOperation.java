/*
 * Base for background operations that run execute off the main thread and report the resulting
 * TRError to the framework.
 */
package com.brivono.fs.trframework;

import android.os.AsyncTask;

public abstract class TRAsyncOperation extends AsyncTask {
    public final TRFramework framework;
    public TRFramework.TRErrorDelegate delegate;

    public TRAsyncOperation(TRFramework framework) {
        this.framework = framework;
    }

    public abstract TRError execute();

    @Override
    public final Object doInBackground(Object[] deviceSession) {
        // The params array must itself be a TRErrorDelegate[], or this cast throws
        // ClassCastException; only its first element is kept.
        delegate = ((TRFramework.TRErrorDelegate[]) deviceSession)[0];
        TRError ret;
        try {
            ret = execute();
        }
        catch(Exception ex) {
            int level = ErrorLog.level;
            // Any exception from execute becomes a TRFrameworkErrorUndefined error carrying that
            // exception, so the delegate is still notified.
            ret = new TRError(TRFrameworkError.TRFrameworkErrorUndefined, ex);
        }
        return ret;
    }

    @Override
    public final void onPostExecute(Object result) {
        TRError error = (TRError) result;
        // Runs on the main thread. The result is null if execute returned null.
        framework.notifyCompletion(error, delegate);
    }
}
