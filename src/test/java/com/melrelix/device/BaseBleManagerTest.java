/*
 * Checks BaseBleManager's queue of GATT operations. A connected tag gets four reads issued back to
 * back, and one of them names a characteristic the tag does not have. Read events arrive through
 * the default EventBus. Each handler records the bytes the shadowed link had last read at that
 * moment. The expected list has three entries in call order, so the missing read produces no
 * event, and no read starts before the previous read's event has been handled.
 */
package com.melrelix.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import com.melrelix.device.baseblelibaray.BaseBleManager;
import com.melrelix.device.baseblelibaray.event.CharacteristicReadEvent;
import com.melrelix.device.baseblelibaray.event.DescriptorReadEvent;
import com.melrelix.device.constant.BleUuid;
import com.melrelix.device.stubs.TagStandIn;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BaseBleManagerTest {
    /** What the link had last read when each event was handled. */
    private final List<String> lastReadWhenHandled = new ArrayList<>();

    @Subscribe
    public void onCharacteristicRead(CharacteristicReadEvent event) {
        lastReadWhenHandled.add(Arrays.toString(shadowOf(event.getGatt()).getLatestReadBytes()));
    }

    @Subscribe
    public void onDescriptorRead(DescriptorReadEvent event) {
        lastReadWhenHandled.add(Arrays.toString(shadowOf(event.getGatt()).getLatestReadBytes()));
    }

    @After
    public void unregister() {
        // Registration happens inside the test, and EventBus.getDefault() is shared by the whole
        // process, so unregistering keeps this object from receiving events in later tests.
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void operationsRunOneAtATimeInCallOrderSkippingMissingOnes() {
        EventBus.getDefault().register(this);
        // gattMap is static and outlives a test; clearing it means the entry fetched after connect
        // comes from this test.
        BaseBleManager.gattMap.clear();
        String mac = JobsTest.A;
        new TagStandIn(mac, "Keys", "V3.8.0");
        BaseBleManager ble = BaseBleManager.getInstance();
        ble.connect(RuntimeEnvironment.getApplication(), mac);
        BluetoothGatt gatt = BaseBleManager.gattMap.get(mac);
        gatt.discoverServices();
        ble.readCharacteristic(mac, BleUuid.configService, BleUuid.authCharacteristic);
        ble.readCharacteristic(mac, BleUuid.configService, UUID.randomUUID());
        ble.readDescriptor(mac, BleUuid.configService, BleUuid.configWriteCharacteristic, BleUuid.versionCharacteristic);
        ble.readCharacteristic(mac, BleUuid.batteryService, BleUuid.batteryCharacteristic);
        shadowOf(Looper.getMainLooper()).idle();
        // Eight zero bytes from the auth read, the firmware text from the descriptor read and
        // [100] from the battery read; the random UUID adds nothing.
        assertEquals(Arrays.asList(Arrays.toString(new byte[8]), Arrays.toString("V3.8.0".getBytes()), "[100]"), lastReadWhenHandled);
    }
}
