/*
 * Carries the answer to a queued descriptor read: the link and the descriptor read. No status is
 * carried, and posting it lets the link's next queued operation start.
 */
package com.melrelix.device.baseblelibaray.event;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

public class DescriptorReadEvent {
    private final BluetoothGatt gatt;
    private final BluetoothGattDescriptor descriptor;

    public DescriptorReadEvent(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        this.gatt = gatt;
        this.descriptor = descriptor;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public BluetoothGattDescriptor getDescriptor() {
        return descriptor;
    }
}
