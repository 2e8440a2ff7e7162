/*
 * Abstract receiver that holds a callback list and leaves the handling of ScanMarker events to
 * subclasses through onEvent.
 */
package com.brivono.fs.trframework;

import android.content.BroadcastReceiver;

import java.util.ArrayList;

public abstract class TRBroadcastReceiver extends BroadcastReceiver {

    public ArrayList callbacks;

    public abstract void onEvent(ScanMarker event);
}
