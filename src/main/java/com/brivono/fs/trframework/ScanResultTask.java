/*
 * A DeviceListTaskBase subclass whose constructor takes two long values and stores neither.
 */
package com.brivono.fs.trframework;

public final class ScanResultTask extends DeviceListTaskBase
{

    public ScanResultTask(long l, long l1)
    {
    }
}
