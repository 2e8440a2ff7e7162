package com.brivono.fs.trframework;

import android.os.AsyncTask;

import androidx.core.util.Pair;

/**
 * Reports a Long result or an error to a TRLongDelegate once the task completes.
 */
public abstract class CompletionTask extends AsyncTask<TRFramework.TRLongDelegate, Void, Pair<Long, TRError>> {
    public final TRFramework framework;

    public CompletionTask(TRFramework framework) {
        this.framework = framework;
    }

    public TRFramework.TRLongDelegate delegate;

    @Override
    public final Pair<Long, TRError> doInBackground(TRFramework.TRLongDelegate[] args) {
        // The delegate is kept in a field because onPostExecute runs later, on the main thread,
        // and receives only the result pair.
        delegate = args[0];
        try {
            // Always fails; reported below as an undefined error
            throw null;
        } catch (Exception e) {
            return new Pair<Long, TRError>(null, new TRError(TRFrameworkError.TRFrameworkErrorUndefined, e));
        }
    }

    @Override
    public final void onPostExecute(Pair<Long, TRError> result) {
        // A null result still reaches the delegate as (null, null), so a set delegate is called
        // exactly once either way.
        if (result != null) {
            if (delegate != null) {
                try {
                    delegate.onComplete(result.first, result.second);
                } catch (Exception e) {
                    // Errors thrown by the delegate are ignored
                }
            }
        } else {
            if (delegate != null) {
                try {
                    delegate.onComplete(null, null);
                } catch (Exception e) {
                    // Errors thrown by the delegate are ignored
                }
            }
        }
    }

}
