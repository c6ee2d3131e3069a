/*
 * Checks the rules the jobs rest on: the firmware version gate for the alarm configuration, the
 * table from distance level to power, the delay encoding, and how refused writes are reported. It
 * also covers link failure with a place, cancelling one tag's pending loss notice, one connect at
 * a time, disconnecting from inside a listener, reconnecting bound tags seen in a scan, and the
 * older scan callback. Each test uses the host and recorder from TagTestSupport.
 */
package com.melrelix.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.melrelix.device.enums.InstrucIndex;
import com.melrelix.device.enums.ValueIndex;
import com.melrelix.device.stubs.TagStandIn;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.Arrays;

/** The rules that connecting, alarms, instructions, link loss and scanning rest on. */
public class RulesTest extends TagTestSupport {
    static final String A = JobsTest.A;

    @Test
    public void versionGateSendsTheAlarmConfigFrom380On() {
        // Firmware V3.7.9 gets FeatureSupport false and only the first write, with no alarm
        // distance or delay.
        TagStandIn old = new TagStandIn(A, "Keys", "V3.7.9");
        InMinewDevice oldDevice = connect(old);
        assertFalse(oldDevice.getValue(ValueIndex.ValueIndex_FeatureSupport).isBool());
        assertEquals(1, old.writes.size());

        // A version without the leading V still counts as 3.8.0.
        TagStandIn tag = new TagStandIn(JobsTest.B, "Bag", "3.8.0");
        InMinewDevice device = discover(tag, 0x1802);
        // The values set before connecting are the ones written: level 0 gives power -30 (0xE2),
        // and a 1 s delay gives 1000 ms, 0x03E8 sent low byte first.
        device.setValue(MinewDeviceValue.index(ValueIndex.ValueIndex_AlarmDistance, 0));
        device.setValue(MinewDeviceValue.index(ValueIndex.ValueIndex_AlarmDelay, 1));
        manager.connect(device);
        idleFor(0);
        assertTrue(device.getValue(ValueIndex.ValueIndex_FeatureSupport).isBool());
        assertEquals(3, tag.writes.size());
        assertArrayEquals(new byte[] {0x01, (byte) 0xE2}, tag.writes.get(1));
        assertArrayEquals(new byte[] {0x03, (byte) 0xE8, 0x03}, tag.writes.get(2));
    }

    @Test
    public void everyAlarmDistanceLevelHasItsPowerAndTheDelayGoesLowByteFirst() {
        TagStandIn tag = new TagStandIn(A, "Keys", "V3.8.0");
        InMinewDevice device = connect(tag);
        // Expected power byte for each alarm distance level from 0 to 7; each level is written ten
        // seconds after it is set.
        int[] power = {-30, -20, -16, -12, -8, -4, 0, 4};
        for (int level = 0; level < power.length; level++) {
            device.setValue(MinewDeviceValue.index(ValueIndex.ValueIndex_AlarmDistance, level));
            idleFor(10);
            assertArrayEquals(new byte[] {0x01, (byte) power[level]}, tag.writes.get(tag.writes.size() - 1));
        }
        // 60 s becomes 60000 ms, which is 0xEA60, sent as 0x60 then 0xEA.
        device.setValue(MinewDeviceValue.index(ValueIndex.ValueIndex_AlarmDelay, 60));
        idleFor(10);
        assertArrayEquals(new byte[] {0x03, 0x60, (byte) 0xEA}, tag.writes.get(tag.writes.size() - 1));
    }

    @Test
    public void refusedWritesReportTheOppositeInstructionAsFailed() {
        TagStandIn tag = new TagStandIn(A, "Keys", "V3.8.0");
        InMinewDevice device = connect(tag);
        heard.clear();
        // Once the tag refuses writes, each instruction is reported as failed under its opposite:
        // Search as CancelSearch, LoseAlertHigh as LoseAlertNone, and the reverse.
        tag.refuseWrites();
        for (InstrucIndex index : Arrays.asList(InstrucIndex.InstrucIndex_Search, InstrucIndex.InstrucIndex_CancelSearch,
                InstrucIndex.InstrucIndex_LoseAlertHigh, InstrucIndex.InstrucIndex_LoseAlertNone)) {
            device.sendInstruction(index);
            idleFor(0);
        }
        assertEquals(Arrays.asList("InstrucIndex_CancelSearch false", "InstrucIndex_Search false",
                "InstrucIndex_LoseAlertNone false", "InstrucIndex_LoseAlertHigh false"), heard);
    }

