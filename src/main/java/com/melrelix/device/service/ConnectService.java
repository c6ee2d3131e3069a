/*
 * Runs a bound Android service that drives connections to Bluetooth LE tag devices through
 * BaseBleManager and turns its EventBus GATT events into MinewDeviceManagerListener and per-device
 * MinewDeviceListener callbacks. A connection goes through these steps: connect opens the link, a
 * connected state event starts service discovery, discovery enables three notifications and reads
 * the auth characteristic and version descriptor, and the auth read writes the key and registers
 * the device as connected. Devices are keyed by MAC address in the static mMinewDevicesMap, which
 * the RSSI poller, the event handlers and disConnect all share. CONNECT_STATE blocks new connects
 * and pauses RSSI polling while a connection is in progress.
 */
package com.melrelix.device.service;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.melrelix.device.InMinewDevice;
import com.melrelix.device.MinewDevice;
import com.melrelix.device.MinewDeviceListener;
import com.melrelix.device.MinewDeviceManager;
import com.melrelix.device.MinewDeviceManagerListener;
import com.melrelix.device.MinewDeviceValue;
import com.melrelix.device.constant.BleUuid;
import com.melrelix.device.baseblelibaray.BaseBleManager;
import com.melrelix.device.baseblelibaray.event.CharacteristicChangedEvent;
import com.melrelix.device.baseblelibaray.event.CharacteristicReadEvent;
import com.melrelix.device.baseblelibaray.event.CharacteristicWriteEvent;
import com.melrelix.device.baseblelibaray.event.DescriptorReadEvent;
import com.melrelix.device.baseblelibaray.event.ConnectionStateEvent;
import com.melrelix.device.baseblelibaray.event.ReadRemoteRssiEvent;
import com.melrelix.device.baseblelibaray.event.ServiceDiscoveredEvent;
import com.melrelix.device.enums.DeviceLinkStatus;
import com.melrelix.device.enums.InstrucIndex;
import com.melrelix.device.enums.ValueIndex;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Use this service for Bluetooth LE device connecting
 */

public class ConnectService extends Service {

    /**
     * Shared singletons obtained in initManager; every BLE operation and listener lookup in this
     * class goes through them, so onCreate must run first.
     */
    private BaseBleManager mBaseBleManager;

    private MinewDeviceManager mMinewDeviceManager;

    /**
     * Static map from MAC address to each authenticated device; a device is added only in the auth
     * read handler and removed on disconnect, failure or disConnect. Handlers for writes,
     * notifications, descriptors and RSSI ignore any address not in it.
     */
    public static HashMap<String,MinewDevice> mMinewDevicesMap = new HashMap<>();


    /**
     * Its last 16 hex digits are turned into the 8 key bytes that writeAuthKey sends.
     */
    private final String md5 = "ba7978eb1da3488701c1616d5476016a";



    /**
     * Created when the service is constructed, so it posts to the thread that builds the service;
     * it runs discovery follow-ups and the delayed disconnect notices.
     */
    public Handler mHandler = new Handler();


    /**
     * CONNECT_STATE holds one of the three values below; it starts at 0, which matches none of
     * them, so the first connect call is not blocked.
     */
    public int CONNECT_STATE = 0;
    public int CONNECT_SUC = 1;
    public int CONNECT_FAIL = -1;
    public int CONNECTTING = 2;

    /**
     * One pending disconnect or fail notice per MAC address, kept so a later successful auth can
     * cancel it before it fires.
     */
    private HashMap<String, Runnable> mAlarmDelayRunnables = new HashMap<>();





    @Override
    public void onCreate() {
        super.onCreate();
        // Registration is what routes the @Subscribe handlers below; without it no GATT event
        // reaches this service.
        EventBus.getDefault().register(this);


        initManager();


        // Starts the RSSI poll loop, which keeps rescheduling itself until onDestroy.
        rssiHandler.post(rssiRunnable);
    }

    private MinewDevice mDevice;



