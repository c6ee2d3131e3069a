/*
 * Runs a single shared manager that scans for Bluetooth LE advertisements and keeps only those
 * whose parsed service data begins with "0218" or "D1FF". startScan picks the legacy or the
 * Lollipop scanner, and both callbacks feed addDevice, which refreshes an entry by MAC address or
 * creates a new one, and asks for a connection when a bound device that is not connected is heard.
 * Three self-rescheduling runnables start in startScan and are removed in stopScan: one reports
 * newly seen devices every 3 seconds, one drops devices silent for over 10 seconds, and one
 * reports the in-range list every second. Connection calls go through a ConnectService bound by
 * startService, so connect and disconnect need onServiceConnected to have set mService first.
 */
package com.melrelix.device;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.melrelix.device.parser.BleDataParser;
import com.melrelix.device.enums.BluetoothState;
import com.melrelix.device.service.ConnectService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MinewDeviceManager {
    /**
     * Lazily created shared instance returned by getInstance.
     */
    private static MinewDeviceManager single = null;
    /**
     * Set only when the instance is first created, so contexts passed to later getInstance calls
     * are ignored.
     */
    private static Context mContext;
    /**
     * Devices heard recently; addDevice refreshes or appends them, and disappearRunnable removes
     * those silent for over 10 seconds.
     */
    private ArrayList<MinewDevice> mInRangeMinewDevices = new ArrayList<>();
    /**
     * Devices first seen since the last appear tick, handed to the listener and then emptied every
     * 3 seconds.
     */
    private ArrayList<MinewDevice> mNewMinewDeviceList = new ArrayList<>();
    private MinewDeviceManagerListener listener;
    /**
     * Every new unbound device that addDevice creates; disappearRunnable disables entries rather
     * than removing them.
     */
    public static List<MinewDevice> scannedDevices;
    /**
     * Devices marked bound; addDevice keeps them out of the other lists and requests a connection
     * when one is heard while not connected.
     */
    public static List<MinewDevice> bindDevices;
    private ConnectService mService;
    private boolean isScanning;

    /**
     * Double-checked creation: the lists and context are set inside the lock, so the first
     * caller's context is kept.
     */
    public static MinewDeviceManager getInstance(Context context) {
        if (single == null) {
            synchronized (MinewDeviceManager.class) {
                if (single == null) {
                    single = new MinewDeviceManager();
                    mContext = context;
                    scannedDevices = new ArrayList<>();
                    bindDevices = new ArrayList<>();
                }
            }
        }
        return single;
    }


    public void setMinewDeviceManagerListener(MinewDeviceManagerListener listener) {
        this.listener = listener;

    }

    public MinewDeviceManagerListener getMinewDeviceManagerListener() {
        return listener;
    }

    /**
     * A scan already running is stopped first, so no second callback or second set of runnables is
     * registered.
     */
    public void startScan() {
        if (isScanning) {
            stopScan();
        }

        isScanning = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter != null) {
                bluetoothAdapter.startLeScan(mLeScanCallback);
            }

        } else {
            BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothLeScanner scanner = bluetoothManager.getAdapter().getBluetoothLeScanner();
            List<ScanFilter> filters = new ArrayList<ScanFilter>();
            // A result passing either of these two filters is reported, and onScanResult still
            // applies its own prefix check on the parsed service data.
            ScanFilter filter1802 = new ScanFilter.Builder()
                    .setServiceData(ParcelUuid.fromString("00001802-0000-1000-8000-00805f9b34fb"), null).build();
            ScanFilter filterffd1 = new ScanFilter.Builder()
                    .setServiceData(ParcelUuid.fromString("0000ffd1-0000-1000-8000-00805f9b34fb"), null).build();
            filters.add(filter1802);
            filters.add(filterffd1);

            // A report delay of 0 delivers each result through onScanResult instead of batching
            // them.
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(0)
                    .build();
            // A new callback is made on each start and kept in the field, so stopScan stops the
            // most recent one.
            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {


                    // Any exception, such as a missing "serviceData" key or a result with no scan
                    // record, drops the advertisement without a report.
                    try {
                        JSONObject jsonObject = BleDataParser.parseScanRecord(result.getScanRecord().getBytes());
                        if (jsonObject.getString("serviceData").startsWith("0218") || jsonObject.getString("serviceData").startsWith("D1FF")) {
                            addDevice(result.getDevice(), result.getRssi(),
                                    result.getScanRecord().getBytes());
                        }
                    } catch (Exception e) {
                    }

                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    // Batched results and scan failures go only to the base class, so neither one
                    // adds devices or notifies the listener.
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }
            };
            // With no scanner, for example while Bluetooth is off, no scan starts, but isScanning
            // stays true and the runnables below are still posted.
            if (scanner != null) {
                scanner.startScan(filters, settings, mScanCallback);
            }

        }

        // The three loops start at once, and each one keeps itself alive by posting itself again
        // at the end of run.
        appearHandler.post(appearRunnable);
        disappearHandler.post(disappearRunnable);
        rangeHandler.post(rangeRunnable);
    }

    /**
     * Removing the pending callbacks ends the three loops, because each run is what schedules the
     * next one.
     */
    public void stopScan() {
        isScanning = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter != null && mLeScanCallback != null) {
                bluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        } else {
            BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothLeScanner scanner = bluetoothManager.getAdapter().getBluetoothLeScanner();
            if (scanner != null && mScanCallback != null) {
                scanner.stopScan(mScanCallback);
            }
        }
        appearHandler.removeCallbacks(appearRunnable);
        disappearHandler.removeCallbacks(disappearRunnable);
        rangeHandler.removeCallbacks(rangeRunnable);
    }

    /**
     * Handler() binds to the looper of the thread that builds the manager, and all three runnables
     * run there.
     */
    Handler appearHandler = new Handler();
    Runnable appearRunnable = new Runnable() {
        @Override
        public void run() {
            // The listener gets the same list object that is cleared right after, so it must copy
            // any entries it wants to keep.
            if (listener != null && mNewMinewDeviceList.size() > 0) {
                listener.onAppearDevices(mNewMinewDeviceList);
            }
            mNewMinewDeviceList.clear();
            appearHandler.postDelayed(appearRunnable, 3000);
        }
    };
    Handler disappearHandler = new Handler();
    Runnable disappearRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                ArrayList<MinewDevice> disappearDevices = new ArrayList<MinewDevice>();
                // For example, a device last seen at 1000 is removed when now is 11001, since
                // 10001 > 10000; at exactly 10000 it stays.
                long timestampNow = System.currentTimeMillis();
                InMinewDevice minewDevice = null;
                Iterator<MinewDevice> iterator = mInRangeMinewDevices.iterator();

                while (iterator.hasNext()) {
                    minewDevice = (InMinewDevice) iterator.next();
                    if ((timestampNow - minewDevice.getTimestamp()) > 10000) {

                        disappearDevices.add(minewDevice);
                        // Removing through the iterator lets entries be dropped during the loop
                        // without a ConcurrentModificationException.
                        iterator.remove();

                        // The matching scannedDevices entry is only marked disabled, so it stays
                        // listed but shows as gone.
                        for (int i = 0; i < scannedDevices.size(); i++) {
                            InMinewDevice disappearDevice = (InMinewDevice) scannedDevices.get(i);
                            if (disappearDevice.getMacAddress().equals(minewDevice.getMacAddress())) {
                                disappearDevice.setEnabled(false);
                            }
                        }
                    }
                }

                if (disappearDevices.size() > 0) {
                    listener.onDisappearDevices(disappearDevices);
                }
            }

            // Rescheduled every second even when no listener is set.
            disappearHandler.postDelayed(disappearRunnable, 1000);
        }
    };
    Handler rangeHandler = new Handler();
    Runnable rangeRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                // Passes the live list, which addDevice and disappearRunnable keep changing after
                // this call.
                listener.onRangeDevices(mInRangeMinewDevices);
            }
            rangeHandler.postDelayed(rangeRunnable, 1000);
        }
    };

    public BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        public void onLeScan(final BluetoothDevice device, final int rssi,
                             final byte[] scanRecord) {

            try {
                JSONObject jsonObject = BleDataParser.parseScanRecord(scanRecord);
                if (jsonObject.getString("serviceData").startsWith("0218") || jsonObject.getString("serviceData").startsWith("D1FF")) {
                    // The binder thread has no looper, so the device is added on the main thread
                    // that runs the loops.
                    appearHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                addDevice(device, rssi, scanRecord);
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            } catch (Exception e) {
            }
        }
    };
    /**
     * Assigned by startScan on Lollipop and later, and null until the first such scan.
     */
    public ScanCallback mScanCallback;

    /**
     * Starting the service as well as binding it keeps it running after unbinding; mService
     * arrives later through onServiceConnected.
     */
    public void startService() {

        Intent intent = new Intent(mContext, ConnectService.class);
        mContext.startService(intent);
        mContext.bindService(intent, mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds only once a connection has set mService, then clears the field so connect and
     * disconnect no longer reach the service.
     */
    public void stopService() {
        if (mService != null) {
            mContext.unbindService(mServiceConnection);
            mService = null;

        }
    }

    /**
     * Delegates to the bound service, so onServiceConnected must have run first.
     */
    public void connect(MinewDevice device) {

        mService.connect(device);
    }

    public void disconnect(MinewDevice device) {
        mService.disConnect(device);
    }

    /**
     * Marks the device and appends it with no duplicate check; addDevice then keeps it out of the
     * new and in-range lists.
     */
    public void bindDevice(MinewDevice device) {
        ((InMinewDevice) device).setBind(true);
        bindDevices.add(device);
    }

    /**
     * Clears the flag, asks the service to disconnect, and removes the device by equals from the
     * bound list.
     */
    public void unbindDevice(MinewDevice device) {
        ((InMinewDevice) device).setBind(false);
        disconnect(device);
        bindDevices.remove(device);
    }

    /**
     * Unbinds and disconnects every bound device, then empties the list once the loop ends, so the
     * loop never changes the list it walks.
     */
    public void reset() {
        for (MinewDevice boundDevice : bindDevices) {
            InMinewDevice device = (InMinewDevice) boundDevice;
            device.setBind(false);
            disconnect(device);
        }

        bindDevices.clear();
    }

    /**
     * Called from both scan callbacks; it refreshes the in-range entry with the same MAC, or else
     * builds a new InMinewDevice.
     */
    private void addDevice(BluetoothDevice device, int rssi,
                           byte[] scanRecord) {
        Log.e("tag", device.getAddress());
        // reconnect bound devices that are seen again while not connected
        if (bindDevices != null && bindDevices.size() > 0) {

            // Runs for every matching advertisement, so a connect is requested on each one until
            // getConnected reports true.
            for (MinewDevice boundDevice : bindDevices) {
                InMinewDevice d = (InMinewDevice) boundDevice;
                if (device.getAddress().equals(d.getMacAddress()) && d.getConnected() == false)
                    connect(d);
            }
        }

        boolean hasAdded = false;
        // Linear search by MAC; the first match is refreshed and the loop breaks.
        for (MinewDevice inRangeDevice : mInRangeMinewDevices) {
            InMinewDevice deviceInfo = (InMinewDevice) inRangeDevice;
            JSONObject jsonObject = BleDataParser.parseScanRecord(scanRecord);
            if (deviceInfo.getMacAddress().equals(device.getAddress())) {
                hasAdded = true;
                try {
                    deviceInfo.setRssi(rssi);
                    deviceInfo.setEnabled(true);

                    deviceInfo.setTimestamp(System.currentTimeMillis());

                    String serviceData = jsonObject.getString("serviceData");
                    if (serviceData != null && !"".equals(serviceData)) {
                        // Battery is two hex characters: "02184B" gives substring(4,6) "4B", which
                        // is 75, while "D1FF000000000064" gives substring(14,16) "64", which is
                        // 100.
                        if (serviceData.startsWith("0218")) {
                            deviceInfo.setBattery(Integer.parseInt(serviceData.substring(4, 6), 16));
                            deviceInfo.setFirmware(InMinewDevice.Firmware.FIRMWARE_1802);
                        } else {
                            deviceInfo.setBattery(Integer.parseInt(serviceData.substring(14, 16), 16));
                            deviceInfo.setFirmware(InMinewDevice.Firmware.FIRMWARE_FFD1);

                        }

                    }
                    String name;
                    // A missing or empty name is stored as "N/A".
                    if ((name = device.getName()) == null || "".equals(name))
                        name = "N/A";
                    deviceInfo.setDeviceId(name);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            }

        }
        // New device: same field setup, but here only JSONException is caught, so a short service
        // data string throws up to the callback's own catch.
        if (!hasAdded) {
            JSONObject jsonObject = BleDataParser.parseScanRecord(scanRecord);
            final InMinewDevice beacon = new InMinewDevice();

            beacon.setRssi(rssi);
            beacon.setTimestamp(System.currentTimeMillis());
            beacon.setMacAddress(device.getAddress());
            beacon.setEnabled(true);

            try {
                String serviceData = jsonObject.getString("serviceData");
                if (serviceData != null && !"".equals(serviceData)) {

                    if (serviceData.startsWith("0218")) {
                        beacon.setBattery(Integer.parseInt(serviceData.substring(4, 6), 16));
                        beacon.setFirmware(InMinewDevice.Firmware.FIRMWARE_1802);
                    } else {
                        beacon.setBattery(Integer.parseInt(serviceData.substring(14, 16), 16));
                        beacon.setFirmware(InMinewDevice.Firmware.FIRMWARE_FFD1);

                    }
                }
                String name;
                if ((name = device.getName()) == null || "".equals(name))
                    name = "N/A";
                beacon.setDeviceId(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A bound device heard for the first time goes into none of the three lists and is
            // tracked only through bindDevices.
            if (bindDevices != null && bindDevices.size() > 0) {
                boolean isBound = false;
                for (MinewDevice boundDevice : bindDevices) {
                    if (((InMinewDevice) boundDevice).getMacAddress().equals(beacon.getMacAddress())) {
                        isBound = true;
                    }
                }
                if (!isBound) {
                    mInRangeMinewDevices.add(beacon);
                    mNewMinewDeviceList.add(beacon);
                    scannedDevices.add(beacon);
                }
            } else {
                mInRangeMinewDevices.add(beacon);
                mNewMinewDeviceList.add(beacon);
                scannedDevices.add(beacon);
            }

        }

    }

    /**
     * onServiceConnected casts the binder to ConnectBinder to get the service, while
     * onServiceDisconnected leaves mService as it is.
     */
    ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ConnectService.ConnectBinder binder = (ConnectService.ConnectBinder) service;
            mService = binder.getService();

        }
    };

    /**
     * No BLE feature gives NotSupported; otherwise the result comes from whether the adapter is
     * enabled.
     */
    public BluetoothState checkBluetoothState() {
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            return BluetoothState.BluetoothStateNotSupported;
        else if (mContext != null) {
            BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

            if (bluetoothAdapter.isEnabled()) {
                return BluetoothState.BluetoothStatePowerOn;
            } else {
                return BluetoothState.BluetoothStatePowerOff;
            }
        } else {
            return BluetoothState.BluetoothStatePowerOff;
        }
    }

    public List<MinewDevice> getBindDevicesInnative(String str) {

        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        List<InMinewDevice> list = gson.fromJson(str, new TypeToken<List<InMinewDevice>>() {
        }.getType());
        List<MinewDevice> result = new ArrayList<>();
        for (InMinewDevice device : list) {
            device.setConnected(false);
            device.setBind(true);
            result.add(device);
        }
        return result;
    }


}