    @Test
    public void failedLinkReportsConnectFailedWithTheLastKnownPlace() {
        Location place = new Location(LocationManager.GPS_PROVIDER);
        place.setLatitude(52.5);
        place.setLongitude(13.25);
        // A last known GPS fix for the failure record to pick up.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, place);
        TagStandIn tag = new TagStandIn(A, "Keys", "V3.8.0");
        InMinewDevice device = connect(tag);
        heard.clear();
        // Status 133 with a disconnected state is fed straight into the link's callback.
        shadowOf(tag.gatt).getGattCallback().onConnectionStateChange(tag.gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        idleFor(8);
        // The Connected value comes first, then ConnectFailed and an empty bound list; the fix is
        // stored as the disappear latitude and longitude.
        assertEquals(Arrays.asList("ValueIndex_Connected false", "DeviceLinkStatus_ConnectFailed " + A, "bound"), heard);
        assertEquals(52.5f, device.getValue(ValueIndex.ValueIndex_DisappearLati).getFloatValue(), 0f);
        assertEquals(13.25f, device.getValue(ValueIndex.ValueIndex_DisappearLong).getFloatValue(), 0f);
    }

    @Test
    public void authenticatingAgainWithinTheAlarmDelayCancelsThatTagsNoticeAlone() {
        TagStandIn tag = new TagStandIn(A, "Keys", "V3.8.0");
        InMinewDevice device = connect(tag);
        TagStandIn other = new TagStandIn(JobsTest.B, "Bag", "V3.8.0");
        connect(other);
        // Both links drop at 0 s. Reconnecting A at 1 s cancels only A's pending notice, so by 11
        // s B's Disconnect has arrived and A's never does.
        tag.dropLink();
        other.dropLink();
        idleFor(1);
        manager.connect(device);
        idleFor(10);
        assertTrue(device.getConnected());
        assertFalse(heard.contains("DeviceLinkStatus_Disconnect " + A));
        assertTrue(heard.contains("DeviceLinkStatus_Disconnect " + JobsTest.B));
    }

    @Test
    public void aConnectWhileAnotherIsUnderWayLeavesTheAuthWithTheFirstTag() {
        InMinewDevice first = discover(new TagStandIn(A, "Keys", "V3.8.0"), 0x1802);
        InMinewDevice second = discover(new TagStandIn(JobsTest.B, "Bag", "V3.8.0"), 0x1802);
        // The second connect is made before the first one has run; only the first tag connects,
        // and only its calls are heard.
        manager.connect(first);
        manager.connect(second);
        idleFor(0);
        assertTrue(first.getConnected());
        assertFalse(second.getConnected());
        assertEquals(Arrays.asList("DeviceLinkStatus_Connecting " + A, "DeviceLinkStatus_Connected " + A, "bound",
                "ValueIndex_Connected true"), heard);
    }

    @Test
    public void disconnectingAtTheConnectedNoticeLeavesTheVersionAnswerUnused() {
        TagStandIn tag = new TagStandIn(A, "Keys", "V3.8.0");
        InMinewDevice device = discover(tag, 0x1802);
        // The proxy disconnects the device on every listener call that reaches it and returns
        // null, which is what a void method needs.
        device.setMinewDeviceListener((MinewDeviceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MinewDeviceListener.class}, (proxy, method, args) -> {
                    manager.disconnect(device);
                    return null;
                }));
        manager.connect(device);
        idleFor(0);
        // Disconnecting there leaves the version answer unused, so there is no feature flag and no
        // writes. The device's Connected value never reaches the recorder because the proxy
        // replaced it as the device listener.
        assertFalse(device.getValue(ValueIndex.ValueIndex_FeatureSupport).isBool());
        assertTrue(tag.writes.isEmpty());
        assertEquals(Arrays.asList("DeviceLinkStatus_Connecting " + A, "DeviceLinkStatus_Connected " + A, "bound"), heard);
    }

    @Test
    public void boundTagSeenAgainIsReconnectedAndNotListed() {
        // A device restored from JSON with only a mac, then bound.
        manager.bindDevice(manager.getBindDevicesInnative("[{\"macAddress\":\"" + A + "\"}]").get(0));
        manager.startScan();
        new TagStandIn(A, "Keys", "V3.8.0").advertise(0x1802, 90, -60);
        idleFor(3);
        // Its advertisement reconnects it instead of listing it, so there is no appear call and no
        // entry.
        assertTrue(MinewDeviceManager.scannedDevices.isEmpty());
        assertFalse(heard.contains("appear " + A));
        assertTrue(heard.contains("DeviceLinkStatus_Connected " + A));
    }

    @Test
    public void theOlderLeScanCallbackListsTagsTheSameWay() throws InterruptedException {
        TagStandIn tag = new TagStandIn(A, "Keys", "V3.8.0");
        TagStandIn other = new TagStandIn(JobsTest.B, "Other", "V3.8.0");
        // Below Android 5 the callback comes on a binder thread, which has no looper.
        Thread binder = new Thread(() -> {
            // Service data under 0x1802 with battery byte 90 gets listed; the same layout under
            // 0x180F does not.
            manager.mLeScanCallback.onLeScan(tag.device, -60, new byte[] {4, 0x16, 0x02, 0x18, 90});
            manager.mLeScanCallback.onLeScan(other.device, -60, new byte[] {4, 0x16, 0x0F, 0x18, 90});
        });
        binder.start();
        binder.join();
        // The thread has ended; idling runs any work queued on the main looper before the checks.
        idleFor(0);
        assertEquals(1, MinewDeviceManager.scannedDevices.size());
        assertEquals(90, MinewDeviceManager.scannedDevices.get(0).getValue(ValueIndex.ValueIndex_Battery).getIntValue());
    }
}
