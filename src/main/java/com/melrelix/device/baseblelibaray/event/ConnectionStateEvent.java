/*
 * Carries every connection state change of a link, with its GATT status and new profile state. On
 * a failure or disconnect, BaseBleManager has already cleared the address if this gatt was its
 * current link.
 */
package com.melrelix.device.baseblelibaray.event;

import android.bluetooth.BluetoothGatt;

public class ConnectionStateEvent {
    private final BluetoothGatt gatt;
    private final int status;
    private final int newState;

    public ConnectionStateEvent(BluetoothGatt gatt, int status, int newState) {
        this.gatt = gatt;
        this.status = status;
        this.newState = newState;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public int getStatus() {
        return status;
    }

    public int getNewState() {
        return newState;
    }
}
