package com.melrelix.device.enums;

/**
 * Instructions sent to a device, and the button push a device sends.
 */
public enum InstrucIndex {
    InstrucIndex_Search,
    InstrucIndex_CancelSearch,
    InstrucIndex_LoseAlertHigh,
    InstrucIndex_LoseAlertNone,
    InstrucIndex_ButtonPushed
}
