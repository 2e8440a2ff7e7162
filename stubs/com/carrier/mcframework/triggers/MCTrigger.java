/* Stand-in for the Carrier MCFramework SDK (outside SDK, not served by any Maven registry): only the members the app calls. */
package com.carrier.mcframework.triggers;

/** A condition under which a scan reports a device; the kinds are its subclasses. */
public abstract class MCTrigger {
}
