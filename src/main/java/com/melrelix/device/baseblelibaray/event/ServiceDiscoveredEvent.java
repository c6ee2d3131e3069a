/*
 * Carries the end of service discovery on a link, with its GATT status. Posting it does not start
 * a queued operation.
 */
package com.melrelix.device.baseblelibaray.event;

import android.bluetooth.BluetoothGatt;

public class ServiceDiscoveredEvent {
    private final BluetoothGatt gatt;
    private final int status;

    public ServiceDiscoveredEvent(BluetoothGatt gatt, int status) {
        this.gatt = gatt;
        this.status = status;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public int getStatus() {
        return status;
    }
}
