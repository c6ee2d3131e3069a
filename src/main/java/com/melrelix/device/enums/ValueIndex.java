/*
 * Keys for the device properties that getValue and setValue work with. JobsTest checks that every
 * constant comes back from getValue tagged with itself, and that name, image, mode, distance,
 * bind, connected and app lose alert can be set.
 */
package com.melrelix.device.enums;

/**
 * The properties of a device that MinewDeviceValue carries.
 */
public enum ValueIndex {
    ValueIndex_Name,
    ValueIndex_HeadImage,
    ValueIndex_DeviceId,
    ValueIndex_MacAddress,
    ValueIndex_Rssi,
    ValueIndex_Mode,
    ValueIndex_Distance,
    ValueIndex_Battery,
    ValueIndex_Bind,
    ValueIndex_DisappearTime,
    ValueIndex_DisappearLong,
    ValueIndex_DisappearLati,
    ValueIndex_Connected,
    ValueIndex_DeviceLoseAlert,
    ValueIndex_Search,
    ValueIndex_AppLoseAlert,
    ValueIndex_FeatureSupport,
    ValueIndex_AlarmDistance,
    ValueIndex_AlarmDelay
}
