package com.melrelix.device;

import com.melrelix.device.enums.DeviceLinkStatus;

import java.util.List;

/**
 * Hears the manager: scanned devices as they appear, disappear and range, link changes, and the
 * bound list.
 */
public interface MinewDeviceManagerListener {

    void onAppearDevices(List<MinewDevice> devices);

    void onDisappearDevices(List<MinewDevice> devices);

    void onRangeDevices(List<MinewDevice> devices);

    void onDeviceChangeStatus(MinewDevice device, DeviceLinkStatus status);

    void onUpdateBindDevice(List<MinewDevice> devices);
}
