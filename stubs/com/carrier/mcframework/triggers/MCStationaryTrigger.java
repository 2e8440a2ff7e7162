/* Stand-in for the Carrier MCFramework SDK (outside SDK, not served by any Maven registry): only the members the app calls. */
package com.carrier.mcframework.triggers;

import android.content.Context;

/** Needs the phone's sensors, which the stand-in lock has none of, so it never fires here. */
public class MCStationaryTrigger extends MCTrigger {
    public final int time;

    public MCStationaryTrigger(Context context, int time) {
        this.time = time;
    }
}
