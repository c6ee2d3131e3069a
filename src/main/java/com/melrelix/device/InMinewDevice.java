/*
 * Holds the state of one BLE tag, found by its MAC address, and serves it through the MinewDevice
 * getValue, setValue and sendInstruction calls, keyed by ValueIndex and InstrucIndex. Reads wrap a
 * field in a MinewDeviceValue. Most setValue cases only change a field, but alarm distance and
 * alarm delay also queue a characteristic write on a Handler created in the constructor.
 * sendInstruction writes alert levels at once through BaseBleManager. Every device write targets
 * macAddress, so it must be set before any of these paths run. The class is also Parcelable, with
 * writeToParcel and the Parcel constructor walking the fields in one shared order.
 */
package com.melrelix.device;

import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.melrelix.device.constant.BleUuid;
import com.melrelix.device.baseblelibaray.BaseBleManager;
import com.melrelix.device.enums.InstrucIndex;
import com.melrelix.device.enums.ValueIndex;

public class InMinewDevice implements Parcelable,MinewDevice {

    @Expose private String name;
    @Expose private byte[] headImage;
    @Expose private String deviceId;
    @Expose private String macAddress;
    @Expose private int rssi;
    @Expose private int mode;
    /**
     * Refreshed by setRssi on every signal update, and setValue can also write it directly, so
     * whichever call ran last wins.
     */
    @Expose private float distance;
    @Expose private int battery;
    @Expose private boolean bind;

    @Expose private String disappearTime;
    @Expose private float disappearLongitude;
    @Expose private float disappearLatitude;

    @Expose private boolean connected;
    /**
     * Mirrors the last lose-alert level that sendInstruction wrote; nothing in this class reads
     * the level back from the tag.
     */
    @Expose private boolean deviceLoseAlert;
    /**
     * True after InstrucIndex_Search and false after InstrucIndex_CancelSearch, set from the
     * command sent rather than from any device report.
     */
    @Expose private boolean search;
    @Expose private boolean appLoseAlert;

    @Expose private boolean enabled;
    @Expose private long timestamp;

    /**
     * Level 6 is the level the handler writes as 0.
     */
    @Expose private int alarmDistance = 6;
    /**
     * In seconds. The handler writes it to the device as 8000 ms.
     */
    @Expose private int alarmDelay = 8;

    @Expose private boolean featureSupport;

    /**
     * Reachable only through setFirmware and the parcel; getValue has no index that returns it.
     */
    @Expose private Firmware firmware;

    /**
     * Not written to the parcel, so a device rebuilt from a Parcel starts with no listener until
     * one is set again.
     */
    private MinewDeviceListener listener;

    /**
     * Payloads for the alert level characteristic under searchService: 0x2 goes out for
     * InstrucIndex_Search and 0x0 for InstrucIndex_CancelSearch.
     */
    private static final byte[] searchOnValue = {0x2};
    private static final byte[] searchOffValue = {0x0};
    /**
     * Carries the delayed config writes; message what 0 is the alarm distance and what 1 is the
     * alarm delay, so each setting can cancel only its own pending write.
     */
    private Handler handler;

