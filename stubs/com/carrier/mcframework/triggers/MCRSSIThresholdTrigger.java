/* Stand-in for the Carrier MCFramework SDK (outside SDK, not served by any Maven registry): only the members the app calls. */
package com.carrier.mcframework.triggers;

/** Fires when a found device's signal is at least the given strength (in dBm, e.g. -70). */
public class MCRSSIThresholdTrigger extends MCTrigger {
    public final int strength;

    public MCRSSIThresholdTrigger(int strength) {
        this.strength = strength;
    }
}
