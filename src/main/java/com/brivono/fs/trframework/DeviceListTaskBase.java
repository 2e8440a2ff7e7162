/*
 * Background task that hands a device list to a TRDeviceListDelegate. The first execute parameter
 * becomes the delegate; the background step returns a list or null, and onPostExecute passes that
 * result on.
 */
package com.brivono.fs.trframework;

import android.os.AsyncTask;

import java.util.ArrayList;

public abstract class DeviceListTaskBase extends AsyncTask {

    public DeviceListTaskBase() { }

    @Override
    public final Object doInBackground(Object[] delegates)
    {
        // This runs outside the try, so an empty array or an array of the wrong type throws out of
        // the task instead of producing null.
        this.listDelegate = ((TRFramework.TRDeviceListDelegate[]) delegates)[0];
        try {
            new ArrayList();
            throw null;
        } catch(Exception exception) {
            int level = LogConstants.LOG_LEVEL;
            return null;
        }
    }

    @Override
    public final void onPostExecute(Object result) {
        ArrayList arraylist = (ArrayList) result;
        TRFramework.TRDeviceListDelegate delegate = listDelegate;
        // With no delegate nothing is reported. A failed background step still reaches the
        // delegate as a null list with a null error, and exceptions thrown by the delegate are
        // swallowed.
        if(delegate != null) {
            try {
                delegate.onComplete(arraylist, null);
            } catch(Exception exception) {
                int level = LogConstants.LOG_LEVEL;
            }
        }
    }

    public TRFramework.TRDeviceListDelegate listDelegate;
}