    public InMinewDevice() {
        // The no-argument Handler binds to the Looper of the constructing thread, so the device
        // must be created on a thread that has one, such as the main thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int value;
                // Any other what value falls through both cases and writes nothing.
                int what = msg.what;
                // Every message must carry an Integer in obj, which setValue does by autoboxing.
                int obj = (Integer) msg.obj;
                switch (what){
                    case 0:
                        // Map the alarm distance level to the value written to the device
                        switch (obj){
                            case 0:
                                value = - 30;
                                break;
                            case 1:
                                value = - 20;
                                break;
                            case 2:
                                value = - 16;
                                break;
                            case 3:
                                value = - 12;
                                break;
                            case 4:
                                value = - 8;
                                break;
                            case 5:
                                value = - 4;
                                break;
                            case 6:
                                value = 0;
                                break;
                            case 7:
                                value = + 4;
                                break;
                            // Levels outside 0 to 7 are sent as given, so a raw value of -10
                            // becomes the byte 0xF6.
                            default:
                                value = obj;
                                break;
                        }
                        byte[] powerData = new byte[2];
                        // The leading 1 is what separates this write from the delay write on the
                        // same characteristic, which starts with 3.
                        powerData[0] = (byte) 1;
                        // The value goes out as one two's-complement byte. For example, level 0
                        // gives -30, which is sent as 0xE2, so the payload is {0x01, 0xE2}.
                        powerData[1] = (byte) (value & 0xff);
                        Log.e("tagdistance", "writetodevice");
                        // macAddress is read when the message is handled, about 10 seconds after
                        // setValue, so a change to it in that window redirects the write.
                        BaseBleManager.getInstance().writeCharacteristic(macAddress, BleUuid.configService, BleUuid.configWriteCharacteristic, powerData);
                        break;
                    case 1:
                        int delaySeconds;
                        byte[] delayData = new byte[3];
                        delayData[0] = (byte) 3;
                        // A delay of 0 is sent as 1 second.
                        delaySeconds = obj != 0 ? obj : 1;
                        // Delay in milliseconds, written as two bytes (low byte first)
                        String delayHex = Integer.toHexString(delaySeconds * 1000);
                        // The pad keeps the pairs of hex digits aligned. For example, 1 s is 1000
                        // ms, which is "3e8" and becomes "03e8".
                        if (delayHex.length() % 2 != 0) {
                            delayHex = "0" + delayHex;
                        }
                        // For example, 8 s is 8000 ms, which is "1f40". That gives highByte = 0x1F and
                        // lowByte = 0x40, so the payload is {0x03, 0x40, 0x1F}.
                        int highByte = Integer.parseInt(delayHex.substring(0, 2), 16);
                        int lowByte = Integer.parseInt(delayHex.substring(2, 4), 16);
                        delayData[2] = (byte) highByte;
                        delayData[1] = (byte) lowByte;
                        Log.e("tagdeley", "writetodevice");
                        BaseBleManager.getInstance().writeCharacteristic(macAddress, BleUuid.configService, BleUuid.configWriteCharacteristic, delayData);
                        break;
                }


            }
        };
    }


    /**
     * Each listed index returns the field as it stands now, so alarm distance and delay show the
     * new value even while their device write is still queued.
     */
    @Override
    public MinewDeviceValue getValue(ValueIndex index) {
        switch (index) {
            case ValueIndex_Name:
                return MinewDeviceValue.index(index, name);
            case ValueIndex_HeadImage:
                return MinewDeviceValue.index(index, headImage);
            case ValueIndex_DeviceId:
                return MinewDeviceValue.index(index, deviceId);
            case ValueIndex_MacAddress:
                return MinewDeviceValue.index(index, macAddress);
            case ValueIndex_Rssi:
                return MinewDeviceValue.index(index, rssi);
            case ValueIndex_Mode:
                return MinewDeviceValue.index(index, mode);
            case ValueIndex_Distance:
                return MinewDeviceValue.index(index, distance);
            case ValueIndex_Battery:
                return MinewDeviceValue.index(index, battery);
            case ValueIndex_Bind:
                return MinewDeviceValue.index(index, bind);
            case ValueIndex_DisappearTime:
                return MinewDeviceValue.index(index, disappearTime);
            case ValueIndex_DisappearLong:
                return MinewDeviceValue.index(index, disappearLongitude);
            case ValueIndex_DisappearLati:
                return MinewDeviceValue.index(index, disappearLatitude);
            case ValueIndex_Connected:
                return MinewDeviceValue.index(index, connected);
            case ValueIndex_DeviceLoseAlert:
                return MinewDeviceValue.index(index, deviceLoseAlert);
            case ValueIndex_Search:
                return MinewDeviceValue.index(index, search);
            case ValueIndex_AppLoseAlert:
                return MinewDeviceValue.index(index, appLoseAlert);
            case ValueIndex_FeatureSupport:
                return MinewDeviceValue.index(index, featureSupport);
            case ValueIndex_AlarmDistance:
                return MinewDeviceValue.index(index, alarmDistance);
            case ValueIndex_AlarmDelay:
                return MinewDeviceValue.index(index, alarmDelay);

        }
        // Any index not listed above returns null.
        return null;
    }

    @Override
    public void setValue(MinewDeviceValue value) {
        // value must not be null, and its index alone decides which field changes.
        ValueIndex index = value.getIndex();
        // The message is only sent by the two alarm cases.
        Message message = Message.obtain();
        // Indexes with no case here, such as Rssi, Battery, DeviceId or Search, are ignored; those
        // fields change only through their own setters or sendInstruction.
        switch (index) {
            case ValueIndex_Name:
                this.name = value.getStringValue();
                break;
            case ValueIndex_HeadImage:
                this.headImage = value.getDataValue();
                break;
            case ValueIndex_Mode:
                this.mode = value.getIntValue();
                break;
            case ValueIndex_Distance:
                this.distance = value.getFloatValue();
                break;
            case ValueIndex_Bind:
                this.bind = value.isBool();
                break;
            case ValueIndex_Connected:
                this.connected = value.isBool();
                break;
            case ValueIndex_AppLoseAlert:
                this.appLoseAlert = value.isBool();
                break;
            case ValueIndex_AlarmDistance:
                this.alarmDistance = value.getIntValue();
                // Removing the pending message before posting means only the last change within 10
                // seconds reaches the device. The field is updated at once, while the write
                // happens later.
                handler.removeMessages(0);
                message.obj = value.getIntValue();
                message.what = 0;
                // A new Message from obtain() is needed for each send, since the handler keeps the
                // one it is given until it is handled.
                handler.sendMessageDelayed(message, 10000);

                break;
            case ValueIndex_AlarmDelay:
                alarmDelay = value.getIntValue();
                // Uses what 1, so clearing a pending delay write leaves a queued distance write in
                // place, and the reverse.
                handler.removeMessages(1);
                message.obj = value.getIntValue();
                message.what = 1;
                handler.sendMessageDelayed(message, 10000);

                break;
        }

    }


    @Override
    public void sendInstruction(InstrucIndex index) {
        switch (index) {
            case InstrucIndex_Search:
                search = true;
                BaseBleManager.getInstance().writeCharacteristic(macAddress, BleUuid.searchService, BleUuid.alertLevelCharacteristic, searchOnValue);
                break;
            case InstrucIndex_CancelSearch:
                search = false;
                BaseBleManager.getInstance().writeCharacteristic(macAddress, BleUuid.searchService, BleUuid.alertLevelCharacteristic, searchOffValue);
                break;
            case InstrucIndex_LoseAlertHigh:
                deviceLoseAlert = true;
                byte[] loseAlertHigh = {0x02};
                // Lose alert and search share one characteristic constant; the service UUID passed
                // alongside it picks which alert is written.
                BaseBleManager.getInstance().writeCharacteristic(macAddress, BleUuid.loseAlertService, BleUuid.alertLevelCharacteristic, loseAlertHigh);
                break;
            case InstrucIndex_LoseAlertNone:
                deviceLoseAlert = false;
                byte[] loseAlertNone = {0x00};
                BaseBleManager.getInstance().writeCharacteristic(macAddress, BleUuid.loseAlertService, BleUuid.alertLevelCharacteristic, loseAlertNone);
                break;
        }

    }

    @Override
    public void setMinewDeviceListener(MinewDeviceListener listener) {
        this.listener = listener;
    }

    public MinewDeviceListener getListener() {
        return listener;
    }

    // Estimates the distance from the RSSI, rounded to two decimals
    private double rssiToDistance(int rssi) {
        // An RSSI of 0 is reported as distance -1.0.
        if (rssi == 0) {
            return -1.0;
        }
        // An RSSI of -55 gives a ratio of 1 and about 1.01 m, because 0.89976 + 0.111 rounds to
        // 1.01. An RSSI of -44 gives a ratio of 0.8, and 0.8^10 rounds to 0.11.
        double ratio = (double) rssi / -55;
        double rawDistance;
        // A ratio below 1 means a signal stronger than -55 and uses the plain power curve; a ratio
        // of 1 or more uses the fitted curve.
        if (ratio < 1.0D) {
            rawDistance = Math.pow(ratio, 10.0D);
        } else {
            rawDistance = 0.89976D * Math.pow(ratio, 7.7095D) + 0.111D;
        }
        // Multiplying by 100, rounding and dividing keeps two decimals; a raw 1.23456 becomes
        // 123.456, then 123, then 1.23.
        double roundedDistance = Math.round(rawDistance * 100.0D) / 100.0D;
        String text = roundedDistance + "";
        int dotIndex = text.indexOf('.');
        if (dotIndex < 0) {
            text = text + '.';
            dotIndex = text.length() - 1;
        }
        // This pads the text to at least two decimal places before parsing it back.
        for (; text.length() <= dotIndex + 2; text = text + '0') {
        }
        // For 1.5 the text becomes "1.50", which parses back to 1.5, so the returned value keeps
        // the two-decimal rounding from above.
        roundedDistance = Double.parseDouble(text);

        return roundedDistance;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * Called with each new signal reading; distance is recomputed in the same call, so the two
     * fields stay in step.
     */
    public void setRssi(int rssi) {
        this.rssi = rssi;
        // Every RSSI update overwrites distance, including a value set through setValue.
        setDistance((float) rssiToDistance(rssi));
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }


    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setBind(boolean bind) {
        this.bind = bind;
    }

    public void setDisappearTime(String disappearTime) {
        this.disappearTime = disappearTime;
    }

    public void setDisappearLongitude(float disappearLongitude) {
        this.disappearLongitude = disappearLongitude;
    }

    public void setDisappearLatitude(float disappearLatitude) {
        this.disappearLatitude = disappearLatitude;
    }

    public boolean getConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }


    public void setFirmware(Firmware firmware) {
        this.firmware = firmware;
    }

    public int getAlarmDistance() {
        return alarmDistance;
    }

    public int getAlarmDelay() {
        return alarmDelay;
    }

    public void setFeatureSupport(boolean featureSupport) {
        this.featureSupport = featureSupport;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel stores no field names, so this order must match the Parcel constructor exactly;
        // each boolean travels as one byte, 1 for true and 0 for false.
        dest.writeString(this.name);
        dest.writeByteArray(this.headImage);
        dest.writeString(this.deviceId);
        dest.writeString(this.macAddress);
        dest.writeInt(this.rssi);
        dest.writeInt(this.mode);
        dest.writeFloat(this.distance);
        dest.writeInt(this.battery);
        dest.writeByte(this.bind ? (byte) 1 : (byte) 0);
        dest.writeString(this.disappearTime);
        dest.writeFloat(this.disappearLongitude);
        dest.writeFloat(this.disappearLatitude);
        dest.writeByte(this.connected ? (byte) 1 : (byte) 0);
        dest.writeByte(this.deviceLoseAlert ? (byte) 1 : (byte) 0);
        dest.writeByte(this.search ? (byte) 1 : (byte) 0);
        dest.writeByte(this.appLoseAlert ? (byte) 1 : (byte) 0);
        dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
        dest.writeLong(this.timestamp);
        dest.writeInt(this.alarmDistance);
        dest.writeInt(this.alarmDelay);
        dest.writeByte(this.featureSupport ? (byte) 1 : (byte) 0);
        // Firmware is stored by ordinal, and -1 means null. Reordering or inserting Firmware
        // constants changes what already-parceled values decode to.
        dest.writeInt(this.firmware == null ? -1 : this.firmware.ordinal());
    }

    protected InMinewDevice(Parcel in) {
        // Calling this() first gives the rebuilt device its own Handler, so it must run on a
        // thread with a Looper, and writes still queued on the source object are not carried over.
        this();
        this.name = in.readString();
        this.headImage = in.createByteArray();
        this.deviceId = in.readString();
        this.macAddress = in.readString();
        this.rssi = in.readInt();
        this.mode = in.readInt();
        this.distance = in.readFloat();
        this.battery = in.readInt();
        this.bind = in.readByte() != 0;
        this.disappearTime = in.readString();
        this.disappearLongitude = in.readFloat();
        this.disappearLatitude = in.readFloat();
        this.connected = in.readByte() != 0;
        this.deviceLoseAlert = in.readByte() != 0;
        this.search = in.readByte() != 0;
        this.appLoseAlert = in.readByte() != 0;
        this.enabled = in.readByte() != 0;
        this.timestamp = in.readLong();
        // The alarm settings come back as plain field values, and no device write is queued for
        // them.
        this.alarmDistance = in.readInt();
        this.alarmDelay = in.readInt();
        this.featureSupport = in.readByte() != 0;
        int tmpFirmware = in.readInt();
        // An ordinal outside Firmware.values() throws ArrayIndexOutOfBoundsException.
        this.firmware = tmpFirmware == -1 ? null : Firmware.values()[tmpFirmware];
    }

    /**
     * Android uses this to rebuild devices from a Parcel, one at a time through createFromParcel
     * or as an empty array through newArray.
     */
    public static final Creator<InMinewDevice> CREATOR = new Creator<InMinewDevice>() {
        @Override
        public InMinewDevice createFromParcel(Parcel source) {
            return new InMinewDevice(source);
        }

        @Override
        public InMinewDevice[] newArray(int size) {
            return new InMinewDevice[size];
        }
    };

    /**
     * Only these two constants exist, so a parceled firmware value must be -1, 0 or 1 to be read
     * back.
     */
    public enum Firmware {
        FIRMWARE_1802,
        FIRMWARE_FFD1
    }
}