    private void initManager(){

        mBaseBleManager = BaseBleManager.getInstance();
        mMinewDeviceManager = MinewDeviceManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Stops the self-rescheduling poll; otherwise the handler would keep posting after the
        // service is gone.
        rssiHandler.removeCallbacks(rssiRunnable);

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder each bind; clients call getService on it to reach this instance directly.
        return new ConnectBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return  super.onUnbind(intent);
    }



    public class ConnectBinder extends Binder{

        public ConnectService getService(){
            return ConnectService.this;
        }
    }




    /**
     * Starts a link only when no connection is in progress; a call made while CONNECT_STATE is
     * CONNECTTING is ignored apart from keeping that state. The state stays CONNECTTING until an
     * auth read, a disconnect or a failure event changes it.
     */
    public void connect(MinewDevice minewDevice){

        Log.i("tag", "connectToDevice");
        InMinewDevice device = (InMinewDevice) minewDevice;


        if (CONNECT_STATE != CONNECTTING){
            // mDevice is replaced only when a connection is started, so the next successful
            // auth is credited to the device being connected.
            this.mDevice = minewDevice;
            Log.e("tag","正在连接"+device.getMacAddress());
            //开始连接
            mBaseBleManager.connect(this,device.getMacAddress());

            mMinewDeviceManager.getMinewDeviceManagerListener().onDeviceChangeStatus(minewDevice, DeviceLinkStatus.DeviceLinkStatus_Connecting);
        }

        // Set even when the call was ignored, so a caller cannot clear the connecting state by
        // calling again.
        CONNECT_STATE = CONNECTTING;

    }


    /**
     * Removes the device from the map before any disconnect event arrives, so the state handler
     * later finds no entry and skips the location record and the delayed notices for it.
     */
    public void disConnect(MinewDevice minewDevice){
        final InMinewDevice inMinewDevice = (InMinewDevice) minewDevice;
        mBaseBleManager.disconnect(inMinewDevice.getMacAddress());

        mMinewDevicesMap.remove(inMinewDevice.getMacAddress());
    }












    /**
     * Every 3 seconds requests RSSI for each mapped device that has a gatt in
     * BaseBleManager.gattMap; results come back through onReadRemoteRssiEvent.
     */
    Handler rssiHandler = new Handler();
    Runnable rssiRunnable = new Runnable() {
        @Override
        public void run() {
            // Polling is skipped while a connection is in progress, but the loop is still
            // rescheduled below.
            if (CONNECT_STATE != CONNECTTING) {
                if (mMinewDevicesMap.size() > 0) {
                    for (String key : mMinewDevicesMap.keySet()) {

                        BluetoothGatt gatt = BaseBleManager.gattMap.get(key);
                        if (gatt != null) {
                            //实时更新设备的rssi
                            gatt.readRemoteRssi();
                        }
                    }
                }
            }

            // Reschedules itself every 3000 ms from onCreate until onDestroy.
            rssiHandler.postDelayed(rssiRunnable, 3000);
        }
    };


