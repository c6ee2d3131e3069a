/*
 * Four link states a device reports: connecting, connected, disconnected and connect failed.
 */
package com.melrelix.device.enums;

public enum DeviceLinkStatus {
    DeviceLinkStatus_Connecting,
    DeviceLinkStatus_Connected,
    DeviceLinkStatus_Disconnect,
    DeviceLinkStatus_ConnectFailed
}
