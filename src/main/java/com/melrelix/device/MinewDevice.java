/*
 * Declares what the app can do with one tag: read and write values keyed by ValueIndex, send
 * instructions, and register a listener.
 */
package com.melrelix.device;

import com.melrelix.device.enums.InstrucIndex;
import com.melrelix.device.enums.ValueIndex;

/**
 * One tag, as the app sees it.
 */
public interface MinewDevice {

    MinewDeviceValue getValue(ValueIndex index);

    void setValue(MinewDeviceValue value);

    void sendInstruction(InstrucIndex index);

    void setMinewDeviceListener(MinewDeviceListener listener);
}
