/*
 * Fakes a Bluetooth LE tag inside Robolectric's shadows. The constructor registers a remote device
 * and builds five GATT services, then installs a connection interceptor. That interceptor runs
 * when a GATT link is made: it stores the new gatt, adds the services as discoverable, wraps the
 * existing callback in Relay and reports the connection. setRssi, pressButton, reportBattery and
 * dropLink all use the stored gatt, so a connection must come first. advertise builds a raw scan
 * record and hands it to every scan callback registered on the shadow scanner when it is called.
 * Relay records a copy of each written value and, once refuseWrites is set, reports
 * GATT_WRITE_NOT_PERMITTED in place of the real status.
 */
package com.melrelix.device.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.SystemClock;

import com.melrelix.device.constant.BleUuid;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * STAND-IN for a tracker tag, the Bluetooth LE device these machines lack. It plays one tag on
 * Robolectric's Bluetooth shadows: it advertises service data, accepts a GATT link with the
 * services that BleUuid names, answers RSSI reads, and lets its caller press the button, report a
 * battery level, refuse writes and drop the link. Tests and the example use it; the library never does.
 */
public class TagStandIn {
    public final String mac;
    public final BluetoothDevice device;
    public final BluetoothGattCharacteristic auth = characteristic(BleUuid.authCharacteristic,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    public final BluetoothGattCharacteristic configWrite = characteristic(BleUuid.configWriteCharacteristic, BluetoothGattCharacteristic.PROPERTY_WRITE);
    public final BluetoothGattCharacteristic searchAlert = characteristic(BleUuid.alertLevelCharacteristic, BluetoothGattCharacteristic.PROPERTY_WRITE);
    public final BluetoothGattCharacteristic loseAlert = characteristic(BleUuid.alertLevelCharacteristic, BluetoothGattCharacteristic.PROPERTY_WRITE);
    public final BluetoothGattCharacteristic tx = characteristic(BleUuid.txCharacteristic, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    public final BluetoothGattCharacteristic battery = characteristic(BleUuid.batteryCharacteristic,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    /** Every value written to the tag's characteristics, in order. */
    public final List<byte[]> writes = new ArrayList<>();
    public BluetoothGatt gatt;
    private boolean refuseWrites;

    public TagStandIn(String mac, String name, String version) {
        this.mac = mac;
        device = manager().getAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        auth.setValue(new byte[8]);
        battery.setValue(new byte[] {100});
        BluetoothGattDescriptor versionDescriptor = new BluetoothGattDescriptor(BleUuid.versionCharacteristic, BluetoothGattDescriptor.PERMISSION_READ);
        versionDescriptor.setValue(version.getBytes());
        configWrite.addDescriptor(versionDescriptor);
        final List<BluetoothGattService> services = Arrays.asList(
                service(BleUuid.configService, auth, configWrite), service(BleUuid.txService, tx),
                service(BleUuid.batteryService, battery), service(BleUuid.searchService, searchAlert),
                service(BleUuid.loseAlertService, loseAlert));
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
            services.forEach(shadowGatt::addDiscoverableService);
            shadowGatt.setGattCallback(new Relay(shadowGatt.getGattCallback()));
            shadowGatt.notifyConnection(mac);
        });
    }

    /** One advertisement with 16-bit service data for serviceUuid: 0x1802 puts the battery in its third byte, others in the eighth. */
    public void advertise(int serviceUuid, int batteryLevel, int rssi) {
        byte[] data = serviceUuid == 0x1802 ? new byte[3] : new byte[8];
        data[0] = (byte) serviceUuid;
        data[1] = (byte) (serviceUuid >> 8);
        data[data.length - 1] = (byte) batteryLevel;
        byte[] record = new byte[data.length + 5];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (data.length + 1);
        record[4] = 0x16;
        System.arraycopy(data, 0, record, 5, data.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = manager().getAdapter().getBluetoothLeScanner();
        for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    public void setRssi(int rssi) {
        shadowOf(gatt).setRssi(rssi);
    }

    public void pressButton() {
        notify(tx, new byte[] {1});
    }

    public void reportBattery(int level) {
        notify(battery, new byte[] {(byte) level});
    }

    /** From now on the tag answers each write with GATT_WRITE_NOT_PERMITTED. */
    public void refuseWrites() {
        refuseWrites = true;
    }

    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(mac);
    }

    private void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    private static BluetoothManager manager() {
        return (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(BleUuid.notificationDescriptor, BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /** Hands every answer on to the library's callback, recording writes and refusing them when asked. */
    private class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback library;

        Relay(BluetoothGattCallback library) {
            this.library = library;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            library.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            library.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            library.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            writes.add(characteristic.getValue().clone());
            library.onCharacteristicWrite(gatt, characteristic, refuseWrites ? BluetoothGatt.GATT_WRITE_NOT_PERMITTED : status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            library.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            library.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            library.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            library.onReadRemoteRssi(gatt, rssi, status);
        }
    }
}
