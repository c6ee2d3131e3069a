/*
 * Runs each public job of the library against a simulated tag, using the host set up in
 * TagTestSupport and its heard list of listener calls. Jobs covered are Bluetooth state, scanning
 * and disappearance, the service, connecting, disconnecting, link loss, binding, restoring bound
 * devices, values, alarm settings, instructions, button and battery notifications, RSSI polling
 * and parceling. Tests connect through discover and connect, then drive the tag and advance the
 * main looper with idleFor, so timing rules are checked against simulated seconds.
 */
package com.melrelix.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Parcel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melrelix.device.baseblelibaray.BaseBleManager;
import com.melrelix.device.constant.BleUuid;
import com.melrelix.device.enums.BluetoothState;
import com.melrelix.device.enums.InstrucIndex;
import com.melrelix.device.enums.ValueIndex;
import com.melrelix.device.service.ConnectService;
import com.melrelix.device.stubs.TagStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

/** One test per job of the library, in the order of the jobs list. */
public class JobsTest extends TagTestSupport {
    static final String A = "C3:00:00:00:00:0A";
    static final String B = "C3:00:00:00:00:0B";
    /**
     * The bytes the auth characteristic must hold once a tag is connected.
     */
    static final byte[] KEY = {0x01, (byte) 0xC1, 0x61, 0x6D, 0x54, 0x76, 0x01, 0x6A};
    static final Gson EXPOSED = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    @Test
    public void checkBluetoothFollowsTheFeatureAndTheAdapter() {
        // startHost turns on the LE feature and the adapter, so the state starts as power-on.
        assertEquals(BluetoothState.BluetoothStatePowerOn, manager.checkBluetoothState());
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
        assertEquals(BluetoothState.BluetoothStatePowerOff, manager.checkBluetoothState());
        // The adapter is already off here, and dropping the LE feature still changes the answer,
        // so the missing feature outranks the adapter state.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals(BluetoothState.BluetoothStateNotSupported, manager.checkBluetoothState());
    }

