package com.melrelix.device;

import com.melrelix.device.enums.InstrucIndex;

/**
 * Hears one device: its changed values, the outcome of each instruction, and its button.
 */
public interface MinewDeviceListener {

    void onUpdateValue(MinewDevice device, MinewDeviceValue value);

    void onSendData(MinewDevice device, InstrucIndex index, boolean success);

    void onReceiveInstructionfromDevice(InstrucIndex index, MinewDevice device);
}
