/*
 * Enumerates broker commands, each pairing a read address with a fixed byte size; both fields are
 * public and mutable.
 */
package com.brivono.fs.trframework;

public enum BrokerCommand {
    IBeaconProperties(0xFFFF005EL, 17),

    LockCalibration(0xFFFF003AL, 7),


    Upi(0xCC, 4),

    TestStamp(0x9C, 9),

    BluetoothMac(0x1300, 6),

    IBeaconMac(0x1306, 6),

    ModuleInfo(0x10, 22),

    ModuleInfoWithoutModuleCode(0x14, 18),

    AdvancedBeaconInfo(0x1330, 11);

    public long address;
    public int size;

    BrokerCommand(long a, int i) {
        address = a;
        size = i;
    }
}
