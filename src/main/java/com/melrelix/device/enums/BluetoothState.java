/*
 * Three possible adapter states: not supported, powered on, powered off.
 */
package com.melrelix.device.enums;

public enum BluetoothState {
    BluetoothStateNotSupported,
    BluetoothStatePowerOn,
    BluetoothStatePowerOff
}
