/*
 * Holds the UUID constants for the BLE GATT services, characteristics and descriptor this package
 * works with. Each uses the Bluetooth base-UUID form, differing only in its leading 16-bit part.
 */
package com.melrelix.device.gatt;

import java.util.UUID;

/**
 * BLE GATT UUIDs.
 */
public class GattUuids {

    public static final UUID batteryServiceUuid = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID batteryLevelUuid = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    public static final UUID customServiceUuid = UUID.fromString("0000eee1-0000-1000-8000-00805f9b34fb");
    public static final UUID customWriteCharUuid = UUID.fromString("0000eee2-0000-1000-8000-00805f9b34fb");
    public static final UUID clientConfigDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID immediateAlertServiceUuid = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
    public static final UUID linkLossServiceUuid = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");
    /**
     * UUID.fromString reads hex without regard to case, so the uppercase "2A06" gives the same
     * UUID as "2a06".
     */
    public static final UUID alertLevelUuid = UUID.fromString("00002A06-0000-1000-8000-00805f9b34fb");

    /**
     * Has the same value as customServiceUuid, kept as a separate constant.
     */
    public static final UUID customNotifyCharUuid = UUID.fromString("0000eee1-0000-1000-8000-00805f9b34fb");
    public static final UUID customConfigCharUuid = UUID.fromString("0000eee3-0000-1000-8000-00805f9b34fb");
}
