package com.melrelix.device;

import com.melrelix.device.enums.ValueIndex;

/**
 * 连接的设备参数.
 */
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
     * instantiates MinewDeviceValue.
     *
     * @param index 数值
     * @param value 值
     */

    private <T> MinewDeviceValue(final ValueIndex index, final T value) {

        this.index = index;

        // The index decides which fields get set; the rest keep their defaults (0, 0f, null or
        // false). The value must be the boxed type the case casts to, or a ClassCastException
        // follows.
        switch (index) {
            case ValueIndex_Name:
                stringValue = (String) value;
                // A null or empty name becomes "N/A", so getBytes never meets null; dataValue
                // holds the name's bytes in the platform default charset.
                if (stringValue == null || "".equals(stringValue)) stringValue = "N/A";
                dataValue = stringValue.getBytes();

                break;
            case ValueIndex_HeadImage:

                // The caller's array is kept by reference, not copied.
                dataValue = (byte[]) value;

                break;
            case ValueIndex_DeviceId:
                // Unlike the name, a null or empty id is stored as given.
                stringValue = (String) value;
                break;
            case ValueIndex_MacAddress:
                stringValue = (String) value;
                break;
            case ValueIndex_Rssi:
                // Needs an Integer; a null value throws NullPointerException on unboxing.
                intValue = (Integer) value;
                floatValue = ((Integer) value).floatValue();
                break;
            case ValueIndex_Mode:
                intValue = (int) value;
                floatValue = ((int) value);
                break;
            case ValueIndex_Distance:
                floatValue = (float) value;
                // The cast truncates toward zero, e.g. 3.9f gives 3 and -3.9f gives -3. The value
                // must be a Float; a Double fails the cast.
                intValue = (int) floatValue;
                break;
            case ValueIndex_Battery:
                intValue = (int) value;
                floatValue = ((int) value);
                break;
            case ValueIndex_Bind:
                bool = (boolean) value;
                // Readers of stringValue get "true" or "false".
                stringValue =String.valueOf(bool);

                break;
            case ValueIndex_DisappearTime:
                stringValue = (String) value;
                break;
            case ValueIndex_DisappearLong:
                floatValue = (float) value;
                intValue = (int) floatValue;
                break;
            case ValueIndex_DisappearLati:
                floatValue = (float) value;
                intValue = (int) floatValue;
                break;
            case ValueIndex_Connected:
                bool = (boolean) value;
                stringValue =String.valueOf(bool);
                break;
            case ValueIndex_DeviceLoseAlert:
                bool = (boolean) value;
                stringValue =String.valueOf(bool);
                break;
            case ValueIndex_Search:
                bool = (boolean) value;
                stringValue = String.valueOf(bool);
                break;

            case ValueIndex_AppLoseAlert:
                bool = (boolean) value;
                stringValue = String.valueOf(bool);
                break;
            default:
                break;

        }
    }

    /**
     * The only way to build an instance, since the constructor is private.
     */
    public static <T> MinewDeviceValue index(final ValueIndex index, T value) {
        return new MinewDeviceValue(index, value);
    }

    public ValueIndex getIndex() {
        return index;
    }

    public void setIndex(ValueIndex index) {
        this.index = index;
    }

    public int getIntValue() {
        return intValue;
    }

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

    public byte[] getDataValue() {
        return dataValue;
    }

    public void setDataValue(byte[] dataValue) {
        this.dataValue = dataValue;
    }
}
