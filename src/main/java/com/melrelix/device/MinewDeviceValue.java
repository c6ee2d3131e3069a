/*
 * Holds one device property tagged by a ValueIndex, filling several typed views of it at
 * construction. The private constructor, reached through index(), casts the generic value
 * according to the index, so the runtime type must match the table on index() or a
 * ClassCastException is thrown. Integer kinds fill the int, float and string views; float kinds
 * fill float, a truncated int and a string; boolean kinds fill bool, 1 or 0, and "true" or
 * "false". The setters change one view at a time and leave the others unchanged.
 */
package com.melrelix.device;

import com.melrelix.device.enums.ValueIndex;

public class MinewDeviceValue {
    /**
     * 枚举值.
     */
    private ValueIndex index;
    /**
     * int型数值.
     */
    private int intValue;
    /**
     * float型 数值.
     */
    private float floatValue;
    /**
     * 字符串型数值.
     */
    private String stringValue;
    /**
     * bool型数值.
     */
    private boolean bool;
    /**
     * byte[]型数值.
     */
    private byte[] dataValue;

    /**
     * Casting the generic value to int or float unboxes it, so a null Integer, Float or Boolean
     * throws a NullPointerException.
     */
    private <T> MinewDeviceValue(ValueIndex index, T value) {
        this.index = index;
        switch (index){
            case ValueIndex_Name:
                // A null or empty name becomes "N/A", kept both as the string and as its bytes in
                // the platform default charset.
                String name = (String) value;
                if (name == null || "".equals(name))
                    name = "N/A";
                stringValue = name;
                dataValue = name.getBytes();
                break;
            // Only dataValue is set; the numeric and string views keep their defaults.
            case ValueIndex_HeadImage:
                dataValue = (byte[]) value;
                break;
            case ValueIndex_DeviceId:
                stringValue = (String) value;
                break;
            case ValueIndex_MacAddress:
                stringValue = (String) value;
                break;
            case ValueIndex_Rssi:
                // The chained assignment fills both numbers: an RSSI of -70 gives intValue -70,
                // floatValue -70.0 and stringValue "-70".
                floatValue = intValue = (int) value;
                stringValue = (int) value + "";
                break;
            case ValueIndex_Mode:
                floatValue = intValue = (int) value;
                stringValue = (int) value + "";
                break;
            case ValueIndex_Distance:
                // The int view drops the fraction toward zero: 2.7f gives intValue 2 and
                // stringValue "2.7", while -2.7f gives -2.
                floatValue = (float) value;
                intValue = (int) floatValue;
                stringValue = (float) value + "";
                break;
            case ValueIndex_Battery:
                floatValue = intValue = (int) value;
                stringValue = (int) value + "";
                break;
            case ValueIndex_Bind:
                // Booleans map to 1 or 0 in both number views, so callers can read a flag as a
                // number.
                boolean bind = (boolean) value;
                bool = bind;
                if (bind) {
                    intValue = 1;
                    floatValue = 1;
                } else {
                    intValue = 0;
                    floatValue = 0;
                }

                stringValue = bind + "";
                break;
            case ValueIndex_DisappearTime:
                // Stored only as a string, with no parsing or format check.
                stringValue = (String) value;
                break;
            case ValueIndex_DisappearLong:
                // Longitude and latitude are also truncated in the int view, so 120.9f gives 120.
                floatValue = (float) value;
                intValue = (int) floatValue;
                stringValue = (float) value + "";
                break;
            case ValueIndex_DisappearLati:
                floatValue = (float) value;
                intValue = (int) floatValue;
                stringValue = (float) value + "";
                break;
            case ValueIndex_Connected:
                boolean connected = (boolean) value;
                bool = connected;
                if (connected) {
                    intValue = 1;
                    floatValue = 1;
                } else {
                    intValue = 0;
                    floatValue = 0;
                }
                stringValue = connected + "";
                break;
            case ValueIndex_DeviceLoseAlert:
                boolean deviceLoseAlert = (boolean) value;
                bool = deviceLoseAlert;
                if (deviceLoseAlert) {
                    intValue = 1;
                    floatValue = 1;
                } else {
                    intValue = 0;
                    floatValue = 0;
                }
                stringValue = deviceLoseAlert + "";
                break;
            case ValueIndex_Search:
                boolean search = (boolean) value;
                bool = search;
                if (search) {
                    intValue = 1;
                    floatValue = 1;
                } else {
                    intValue = 0;
                    floatValue = 0;
                }
                stringValue = search + "";
                break;
            case ValueIndex_AppLoseAlert:
                boolean appLoseAlert = (boolean) value;
                bool = appLoseAlert;
                if (appLoseAlert) {
                    intValue = 1;
                    floatValue = 1;
                } else {
                    intValue = 0;
                    floatValue = 0;
                }
                stringValue = appLoseAlert + "";
                break;
            case ValueIndex_FeatureSupport:
                boolean featureSupport = (boolean) value;
                bool = featureSupport;
                if (featureSupport) {
                    intValue = 1;
                    floatValue = 1;
                } else {
                    intValue = 0;
                    floatValue = 0;
                }
                stringValue = featureSupport + "";
                break;
            case ValueIndex_AlarmDistance:
                floatValue = intValue = (int) value;
                stringValue = (int) value + "";
                break;
            case ValueIndex_AlarmDelay:
                floatValue = intValue = (int) value;
                stringValue = (int) value + "";
                break;

        }
    }


    /*****
     *
     * @param value  (value != null)
     * @param <T> index_HeadImage ----------------byte[]
     *         index_DeviceId ---------String
     *         index_MacAddress -------String
     *         index_Rssi---------------int
     *         index_Mode -------------int
     *         index_Distance -----------float
     *         index_Battery ------------int
     *         index_Bind --------------boolean
     *         index_DisappearTime -----String
     *         index_DisappearLong -----float
     *         index_DisappearLati ------float
     *         index_Connected ----------boolean
     *         index_DeviceLoseAlert ---boolean
     *         index_Search -------------boolean
     *         index_AppLoseAlert -------boolean
     *         index_FeatureSupport -----boolean
     *         index_AlarmDistance -----int
     *         index_AlarmDelay ---------int
     */
    public static  <T> MinewDeviceValue index(ValueIndex index, T value){
        // Builds a new object on each call with no caching.
        return new MinewDeviceValue(index, value);
    }

    public ValueIndex getIndex() {
        return index;
    }

    /**
     * Changing the index does not rebuild the other views, which keep the values from the old
     * index.
     */
    public void setIndex(ValueIndex index) {
        this.index = index;
    }

    public int getIntValue() {
        return intValue;
    }

    /**
     * Sets only the int view; floatValue and stringValue keep their earlier values.
     */
    public void setIntValue(int intValue) {
        this.intValue = intValue;
    }

    public float getFloatValue() {
        return floatValue;
    }

    public void setFloatValue(float floatValue) {
        this.floatValue = floatValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public boolean isBool() {
        return bool;
    }

    public void setBool(boolean bool) {
        this.bool = bool;
    }

    /**
     * Returns the stored array itself, so changes the caller makes to it change this value.
     */
    public byte[] getDataValue() {
        return dataValue;
    }

    /**
     * Stores the given array reference, and the string view is not updated to match.
     */
    public void setDataValue(byte[] dataValue) {
        this.dataValue = dataValue;
    }
}
