/*
 * Base for tests that run a tag end to end. Before each test it resets the manager singleton and
 * the static maps, turns BLE on, builds ConnectService, makes binding to it return its binder,
 * then starts the service. After each test it stops scanning and destroys the service. It acts as
 * both the manager listener and the device listener, recording each call as one line in heard, and
 * provides discover and connect to get a tag listed or linked.
 */
package com.melrelix.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.melrelix.device.baseblelibaray.BaseBleManager;
import com.melrelix.device.enums.DeviceLinkStatus;
import com.melrelix.device.enums.InstrucIndex;
import com.melrelix.device.service.ConnectService;
import com.melrelix.device.stubs.TagStandIn;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part (BLE on, ConnectService created and bound), static state reset, and one
 * recorder for what both listeners hear.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TagTestSupport implements MinewDeviceManagerListener, MinewDeviceListener {
    /**
     * Listener calls in arrival order, one line each; tests compare whole lists or clear the list
     * first.
     */
    protected final List<String> heard = new ArrayList<>();
    protected Application app;
    protected MinewDeviceManager manager;
    protected ServiceController<ConnectService> service;

    @Before
    public void startHost() throws Exception {
        // The manager keeps its instance in the static field single; clearing it makes getInstance
        // build a new manager with this test's application.
        Field single = MinewDeviceManager.class.getDeclaredField("single");
        single.setAccessible(true);
        single.set(null, null);
        // Both maps are static and would otherwise carry devices and links over from an earlier
        // test.
        ConnectService.mMinewDevicesMap.clear();
        BaseBleManager.gattMap.clear();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        manager = MinewDeviceManager.getInstance(app);
        manager.setMinewDeviceManagerListener(this);
        service = Robolectric.buildService(ConnectService.class).create();
        // Robolectric hands this binder to bindService calls for ConnectService, so startService
        // binds to the live service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectService.class), service.get().onBind(null));
        manager.startService();
        // Idling delivers the binding before any test code runs.
        idleFor(0);
        // Registering subscribes this object to SubscriberExceptionEvent, so a handler that throws
        // shows up in heard.
        EventBus.getDefault().register(this);
    }

    @After
    public void stopHost() {
        EventBus.getDefault().unregister(this);
        // Stopping the scan here means no scan callback outlives the test.
        manager.stopScan();
        service.destroy();
    }

    /** EventBus only logs a handler that throws; the recorder hears it too. */
    @Subscribe
    public void onSubscriberException(SubscriberExceptionEvent event) {
        heard.add("thrown " + event.throwable);
    }

    /** The tag as the scan lists it, with this recorder as its listener. */
    protected InMinewDevice discover(TagStandIn tag, int serviceUuid) {
        // The last scanned device is this tag only if its advertisement adds it; a bound tag or an
        // unlisted UUID is not added.
        manager.startScan();
        tag.advertise(serviceUuid, 90, -60);
        InMinewDevice device = (InMinewDevice) MinewDeviceManager.scannedDevices.get(MinewDeviceManager.scannedDevices.size() - 1);
        device.setMinewDeviceListener(this);
        manager.stopScan();
        return device;
    }

    protected InMinewDevice connect(TagStandIn tag) {
        InMinewDevice device = discover(tag, 0x1802);
        manager.connect(device);
        idleFor(0);
        return device;
    }

    protected static void idleFor(double seconds) {
        // Seconds become whole milliseconds by truncation, so 7.9 gives 7900 ms; the main looper's
        // clock moves that far and runs the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    protected static String macs(List<MinewDevice> devices) {
        // Each mac is prefixed with a space, so an empty list yields an empty string and the
        // recorded line is the bare word.
        StringBuilder text = new StringBuilder();
        for (MinewDevice device : devices) {
            text.append(' ').append(((InMinewDevice) device).getMacAddress());
        }
        return text.toString();
    }

    @Override
    public void onAppearDevices(List<MinewDevice> devices) {
        heard.add("appear" + macs(devices));
    }

    @Override
    public void onDisappearDevices(List<MinewDevice> devices) {
        heard.add("disappear" + macs(devices));
    }

    @Override
    public void onRangeDevices(List<MinewDevice> devices) {
        heard.add("range" + macs(devices));
    }

    @Override
    public void onDeviceChangeStatus(MinewDevice device, DeviceLinkStatus status) {
        heard.add(status + " " + ((InMinewDevice) device).getMacAddress());
    }

    @Override
    public void onUpdateBindDevice(List<MinewDevice> devices) {
        heard.add("bound" + macs(devices));
    }

    @Override
    public void onUpdateValue(MinewDevice device, MinewDeviceValue value) {
        // Value lines look like "ValueIndex_Battery 77".
        heard.add(value.getIndex() + " " + value.getStringValue());
    }

    @Override
    public void onSendData(MinewDevice device, InstrucIndex index, boolean success) {
        heard.add(index + " " + success);
    }

    @Override
    public void onReceiveInstructionfromDevice(InstrucIndex index, MinewDevice device) {
        heard.add(index + " " + ((InMinewDevice) device).getMacAddress());
    }
}
