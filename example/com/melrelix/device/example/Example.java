/*
 * Runs the library the way an app would, inside Robolectric. First it plays the host: it declares
 * Bluetooth LE, enables the adapter and makes ConnectService reachable through bindService. Then
 * it scans, binds and connects to the first device reported, sends instructions and values, and
 * rebuilds the bound list from JSON. Progress depends on idleFor, which advances the main looper
 * where BaseBleManager posts its GATT events. Results are only printed; no assertion is made.
 */
package com.melrelix.device.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.gson.GsonBuilder;
import com.melrelix.device.MinewDevice;
import com.melrelix.device.MinewDeviceListener;
import com.melrelix.device.MinewDeviceManager;
import com.melrelix.device.MinewDeviceManagerListener;
import com.melrelix.device.MinewDeviceValue;
import com.melrelix.device.enums.DeviceLinkStatus;
import com.melrelix.device.enums.InstrucIndex;
import com.melrelix.device.enums.ValueIndex;
import com.melrelix.device.service.ConnectService;
import com.melrelix.device.stubs.TagStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * An app's use of the library, run on Robolectric with two stand-in tags; it prints what the
 * listeners receive. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Filled by onAppearDevices in the order the devices arrive; get(0) below throws
     * IndexOutOfBoundsException if the scan reported none.
     */
    private final List<MinewDevice> appeared = new ArrayList<>();

    @Test
    public void run() {
        // The host's part: a phone with Bluetooth LE switched on, and Android creating ConnectService.
        Application app = RuntimeEnvironment.getApplication();
        // Reports the LE feature as present through the shadow package manager.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        // buildService(...).create() runs onCreate but does not bind; the next line is what makes
        // binding possible.
        ConnectService service = Robolectric.buildService(ConnectService.class).create().get();
        // Any bindService call for ConnectService's component now connects to the binder this
        // service returns from onBind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectService.class), service.onBind(null));
        TagStandIn keys = new TagStandIn("C3:00:00:00:18:02", "Keys", "V3.8.0");
        TagStandIn wallet = new TagStandIn("C3:00:00:00:FF:D1", "Wallet", "V3.7.0");

        // The app's part.
        MinewDeviceManager manager = MinewDeviceManager.getInstance(app);
        print("checkBluetoothState: " + manager.checkBluetoothState());
        // Set before startService and startScan, because appeared must already be filled by the
        // time the scan stops.
        manager.setMinewDeviceManagerListener(new MinewDeviceManagerListener() {
            @Override
            public void onAppearDevices(List<MinewDevice> devices) {
                appeared.addAll(devices);
                print("onAppearDevices: " + describe(devices));
            }

            @Override
            public void onDisappearDevices(List<MinewDevice> devices) {
                print("onDisappearDevices: " + describe(devices));
            }

            @Override
            public void onRangeDevices(List<MinewDevice> devices) {
                print("onRangeDevices: " + describe(devices));
            }

            @Override
            public void onDeviceChangeStatus(MinewDevice device, DeviceLinkStatus status) {
                print("onDeviceChangeStatus: " + mac(device) + " " + status);
            }

            @Override
            public void onUpdateBindDevice(List<MinewDevice> devices) {
                print("onUpdateBindDevice: " + describe(devices));
            }
        });
        manager.startService();
        manager.startScan();
        keys.advertise(0x1802, 90, -60);
        wallet.advertise(0xFFD1, 80, -70);
        // Lets one second of main-looper time pass while scanning, so work caused by the
        // advertisements can run before stopScan.
        idleFor(1);
        manager.stopScan();

        // Which tag this is depends on the order of the onAppearDevices calls.
        MinewDevice device = appeared.get(0);
        // Attached before bindDevice and connect, so value changes during connection setup reach
        // it.
        device.setMinewDeviceListener(new MinewDeviceListener() {
            @Override
            public void onUpdateValue(MinewDevice device, MinewDeviceValue value) {
                print("onUpdateValue: " + mac(device) + " " + value.getIndex() + " " + value.getStringValue());
            }

            @Override
            public void onSendData(MinewDevice device, InstrucIndex index, boolean success) {
                print("onSendData: " + mac(device) + " " + index + " " + success);
            }

            @Override
            public void onReceiveInstructionfromDevice(InstrucIndex index, MinewDevice device) {
                print("onReceiveInstructionfromDevice: " + index + " " + mac(device));
            }
        });
        manager.bindDevice(device);
        manager.connect(device);
        // Zero seconds runs the main-looper tasks that are already due, without moving the clock.
        idleFor(0);
        print("FeatureSupport: " + device.getValue(ValueIndex.ValueIndex_FeatureSupport).isBool());

        device.sendInstruction(InstrucIndex.InstrucIndex_Search);
        device.sendInstruction(InstrucIndex.InstrucIndex_CancelSearch);
        device.sendInstruction(InstrucIndex.InstrucIndex_LoseAlertHigh);
        // index boxes 3 as an Integer, which the AlarmDistance case unboxes to intValue 3,
        // floatValue 3.0 and the string "3". Passing 3f instead would throw ClassCastException.
        device.setValue(MinewDeviceValue.index(ValueIndex.ValueIndex_AlarmDistance, 3));
        device.setValue(MinewDeviceValue.index(ValueIndex.ValueIndex_AlarmDelay, 5));
        keys.pressButton();
        keys.reportBattery(77);
        keys.setRssi(-58);
        // Ten seconds gives the queued GATT operations and the tag's reports time to be handled on
        // the main looper.
        idleFor(10);
        print("written to the tag: " + hex(keys.writes));

        keys.dropLink();
        // Five seconds after the link drops, so the disconnect callbacks can run.
        idleFor(5);

        // Only the @Expose fields of the static bindDevices list are serialized; the resulting
        // string then feeds getBindDevicesInnative in the same way saved data would.
        String saved = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(MinewDeviceManager.bindDevices);
        print("getBindDevicesInnative: " + describe(manager.getBindDevicesInnative(saved)));
    }

    /**
     * Advances the main looper's clock by the given number of seconds and runs the tasks that fall
     * due by then.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String mac(MinewDevice device) {
        // Reads the MacAddress value's string form, since that index fills only stringValue.
        return device.getValue(ValueIndex.ValueIndex_MacAddress).getStringValue();
    }

    private static String describe(List<MinewDevice> devices) {
        StringBuilder text = new StringBuilder("[");
        for (MinewDevice device : devices) {
            // The separator is added only after something follows the opening bracket. For two
            // devices the output is "[A ..., B ...]", and an empty list gives "[]".
            text.append(text.length() > 1 ? ", " : "").append(mac(device))
                    .append(" id=").append(device.getValue(ValueIndex.ValueIndex_DeviceId).getStringValue())
                    .append(" rssi=").append(device.getValue(ValueIndex.ValueIndex_Rssi).getIntValue())
                    .append(" battery=").append(device.getValue(ValueIndex.ValueIndex_Battery).getIntValue())
                    .append(" bound=").append(device.getValue(ValueIndex.ValueIndex_Bind).isBool())
                    .append(" connected=").append(device.getValue(ValueIndex.ValueIndex_Connected).isBool());
        }
        return text.append("]").toString();
    }

    private static String hex(List<byte[]> values) {
        StringBuilder text = new StringBuilder();
        for (byte[] value : values) {
            text.append(" {");
            for (byte b : value) {
                // Formatter treats a negative byte as unsigned for %X, so -1 prints as FF; the
                // bytes {1, -1} become " { 01 FF }".
                text.append(String.format(" %02X", b));
            }
            text.append(" }");
        }
        return text.toString();
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