    /**
     * Handles link changes: a successful connect starts service discovery; a clean disconnect or
     * any non-success status closes the gatt, records where and when the device was lost, and
     * schedules a notice after the device's alarm delay. Both failure branches set CONNECT_STATE
     * to CONNECT_FAIL, which unblocks connect.
     */
    @Subscribe
    public void onConnectionStateChangedEvent(ConnectionStateEvent connectionStateEvent) {
        BluetoothGatt gatt = connectionStateEvent.getGatt();
        int status = connectionStateEvent.getStatus();
        int newState = connectionStateEvent.getNewState();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.v("tag", "STATE_CONNECTED");
                //连接成功的时候开始搜索服务
                gatt.discoverServices();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                final MinewDevice minewDevice;
                final InMinewDevice inMinewDevice;
                Log.v("tag", "STATE_DISCONNECTED");
                // Closing releases the gatt; the address read below still works because it comes
                // from gatt.getDevice().
                gatt.disconnect();
                gatt.close();

                String macAddress = gatt.getDevice().getAddress();
                minewDevice = mMinewDevicesMap.get(macAddress);
                inMinewDevice = (InMinewDevice) minewDevice;


                // Only a device that had authenticated, and so is in the map, gets a location
                // record and a delayed notice; others just reset CONNECT_STATE.
                if (inMinewDevice != null) {

                    mMinewDevicesMap.remove(macAddress);


                    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    // GPS is preferred over the network provider; with neither enabled, or no last
                    // known fix, the location is null and the else branch below stores 0 for both
                    // coordinates.
                    List<String> providers = locationManager.getProviders(true);
                    String locationProvider = null;
                    if (providers.contains(LocationManager.GPS_PROVIDER)) {
                        //如果是GPS
                        locationProvider = LocationManager.GPS_PROVIDER;
                    } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                        //如果是Network
                        locationProvider = LocationManager.NETWORK_PROVIDER;
                    }
                    Location location = locationProvider != null ? locationManager.getLastKnownLocation(locationProvider) : null;

                    if (location != null) {
                        float longitude =  (float)location.getLongitude();
                        float latitude = (float)location.getLatitude();
                        Date date = new Date();
                        //时间的格式化
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String dateTime = dateFormat.format(date);
                        Log.e("tag", "连接断开" + dateTime + " " + longitude);

                        inMinewDevice.setDisappearLongitude(longitude);
                        inMinewDevice.setDisappearLatitude(latitude);
                        inMinewDevice.setDisappearTime(dateTime);
                    } else {
                        Date date = new Date();
                        //时间的格式化
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String dateTime = dateFormat.format(date);
                        Log.e("tag", "连接断开" + dateTime + " " + 0);
                        inMinewDevice.setDisappearLongitude(0f);
                        inMinewDevice.setDisappearLatitude(0f);
                        inMinewDevice.setDisappearTime(dateTime);
                    }
                    inMinewDevice.setConnected(false);//设置为断开连接
                    Log.e("tag", "minewDeviceListener");
                    final MinewDeviceManagerListener minewDeviceManagerListener = mMinewDeviceManager.getMinewDeviceManagerListener();
                    final MinewDeviceListener minewDeviceListener = inMinewDevice.getListener();

                    // Reports the disconnect to the manager listener first, then to the device
                    // listener. It runs only if no auth within the delay removes it from the
                    // handler.
                    Runnable alarmDelayRunnable = new Runnable() {
                        @Override
                        public void run() {

                            if (minewDeviceManagerListener != null) {
                                minewDeviceManagerListener.onDeviceChangeStatus(minewDevice, DeviceLinkStatus.DeviceLinkStatus_Disconnect);
                                minewDeviceManagerListener.onUpdateBindDevice(MinewDeviceManager.bindDevices);//更新蓝牙设备
                            }
                            if (minewDeviceListener != null) {
                                minewDeviceListener.onUpdateValue(minewDevice, MinewDeviceValue.index(ValueIndex.ValueIndex_Connected, false));//更新断开连接
                            }
                        }

                    };
                    // The delay is in seconds, so for example an alarm delay of 8 posts the notice
                    // 8000 ms later.
                    mHandler.postDelayed(alarmDelayRunnable, inMinewDevice.getAlarmDelay() * 1000);
                    mAlarmDelayRunnables.put(macAddress, alarmDelayRunnable);

                }
                CONNECT_STATE = CONNECT_FAIL;
            }
        } else {
            // Non-success status: the same cleanup and location record as a disconnect, but the
            // delayed notice reports ConnectFailed instead of Disconnect.
            Log.v("tag", "STATE_CONNECTFAILED");
            gatt.disconnect();
            gatt.close();
            String macAddress = gatt.getDevice().getAddress();
            final MinewDevice minewDevice = mMinewDevicesMap.get(macAddress);
            final InMinewDevice inMinewDevice = (InMinewDevice) minewDevice;

            if (inMinewDevice != null) {

                mMinewDevicesMap.remove(macAddress);

                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                List<String> providers = locationManager.getProviders(true);
                String locationProvider = null;
                if (providers.contains(LocationManager.GPS_PROVIDER)) {
                    //如果是GPS
                    locationProvider = LocationManager.GPS_PROVIDER;
                } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                    //如果是Network
                    locationProvider = LocationManager.NETWORK_PROVIDER;
                }
                Location location = locationProvider != null ? locationManager.getLastKnownLocation(locationProvider) : null;

                if (location != null) {
                    float longitude = (float)location.getLongitude();
                    float latitude = (float)location.getLatitude();
                    Date date = new Date();
                    //时间的格式化
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String dateTime = dateFormat.format(date);
                    Log.e("tag", "连接断开" + dateTime + " " + longitude);

                    inMinewDevice.setDisappearLongitude(longitude);
                    inMinewDevice.setDisappearLatitude(latitude);
                    inMinewDevice.setDisappearTime(dateTime);
                } else {
                    Date date = new Date();
                    //时间的格式化
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String dateTime = dateFormat.format(date);
                    Log.e("tag", "连接断开" + dateTime + " " + 0);
                    inMinewDevice.setDisappearLongitude(0f);
                    inMinewDevice.setDisappearLatitude(0f);
                    inMinewDevice.setDisappearTime(dateTime);
                }
                inMinewDevice.setConnected(false);//设置为断开连接
                Log.e("tag", "minewDeviceListener");
                final MinewDeviceManagerListener minewDeviceManagerListener = mMinewDeviceManager.getMinewDeviceManagerListener();
                final MinewDeviceListener minewDeviceListener = inMinewDevice.getListener();
                // Unlike the disconnect notice, this one tells the device listener first and the
                // manager listener second.
                Runnable alarmDelayRunnable = new Runnable() {
                    @Override
                    public void run() {

                        if (minewDeviceListener != null) {
                            minewDeviceListener.onUpdateValue(minewDevice, MinewDeviceValue.index(ValueIndex.ValueIndex_Connected, false));//更新断开连接
                        }
                        if (minewDeviceManagerListener != null) {
                            minewDeviceManagerListener.onDeviceChangeStatus(minewDevice, DeviceLinkStatus.DeviceLinkStatus_ConnectFailed);
                            minewDeviceManagerListener.onUpdateBindDevice(MinewDeviceManager.bindDevices);//更新蓝牙设备
                        }
                    }

                };
                mHandler.postDelayed(alarmDelayRunnable, inMinewDevice.getAlarmDelay() * 1000);
                mAlarmDelayRunnables.put(macAddress, alarmDelayRunnable);

            }
            CONNECT_STATE = CONNECT_FAIL;
        }
    }



    /**
     * After successful discovery, turns on notifications for the auth, tx and battery
     * characteristics, then requests the auth characteristic and version descriptor reads, whose
     * results drive the next handlers.
     */
    @Subscribe
    public void onServiceDiscoveredEvent(ServiceDiscoveredEvent serviceDiscoveredEvent) {

        Log.v("tag","ServiceDiscovered");
        final BluetoothGatt gatt = serviceDiscoveredEvent.getGatt();
        int status = serviceDiscoveredEvent.getStatus();
        if(status == BluetoothGatt.GATT_SUCCESS){
            // The writes and reads run on mHandler's thread instead of the thread that posted the
            // event.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BaseBleManager.getInstance().writeDescriptor(gatt.getDevice().getAddress(),BleUuid.configService,BleUuid.authCharacteristic, BleUuid.notificationDescriptor,
                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    BaseBleManager.getInstance().writeDescriptor(gatt.getDevice().getAddress(),BleUuid.txService,BleUuid.txCharacteristic, BleUuid.notificationDescriptor,
                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    BaseBleManager.getInstance().writeDescriptor(gatt.getDevice().getAddress(),
                            BleUuid.batteryService,BleUuid.batteryCharacteristic, BleUuid.notificationDescriptor,
                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                    // The auth read result triggers writeAuthKey and marks the device connected in
                    // onCharacteristicReadEvent.
                    read_characteristicsEEE1(gatt);
                    readVersion(gatt);
                }
            });
        }else{
            Log.v("tag","ServiceDiscovered fail");
        }
    }


    /**
     * Reacts to reads; a battery read is only logged, while a successful auth read completes the
     * connection.
     */
    @Subscribe
    public void onCharacteristicReadEvent(CharacteristicReadEvent characteristicReadEvent) {

        Log.v("tag","CharacteristicRead");
        final BluetoothGatt gatt = characteristicReadEvent.getGatt();
        BluetoothGattCharacteristic characteristic = characteristicReadEvent.getCharacteristic();
        int status = characteristicReadEvent.getStatus();

        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (characteristic.getUuid().equals(BleUuid.batteryCharacteristic)) {
                byte value = characteristic.getValue()[0];
                Log.v("tag", "ProximityManager onCharacteristicRead  batteryValue=" + value);

            }
            // Reading the auth characteristic is the signal to send the key; the device is
            // reported as Connected right after the write is requested, without waiting for a
            // write result.
            if (characteristic.getUuid().equals(BleUuid.authCharacteristic)) {
                writeAuthKey(gatt);
                // Clears the connecting state, so connect calls and RSSI polling resume.
                CONNECT_STATE = CONNECT_SUC;//连接成功
                InMinewDevice device = (InMinewDevice) mDevice;
                // The entry is keyed by mDevice, the device whose connection was started last, not
                // by the gatt address of this event.
                mMinewDevicesMap.put(device.getMacAddress(), mDevice);
                device.setConnected(true);
                // Cancels a pending disconnect or fail notification, so a drop followed by
                // re-authentication within the alarm delay is never reported. Each device's
                // runnable is held under its MAC address, so other devices' notices stay.
                if (mAlarmDelayRunnables.containsKey(device.getMacAddress())) {
                    mHandler.removeCallbacks(mAlarmDelayRunnables.remove(device.getMacAddress()));
                }

                MinewDeviceManagerListener minewDeviceManagerListener = mMinewDeviceManager.getMinewDeviceManagerListener();

                if (minewDeviceManagerListener != null) {
                    minewDeviceManagerListener.onDeviceChangeStatus(mDevice, DeviceLinkStatus.DeviceLinkStatus_Connected);
                    minewDeviceManagerListener.onUpdateBindDevice(MinewDeviceManager.bindDevices);
                }
                MinewDeviceListener minewDeviceListener = device.getListener();
                if (minewDeviceListener != null) {
                    minewDeviceListener.onUpdateValue(mDevice, MinewDeviceValue.index(ValueIndex.ValueIndex_Connected, true));//更新连接mDevice
                }


            }
        }
    }


    /**
     * Turns write results on the alert level characteristic into onSendData callbacks, choosing
     * search or lose-alert by the owning service and the command by the first byte of the written
     * value.
     */
    @Subscribe
    public void onCharacteristicWriteEvent(CharacteristicWriteEvent characteristicWriteEvent) {
        Log.v("tag","CharacteristicWrite");
        BluetoothGatt gatt = characteristicWriteEvent.getGatt();
        BluetoothGattCharacteristic characteristic = characteristicWriteEvent.getCharacteristic();
        int status = characteristicWriteEvent.getStatus();

        String macAddress = gatt.getDevice().getAddress();
        MinewDevice minewDevice = mMinewDevicesMap.get(macAddress);
        InMinewDevice dev = (InMinewDevice) minewDevice;
        if (dev == null) {
            return;
        }

        MinewDeviceListener minewDeviceListener = dev.getListener();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (characteristic.getService().getUuid().equals(BleUuid.searchService) && characteristic.getUuid().equals(BleUuid.alertLevelCharacteristic)){

                // On success a value of 0 reports the cancel command and any other value the
                // activate command, both with true.
                if(characteristic.getValue()[0] == 0){
                    if (minewDeviceListener != null) {
                        minewDeviceListener.onSendData(minewDevice, InstrucIndex.InstrucIndex_CancelSearch, true);

                    }
                }else{
                    if (minewDeviceListener != null) {
                        minewDeviceListener.onSendData(minewDevice, InstrucIndex.InstrucIndex_Search, true);
                    }
                }
            }

            if (characteristic.getService().getUuid().equals(BleUuid.loseAlertService) && characteristic.getUuid().equals(BleUuid.alertLevelCharacteristic)) {

                if (characteristic.getValue()[0] == 0) {
                    if (minewDeviceListener != null) {
                        minewDeviceListener.onSendData(minewDevice, InstrucIndex.InstrucIndex_LoseAlertNone, true);

                    }
                } else {

                    if (minewDeviceListener != null) {
                        minewDeviceListener.onSendData(minewDevice, InstrucIndex.InstrucIndex_LoseAlertHigh, true);
                    }

                }
            }

        }else{
            // On failure the instruction reported for a given value is the opposite of the success
            // case, with false; for example a failed write of 0 to the search service reports
            // InstrucIndex_Search, false.
            if (characteristic.getService().getUuid().equals(BleUuid.searchService) && characteristic.getUuid().equals(BleUuid.alertLevelCharacteristic)){

                if(characteristic.getValue()[0] == 0){
                    if (minewDeviceListener != null) {
                        minewDeviceListener.onSendData(minewDevice, InstrucIndex.InstrucIndex_Search, false);

                    }
                }else{
                    if (minewDeviceListener != null) {
                        minewDeviceListener.onSendData(minewDevice, InstrucIndex.InstrucIndex_CancelSearch, false);
                    }
                }
            }

            if (characteristic.getService().getUuid().equals(BleUuid.loseAlertService) && characteristic.getUuid().equals(BleUuid.alertLevelCharacteristic)) {

                if (characteristic.getValue()[0] == 0) {
                    if (minewDeviceListener != null) {
                        minewDeviceListener.onSendData(minewDevice, InstrucIndex.InstrucIndex_LoseAlertHigh, false);

                    }
                } else {

                    if (minewDeviceListener != null) {
                        minewDeviceListener.onSendData(minewDevice, InstrucIndex.InstrucIndex_LoseAlertNone, false);
                    }

                }
            }
        }


    }

    /**
     * Handles notifications enabled after discovery: a tx change is reported as a button press,
     * and a battery change stores the first byte and reports it.
     */
    @Subscribe
    public void onCharacteristicChangedEvent(CharacteristicChangedEvent characteristicChangedEvent) {
        Log.v("tag","CharacteristicChanged");
        BluetoothGatt gatt = characteristicChangedEvent.getGatt();
        BluetoothGattCharacteristic characteristic = characteristicChangedEvent.getCharacteristic();
        String macAddress = gatt.getDevice().getAddress();
        MinewDevice minewDevice = mMinewDevicesMap.get(macAddress);
        InMinewDevice dev = (InMinewDevice) minewDevice;
        if (dev == null) {
            return;
        }

        if (BleUuid.txCharacteristic.equals(characteristic.getUuid())) {//按钮事件

            MinewDeviceListener minewDeviceListener = dev.getListener();
            if (minewDeviceListener != null) {
                Log.e("tag", "TX_CHAR_UUID");
                minewDeviceListener.onReceiveInstructionfromDevice(InstrucIndex.InstrucIndex_ButtonPushed, minewDevice);
            }
        }

        if(characteristic.getUuid().equals(BleUuid.batteryCharacteristic)){

            // The first byte is read as a signed Java byte and widened to int for the listener.
            byte value = characteristic.getValue()[0];
            Log.v("tag","ProximityManager onCharacteristicChanged  batteryValue="+value);
            dev.setBattery(value);
            MinewDeviceListener minewDeviceListener = dev.getListener();
            if (minewDeviceListener != null) {

                minewDeviceListener.onUpdateValue(minewDevice, MinewDeviceValue.index(ValueIndex.ValueIndex_Battery, (int) value));

            }
        }





    }


    /**
     * After the version descriptor is read, devices with a version number of at least 380 are
     * flagged as feature-capable and sent two config writes: one for transmit power and one for
     * alarm delay. The map check means this only acts if the descriptor result arrives after the
     * auth read has added the device.
     */
    @Subscribe
    public void onDescriptorReadEvent(DescriptorReadEvent descriptorReadEvent) {
        Log.v("tag","onDescriptorReadEvent");
        BluetoothGattDescriptor descriptor = descriptorReadEvent.getDescriptor();
        BluetoothGatt gatt = descriptorReadEvent.getGatt();
        String macAddress = gatt.getDevice().getAddress();
        MinewDevice minewDevice = mMinewDevicesMap.get(macAddress);
        InMinewDevice device = (InMinewDevice) minewDevice;
        if (device == null) {
            return;
        }
        if (descriptor.getUuid().equals(BleUuid.versionCharacteristic)){
            byte[] value = descriptor.getValue();
            if (value != null) {
                String strVersion = new String(value);
                if (strVersion.contains("OTA")){

                }
                // Drops every non-digit and parses what remains; for example "V3.8.0" becomes 380
                // and passes the check below.
                String regEx="[^0-9]";
                Pattern p = Pattern.compile(regEx);
                Matcher m = p.matcher(strVersion);
                int versionNumber =  Integer.parseInt(m.replaceAll("").trim());
                if (versionNumber >= 380) {
                    device.setFeatureSupport(true);
                    int alarmDistance =device.getAlarmDistance();
                    int alarmDelay = device.getAlarmDelay();
                    // A stored value of -1 falls back to a distance level of 6 and a delay of 8
                    // seconds.
                    if(alarmDistance==-1){
                        alarmDistance = 6;
                    }
                    if(alarmDelay==-1){
                        alarmDelay = 8;
                    }
                    //功率
                    int configTxPower = alarmDistance;
                    // Levels 0 to 7 map to the values listed in the comment inside the switch,
                    // with 7 giving 4; any other level is sent unchanged, because configTxPower
                    // starts as alarmDistance.
                    switch (alarmDistance) {
                        //[-30(最弱)，-20(较弱)，-16(弱)，-12(中)，-8(强)，-4(较强)，0(最强)]
                        case 0:
                            configTxPower = -30;
                            break;
                        case 1:
                            configTxPower = -20;
                            break;
                        case 2:
                            configTxPower = -16;
                            break;
                        case 3:
                            configTxPower = -12;
                            break;
                        case 4:
                            configTxPower = -8;
                            break;
                        case 5:
                            configTxPower = -4;
                            break;
                        case 6:
                            configTxPower = 0;
                            break;
                        case 7:
                            configTxPower = 4;
                            break;
                    }
                    // Power command: byte 0 is 0x01 and byte 1 is the power as a two's complement
                    // byte, so -30 & 0xFF = 226 = 0xE2.
                    byte[] powerData = new byte[2];
                    powerData[0] = 0x01;
                    powerData[1] = (byte) (configTxPower & 0xFF);
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), BleUuid.configService, BleUuid.configWriteCharacteristic, powerData);
                    byte[] delayData = new byte[3];
                    delayData[0] = 0x03;
                    // A zero delay is raised to 1 second before being encoded in milliseconds.
                    if (alarmDelay==0){
                        alarmDelay = 1;
                    }
                    String delay  = Integer.toHexString(alarmDelay*1000);
                    //不够位数在前面加
                    if(delay.length()%2!=0){
                        delay = "0"+delay;
                    }
                    // Exactly four hex digits are read, so alarmDelay*1000 must fit in 16 bits,
                    // which holds for delays of 1 to 65 seconds. For example 8 s gives 8000 =
                    // "1f40", so delayData[1] = 0x40 and delayData[2] = 0x1F (low byte first). 1 s gives
                    // 1000 = "3e8", padded to "03e8", so delayData[1] = 0xE8 and delayData[2] = 0x03.
                    int  highByte = Integer.parseInt(delay.substring(0, 2),16);
                    int  lowByte = Integer.parseInt(delay.substring(2, 4),16);
                    delayData[2] = (byte) highByte;
                    delayData[1] = (byte) lowByte;
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), BleUuid.configService, BleUuid.configWriteCharacteristic, delayData);
                }
            }
        }

    }


    /**
     * Stores each polled RSSI on the mapped device and reports it to its listener. The value is
     * also copied onto every bound device with the same MAC, and the manager listener gets the
     * full bound list on every poll.
     */
    @Subscribe
    public void onReadRemoteRssiEvent(ReadRemoteRssiEvent readRemoteRssiEvent) {
        Log.v("tag","ReadRemoteRssi");

        int status = readRemoteRssiEvent.getStatus();
        if(status == BluetoothGatt.GATT_SUCCESS){
            BluetoothGatt gatt = readRemoteRssiEvent.getGatt();
            final int rssi = readRemoteRssiEvent.getRssi();
            String macAddress = gatt.getDevice().getAddress();

            MinewDevice minewDevice = mMinewDevicesMap.get(macAddress);



            if (minewDevice != null) {
                InMinewDevice device = (InMinewDevice) minewDevice;
                device.setRssi(rssi);
                device.setMacAddress(gatt.getDevice().getAddress());
                MinewDeviceListener minewDeviceListener = device.getListener();
                if (minewDeviceListener != null) {
                    minewDeviceListener.onUpdateValue(minewDevice, MinewDeviceValue.index(ValueIndex.ValueIndex_Rssi, rssi));
                }
                MinewDeviceManagerListener minewDeviceManagerListener = mMinewDeviceManager.getMinewDeviceManagerListener();
                if (minewDeviceManagerListener != null) {
                    // Bound devices are separate objects from the map entries, so each one with a
                    // matching address is updated here.
                    for (int i = 0; i < MinewDeviceManager.bindDevices.size(); i++) {
                        InMinewDevice inMinewDevice = (InMinewDevice) MinewDeviceManager.bindDevices.get(i);
                        if (device.getMacAddress().equals(inMinewDevice.getMacAddress())) {
                            //更新信号值
                            inMinewDevice.setMacAddress(gatt.getDevice().getAddress());
                            inMinewDevice.setRssi(rssi);
                        }
                    }
                    minewDeviceManagerListener.onUpdateBindDevice(MinewDeviceManager.bindDevices);
                }


            }


        }

    }





    /**
     * Reads the versionCharacteristic descriptor under the config write characteristic; the result
     * is handled by onDescriptorReadEvent.
     */
    private void readVersion(BluetoothGatt gatt) {
        BaseBleManager.getInstance().readDescriptor(gatt.getDevice().getAddress(),  BleUuid.configService, BleUuid.configWriteCharacteristic,BleUuid.versionCharacteristic);
    }


    /**
     * Builds the key from the last 16 hex digits of md5, two digits per byte, giving 8 bytes, and
     * writes it to the auth characteristic. If the config service or auth characteristic is
     * missing on the gatt, nothing is written.
     */
    private void writeAuthKey(BluetoothGatt gatt) {

        BluetoothGattService  authService = gatt.getService(BleUuid.configService);
        BluetoothGattCharacteristic  authCharacteristic=null;
        if(authService != null){
            authCharacteristic = authService.getCharacteristic(BleUuid.authCharacteristic);
        }
        if (authCharacteristic !=null){
            final String keyHex = md5.substring(16, md5.length());
            final byte[] data = new byte[keyHex.length() / 2];
            // Each pair is parsed as an unsigned value and cast to a byte, so for example "ff"
            // becomes 255 and is stored as -1.
            for(int i=0;i<keyHex.length() / 2;i++){
                data[i] = (byte) Long.parseLong(keyHex.substring(i*2, i*2+2),16);
            }
            authCharacteristic.setValue(data);
            BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),  BleUuid.configService, BleUuid.authCharacteristic, data);
        }

    }

    /**
     * Reads the auth characteristic; a successful result makes onCharacteristicReadEvent send the
     * key and finish the connection.
     */
    public void read_characteristicsEEE1(BluetoothGatt gatt) {
        BaseBleManager.getInstance().readCharacteristic(gatt.getDevice().getAddress(),  BleUuid.configService, BleUuid.authCharacteristic);

    }



    }