    @Test
    public void scanListsEachTagOnceWithItsAdvertisedValues() {
        TagStandIn keys = new TagStandIn(A, "Keys", "V3.8.0");
        TagStandIn nameless = new TagStandIn(B, null, "V3.8.0");
        TagStandIn other = new TagStandIn("C3:00:00:00:00:0C", "Other", "V3.8.0");
        manager.startScan();
        // Two advertisements from one tag must merge into a single entry holding the later values;
        // the 0x180F tag must stay unlisted, which the count of two checks.
        keys.advertise(0x1802, 90, -60);
        keys.advertise(0x1802, 85, -50);
        nameless.advertise(0xFFD1, 80, -70);
        other.advertise(0x180F, 70, -40);
        // Three seconds let the appear and range calls run; each call lists macs in scan order.
        idleFor(3);

        assertTrue(heard.contains("appear " + A + " " + B));
        assertTrue(heard.contains("range " + A + " " + B));
        assertEquals(2, MinewDeviceManager.scannedDevices.size());
        MinewDevice first = MinewDeviceManager.scannedDevices.get(0);
        // RSSI -50 and battery 85 come from the second advertisement, and -50 dBm gives a distance
        // of about 0.39.
        assertEquals(-50, first.getValue(ValueIndex.ValueIndex_Rssi).getIntValue());
        assertEquals(0.39f, first.getValue(ValueIndex.ValueIndex_Distance).getFloatValue(), 0.001f);
        assertEquals(85, first.getValue(ValueIndex.ValueIndex_Battery).getIntValue());
        assertEquals("Keys", first.getValue(ValueIndex.ValueIndex_DeviceId).getStringValue());
        MinewDevice second = MinewDeviceManager.scannedDevices.get(1);
        assertEquals(80, second.getValue(ValueIndex.ValueIndex_Battery).getIntValue());
        // A tag without a name gets "N/A" as its id.
        assertEquals("N/A", second.getValue(ValueIndex.ValueIndex_DeviceId).getStringValue());
        // An 0xFFD1 advertisement sets the exposed firmware field to FIRMWARE_FFD1.
        assertTrue(EXPOSED.toJson(second).contains("\"firmware\":\"FIRMWARE_FFD1\""));

        manager.stopScan();
        heard.clear();
        // After stopScan, five quiet seconds bring no calls, and the scanner keeps no callback.
        idleFor(5);
        assertTrue(heard.isEmpty());
        assertTrue(shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()
                .getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void tagSilentForMoreThanTenSecondsDisappears() {
        manager.startScan();
        new TagStandIn(A, "Keys", "V3.8.0").advertise(0x1802, 90, -60);
        // At exactly ten seconds of silence the tag is still present; one more second pushes it
        // past the limit.
        idleFor(10);
        assertFalse(heard.contains("disappear " + A));
        idleFor(1);
        assertTrue(heard.contains("disappear " + A));
        // The range call after the disappear call carries an empty list, which macs turns into the
        // bare word.
        assertEquals("range", heard.get(heard.size() - 1));
        // The device stays in scannedDevices but is exported as disabled.
        assertTrue(EXPOSED.toJson(MinewDeviceManager.scannedDevices.get(0)).contains("\"enabled\":false"));
    }

    @Test
    public void startServiceStartsAndBindsStopServiceUnbinds() {
        // startHost already called startService, so this checks the intent it started and the one
        // binding it made.
        assertEquals(ConnectService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        manager.stopService();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void connectAuthenticatesAndConfiguresTheTag() {
        TagStandIn tag = new TagStandIn(A, "Keys", "V3.8.0");
        InMinewDevice device = connect(tag);

        // Connecting and Connected reach the manager listener, then an empty bound list, then the
        // device's Connected value.
        assertEquals(Arrays.asList("DeviceLinkStatus_Connecting " + A, "DeviceLinkStatus_Connected " + A, "bound",
                "ValueIndex_Connected true"), heard);
        assertTrue(device.getConnected());
        assertTrue(device.getValue(ValueIndex.ValueIndex_FeatureSupport).isBool());
        // Authentication leaves KEY in the auth characteristic.
        assertArrayEquals(KEY, tag.auth.getValue());
        // The first write is not checked here; the second sets alarm distance to power 0 and the
        // third sets a delay of 8000 ms, 0x1F40 sent low byte first.
        assertEquals(3, tag.writes.size());
        assertArrayEquals(new byte[] {0x01, 0x00}, tag.writes.get(1));
        assertArrayEquals(new byte[] {0x03, 0x40, 0x1F}, tag.writes.get(2));
        // Notifications are switched on for auth, tx and battery.
        for (android.bluetooth.BluetoothGattCharacteristic notifying : Arrays.asList(tag.auth, tag.tx, tag.battery)) {
            assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, notifying.getDescriptor(BleUuid.notificationDescriptor).getValue());
        }
    }

    @Test
    public void disconnectOnRequestDropsTheLinkWithoutNotice() {
        TagStandIn tag = new TagStandIn(A, "Keys", "V3.8.0");
        InMinewDevice device = connect(tag);
        heard.clear();
        // A search issued before the disconnect and a button press after it stay silent for twenty
        // seconds, well past the eight-second notice delay in the lost-link test.
        device.sendInstruction(InstrucIndex.InstrucIndex_Search);
        manager.disconnect(device);
        tag.pressButton();
        idleFor(20);
        assertFalse(shadowOf(tag.gatt).isConnected());
        assertFalse(BaseBleManager.gattMap.containsKey(A));
        assertTrue(heard.isEmpty());
        // A requested disconnect stamps no disappear time.
        assertNull(device.getValue(ValueIndex.ValueIndex_DisappearTime).getStringValue());
    }

    @Test
    public void lostLinkIsRecordedAndReportedAfterTheAlarmDelay() {
        TagStandIn tag = new TagStandIn(A, "Keys", "V3.8.0");
        InMinewDevice device = connect(tag);
        heard.clear();
        tag.dropLink();
        // Just before the 8000 ms delay, the device already reads disconnected, its link is gone
        // and its disappear time is stamped, yet no listener has heard anything.
        idleFor(7.9);
        assertFalse(device.getConnected());
        assertFalse(BaseBleManager.gattMap.containsKey(A));
        assertNotNull(device.getValue(ValueIndex.ValueIndex_DisappearTime).getStringValue());
        // This test sets no last known location, so latitude stays 0.
        assertEquals(0f, device.getValue(ValueIndex.ValueIndex_DisappearLati).getFloatValue(), 0f);
        assertTrue(heard.isEmpty());
        // At 8.0 s the Disconnect status, an empty bound list and the Connected value arrive in
        // that order.
        idleFor(0.1);
        assertEquals(Arrays.asList("DeviceLinkStatus_Disconnect " + A, "bound", "ValueIndex_Connected false"), heard);
    }

    @Test
    public void bindUnbindAndResetKeepTheBoundList() {
        InMinewDevice connected = connect(new TagStandIn(A, "Keys", "V3.8.0"));
        InMinewDevice other = discover(new TagStandIn(B, "Bag", "V3.8.0"), 0xFFD1);
        manager.bindDevice(connected);
        manager.bindDevice(other);
        assertTrue(connected.getValue(ValueIndex.ValueIndex_Bind).isBool());
        // The bound list keeps the order of bindDevice calls.
        assertEquals(Arrays.asList(connected, other), MinewDeviceManager.bindDevices);

        manager.unbindDevice(connected);
        // Running the looper lets the unbind finish: the flag clears, the link entry goes and the
        // list drops the device.
        idleFor(0);
        assertFalse(connected.getValue(ValueIndex.ValueIndex_Bind).isBool());
        assertFalse(BaseBleManager.gattMap.containsKey(A));
        assertEquals(Arrays.asList(other), MinewDeviceManager.bindDevices);

        // reset clears every bound device's flag and empties the list.
        manager.reset();
        assertFalse(other.getValue(ValueIndex.ValueIndex_Bind).isBool());
        assertTrue(MinewDeviceManager.bindDevices.isEmpty());
    }

    @Test
    public void boundDevicesComeBackFromJsonBoundAndDisconnected() {
        // "connected": true in the JSON is not kept; restored devices come back bound and
        // disconnected, while name and alarmDelay are kept.
        List<MinewDevice> restored = manager.getBindDevicesInnative(
                "[{\"macAddress\":\"" + A + "\",\"name\":\"Keys\",\"connected\":true,\"alarmDelay\":5}]");
        assertEquals(1, restored.size());
        MinewDevice device = restored.get(0);
        assertEquals(A, device.getValue(ValueIndex.ValueIndex_MacAddress).getStringValue());
        assertEquals("Keys", device.getValue(ValueIndex.ValueIndex_Name).getStringValue());
        assertEquals(5, device.getValue(ValueIndex.ValueIndex_AlarmDelay).getIntValue());
        assertTrue(device.getValue(ValueIndex.ValueIndex_Bind).isBool());
        assertFalse(device.getValue(ValueIndex.ValueIndex_Connected).isBool());
    }

    @Test
    public void everyValueCanBeReadAndTheSettableOnesSet() {
        InMinewDevice device = discover(new TagStandIn(A, "Keys", "V3.8.0"), 0x1802);
        // Every index, settable or not, returns a value tagged with that index.
        for (ValueIndex index : ValueIndex.values()) {
            assertEquals(index, device.getValue(index).getIndex());
        }
        // One setter call per kind of value: text, bytes, int, float and booleans.
        byte[] image = {1, 2, 3};
        device.setValue(MinewDeviceValue.index(ValueIndex.ValueIndex_Name, "Keys"));
        device.setValue(MinewDeviceValue.index(ValueIndex.ValueIndex_HeadImage, image));
        device.setValue(MinewDeviceValue.index(ValueIndex.ValueIndex_Mode, 2));
        device.setValue(MinewDeviceValue.index(ValueIndex.ValueIndex_Distance, 1.5f));
        device.setValue(MinewDeviceValue.index(ValueIndex.ValueIndex_Bind, true));
        device.setValue(MinewDeviceValue.index(ValueIndex.ValueIndex_Connected, true));
        device.setValue(MinewDeviceValue.index(ValueIndex.ValueIndex_AppLoseAlert, true));
        assertEquals("Keys", device.getValue(ValueIndex.ValueIndex_Name).getStringValue());
        assertArrayEquals(image, device.getValue(ValueIndex.ValueIndex_HeadImage).getDataValue());
        assertEquals(2, device.getValue(ValueIndex.ValueIndex_Mode).getIntValue());
        assertEquals(1.5f, device.getValue(ValueIndex.ValueIndex_Distance).getFloatValue(), 0f);
        assertTrue(device.getValue(ValueIndex.ValueIndex_Bind).isBool());
        assertTrue(device.getValue(ValueIndex.ValueIndex_Connected).isBool());
        assertTrue(device.getValue(ValueIndex.ValueIndex_AppLoseAlert).isBool());
    }

    @Test
    public void alarmDistanceAndDelayReachTheTagTenSecondsAfterTheLastChange() {
        TagStandIn tag = new TagStandIn(A, "Keys", "V3.8.0");
        InMinewDevice device = connect(tag);
        tag.writes.clear();
        // The change at 0 s is superseded by the ones at 5 s; the ten-second wait restarts at the
        // last change, so nothing is written at 14.9 s and both settings go out at 15 s.
        device.setValue(MinewDeviceValue.index(ValueIndex.ValueIndex_AlarmDistance, 0));
        idleFor(5);
        device.setValue(MinewDeviceValue.index(ValueIndex.ValueIndex_AlarmDistance, 3));
        device.setValue(MinewDeviceValue.index(ValueIndex.ValueIndex_AlarmDelay, 0));
        assertEquals(3, device.getValue(ValueIndex.ValueIndex_AlarmDistance).getIntValue());
        idleFor(9.9);
        assertTrue(tag.writes.isEmpty());
        idleFor(0.1);
        assertEquals(2, tag.writes.size());
        // Level 3 maps to power -12, and a delay of 0 is written as 1000 ms, 0x03E8 sent low byte
        // first.
        assertArrayEquals(new byte[] {0x01, -12}, tag.writes.get(0));
        assertArrayEquals(new byte[] {0x03, (byte) 0xE8, 0x03}, tag.writes.get(1));
    }

    @Test
    public void instructionsRingTheTagAndSetItsLoseAlert() {
        TagStandIn tag = new TagStandIn(A, "Keys", "V3.8.0");
        InMinewDevice device = connect(tag);
        heard.clear();
        device.sendInstruction(InstrucIndex.InstrucIndex_Search);
        idleFor(0);
        // Search writes 2 to the search-alert characteristic and cancelling writes 0; the
        // lose-alert pair writes the same values to its own characteristic.
        assertArrayEquals(new byte[] {2}, tag.searchAlert.getValue());
        assertTrue(device.getValue(ValueIndex.ValueIndex_Search).isBool());
        device.sendInstruction(InstrucIndex.InstrucIndex_CancelSearch);
        idleFor(0);
        assertArrayEquals(new byte[] {0}, tag.searchAlert.getValue());
        device.sendInstruction(InstrucIndex.InstrucIndex_LoseAlertHigh);
        idleFor(0);
        assertArrayEquals(new byte[] {2}, tag.loseAlert.getValue());
        assertTrue(device.getValue(ValueIndex.ValueIndex_DeviceLoseAlert).isBool());
        device.sendInstruction(InstrucIndex.InstrucIndex_LoseAlertNone);
        idleFor(0);
        assertArrayEquals(new byte[] {0}, tag.loseAlert.getValue());
        // Each write succeeds and is reported under its own instruction with true.
        assertEquals(Arrays.asList("InstrucIndex_Search true", "InstrucIndex_CancelSearch true",
                "InstrucIndex_LoseAlertHigh true", "InstrucIndex_LoseAlertNone true"), heard);
    }

    @Test
    public void buttonPushReachesTheDeviceListener() {
        TagStandIn tag = new TagStandIn(A, "Keys", "V3.8.0");
        connect(tag);
        heard.clear();
        tag.pressButton();
        idleFor(0);
        // The push reaches the device listener with the tag's mac.
        assertEquals(Arrays.asList("InstrucIndex_ButtonPushed " + A), heard);
    }

    @Test
    public void batteryNotificationUpdatesTheDevice() {
        TagStandIn tag = new TagStandIn(A, "Keys", "V3.8.0");
        InMinewDevice device = connect(tag);
        heard.clear();
        tag.reportBattery(77);
        idleFor(0);
        // A battery notification updates the value and gives exactly one update call.
        assertEquals(77, device.getValue(ValueIndex.ValueIndex_Battery).getIntValue());
        assertEquals(Arrays.asList("ValueIndex_Battery 77"), heard);
    }

    @Test
    public void rssiIsPolledEveryThreeSecondsIntoDeviceAndBoundCopies() {
        TagStandIn tag = new TagStandIn(A, "Keys", "V3.8.0");
        InMinewDevice device = connect(tag);
        // A second device object for the same mac, restored from JSON and then bound.
        MinewDevice boundCopy = manager.getBindDevicesInnative("[{\"macAddress\":\"" + A + "\"}]").get(0);
        manager.bindDevice(boundCopy);
        tag.setRssi(-70);
        heard.clear();
        // One three-second poll reads -70 dBm, a distance of about 5.89, into both the connected
        // device and the bound copy, then reports the bound list with that mac.
        idleFor(3);
        assertEquals(-70, device.getValue(ValueIndex.ValueIndex_Rssi).getIntValue());
        assertEquals(5.89f, device.getValue(ValueIndex.ValueIndex_Distance).getFloatValue(), 0.001f);
        assertEquals(-70, boundCopy.getValue(ValueIndex.ValueIndex_Rssi).getIntValue());
        assertEquals(Arrays.asList("ValueIndex_Rssi -70", "bound " + A), heard);

        // Polling goes on after the service is destroyed and a new one created, giving the same
        // two calls.
        service.destroy();
        service = Robolectric.buildService(ConnectService.class).create();
        heard.clear();
        idleFor(3);
        assertEquals(Arrays.asList("ValueIndex_Rssi -70", "bound " + A), heard);
    }

    @Test
    public void deviceSurvivesAParcel() {
        TagStandIn tag = new TagStandIn(A, "Keys", "V3.8.0");
        InMinewDevice device = connect(tag);
        device.setValue(MinewDeviceValue.index(ValueIndex.ValueIndex_HeadImage, new byte[] {7}));
        Parcel parcel = Parcel.obtain();
        // The parcel is rewound to position 0 before the copy is read back.
        device.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        InMinewDevice copy = InMinewDevice.CREATOR.createFromParcel(parcel);
        // Head images are compared as JSON because the values hold byte arrays.
        assertEquals(new Gson().toJson(device.getValue(ValueIndex.ValueIndex_HeadImage)), new Gson().toJson(copy.getValue(ValueIndex.ValueIndex_HeadImage)));
        assertEquals(EXPOSED.toJson(device), EXPOSED.toJson(copy));
        // The copy drives the original tag's link: 5 s arrives ten seconds later as 5000 ms,
        // 0x1388 sent as 0x88 then 0x13.
        copy.setValue(MinewDeviceValue.index(ValueIndex.ValueIndex_AlarmDelay, 5));
        idleFor(10);
        assertArrayEquals(new byte[] {0x03, (byte) 0x88, 0x13}, tag.writes.get(tag.writes.size() - 1));
    }
}
