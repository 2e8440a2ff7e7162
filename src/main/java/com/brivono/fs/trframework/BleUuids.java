/*
 * Holds three fixed Bluetooth LE service UUIDs as shared constants, parsed once from their string
 * form when the class loads.
 */
package com.brivono.fs.trframework;

import java.util.UUID;

public abstract class BleUuids {
   public static final UUID EDDYSTONE_SERVICE_UUID = UUID.fromString("0000FEA7-0000-1000-8000-00805F9B34FB");
   public static final UUID PRIMARY_SERVICE_UUID = UUID.fromString("30E3A361-87BE-46DB-B76B-FDD4925200EB");
   public static final UUID SECONDARY_SERVICE_UUID = UUID.fromString("7C9772E1-B768-4154-A6FC-5D39EF87156D");
}
