/*
 * A CompletionTask subclass that only passes its framework instance to the superclass.
 */
package com.brivono.fs.trframework;

public final class DeviceSearchTask extends CompletionTask {

    public DeviceSearchTask(TRFramework trframework) {
        super(trframework);
    }
}
