package com.melrelix.device.constant;

import com.melrelix.device.gatt.GattUuids;

import java.util.UUID;

/**
 * The GATT UUIDs of a tag, under the names the service uses; all but the tx pair are GattUuids'.
 */
public class BleUuid {
    public static final UUID configService = GattUuids.customServiceUuid;
    /** Read and answered with the key to authenticate (EEE1). */
    public static final UUID authCharacteristic = GattUuids.customNotifyCharUuid;
    public static final UUID configWriteCharacteristic = GattUuids.customWriteCharUuid;
    /** Read as a descriptor of configWriteCharacteristic. */
    public static final UUID versionCharacteristic = GattUuids.customConfigCharUuid;
    public static final UUID notificationDescriptor = GattUuids.clientConfigDescriptorUuid;
    public static final UUID batteryService = GattUuids.batteryServiceUuid;
    public static final UUID batteryCharacteristic = GattUuids.batteryLevelUuid;
    public static final UUID searchService = GattUuids.immediateAlertServiceUuid;
    public static final UUID loseAlertService = GattUuids.linkLossServiceUuid;
    public static final UUID alertLevelCharacteristic = GattUuids.alertLevelUuid;
    /** The button: every notification on txCharacteristic is a push. */
    public static final UUID txService = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID txCharacteristic = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
}
