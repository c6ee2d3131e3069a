/*
 * Manages GATT links keyed by MAC address string. A caller connects an address, then queues reads
 * and writes on it. enqueue and startNext allow one started operation per address, tracked by
 * busy, and the shared callback turns each GATT answer into an event object from the event
 * package. deliver posts that event on the main looper; for answers to queued operations
 * (characteristic read and write, descriptor read and write) it then starts the next one. A
 * dropped link clears its address from gattMap, operations and busy, so later work for that
 * address is ignored until connect runs again.
 */
package com.melrelix.device.baseblelibaray;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melrelix.device.baseblelibaray.event.CharacteristicChangedEvent;
import com.melrelix.device.baseblelibaray.event.CharacteristicReadEvent;
import com.melrelix.device.baseblelibaray.event.CharacteristicWriteEvent;
import com.melrelix.device.baseblelibaray.event.ConnectionStateEvent;
import com.melrelix.device.baseblelibaray.event.DescriptorReadEvent;
import com.melrelix.device.baseblelibaray.event.ReadRemoteRssiEvent;
import com.melrelix.device.baseblelibaray.event.ServiceDiscoveredEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Holds one GATT link per MAC address. The reads and writes on a link run one at a time in call
 * order: each starts once the event of the one before has been handled, and one that cannot start
 * is dropped. Every callback is posted as an event on EventBus from the main looper.
 */
public class BaseBleManager {
    /**
     * Created lazily by getInstance and shared by all callers.
     */
    private static BaseBleManager instance;

    /**
     * Public and static, so other code can read the links. enqueue drops work for any address not
     * in it, and connection-state handling removes entries whose link went down.
     */
    public static HashMap<String, BluetoothGatt> gattMap = new HashMap<>();

    /** Operations waiting per MAC address, and the addresses whose operation is under way. */
    private final HashMap<String, LinkedList<GattOperation>> operations = new HashMap<>();
    /**
     * An address is in this set from the moment an operation starts successfully until its answer
     * reaches startNext.
     */
    private final HashSet<String> busy = new HashSet<>();
    /**
     * Bound to the main looper, so events and queue changes from the callback run there in the
     * order the callback posted them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Deferred so that the characteristic or descriptor is looked up when the operation runs,
     * against the services known at that time, not when it was queued.
     */
    private interface GattOperation {
        /** Returns false when the operation cannot start. */
        boolean start(BluetoothGatt gatt);
    }

    /**
     * synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized BaseBleManager getInstance() {
        if (instance == null) {
            instance = new BaseBleManager();
        }
        return instance;
    }

    public void connect(Context context, String macAddress) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Clears the address's queue and busy mark first, so work left over from an earlier link
        // does not run on the new one.
        operations.remove(macAddress);
        busy.remove(macAddress);
        // autoConnect is false. getRemoteDevice throws IllegalArgumentException for a malformed
        // address. Any previous gatt stored for the address is replaced in the map.
        gattMap.put(macAddress, bluetoothManager.getAdapter().getRemoteDevice(macAddress).connectGatt(context, false, callback));
    }

    /**
     * Only asks the link to close; the map entry stays until onConnectionStateChange reports the
     * drop. An unknown address does nothing.
     */
    public void disconnect(String macAddress) {
        BluetoothGatt gatt = gattMap.get(macAddress);
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public void readCharacteristic(String macAddress, final UUID service, final UUID characteristic) {
        enqueue(macAddress, new GattOperation() {
            @Override
            public boolean start(BluetoothGatt gatt) {
                BluetoothGattCharacteristic c = findCharacteristic(gatt, service, characteristic);
                // A missing characteristic or a refused read returns false, so startNext drops
                // this operation and tries the next one.
                return c != null && gatt.readCharacteristic(c);
            }
        });
    }

    public void writeCharacteristic(String macAddress, final UUID service, final UUID characteristic, final byte[] value) {
        enqueue(macAddress, new GattOperation() {
            @Override
            public boolean start(BluetoothGatt gatt) {
                BluetoothGattCharacteristic c = findCharacteristic(gatt, service, characteristic);
                // setValue must succeed before the write is issued.
                return c != null && c.setValue(value) && gatt.writeCharacteristic(c);
            }
        });
    }

    public void readDescriptor(String macAddress, final UUID service, final UUID characteristic, final UUID descriptor) {
        enqueue(macAddress, new GattOperation() {
            @Override
            public boolean start(BluetoothGatt gatt) {
                BluetoothGattDescriptor d = findDescriptor(gatt, service, characteristic, descriptor);
                return d != null && gatt.readDescriptor(d);
            }
        });
    }

    /**
     * Also turns on the characteristic's notifications, since these writes set the notification
     * descriptor.
     */
    public void writeDescriptor(String macAddress, final UUID service, final UUID characteristic, final UUID descriptor, final byte[] value) {
        enqueue(macAddress, new GattOperation() {
            @Override
            public boolean start(BluetoothGatt gatt) {
                BluetoothGattDescriptor d = findDescriptor(gatt, service, characteristic, descriptor);
                if (d == null) {
                    return false;
                }
                // Notifications are enabled on the phone's side before the descriptor write,
                // whether or not that write then starts.
                gatt.setCharacteristicNotification(d.getCharacteristic(), true);
                return d.setValue(value) && gatt.writeDescriptor(d);
            }
        });
    }

    private BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, UUID service, UUID characteristic) {
        BluetoothGattService gattService = gatt.getService(service);
        // Null when the service is absent, for example before service discovery.
        return gattService == null ? null : gattService.getCharacteristic(characteristic);
    }

    private BluetoothGattDescriptor findDescriptor(BluetoothGatt gatt, UUID service, UUID characteristic, UUID descriptor) {
        BluetoothGattCharacteristic c = findCharacteristic(gatt, service, characteristic);
        return c == null ? null : c.getDescriptor(descriptor);
    }

    private void enqueue(String macAddress, GattOperation operation) {
        // Without a link the operation is dropped, not kept for later.
        if (!gattMap.containsKey(macAddress)) {
            return;
        }
        LinkedList<GattOperation> queue = operations.get(macAddress);
        if (queue == null) {
            queue = new LinkedList<>();
            operations.put(macAddress, queue);
        }
        queue.add(operation);
        // If an operation is under way this one waits; deliver starts it after the current answer
        // arrives.
        if (!busy.contains(macAddress)) {
            startNext(macAddress);
        }
    }

    private void startNext(String macAddress) {
        // Cleared first so that, if nothing starts, the address counts as idle and the next
        // enqueue starts its operation at once.
        busy.remove(macAddress);
        LinkedList<GattOperation> queue = operations.get(macAddress);
        BluetoothGatt gatt = gattMap.get(macAddress);
        // Operations that fail to start are discarded one after another, and the first one that
        // starts marks the address busy. For a queue of [read of an absent characteristic, write],
        // the read is polled and dropped and the write starts.
        while (gatt != null && queue != null && !queue.isEmpty()) {
            if (queue.poll().start(gatt)) {
                busy.add(macAddress);
                return;
            }
        }
    }

    /**
     * Posts the event (if any) on the main looper; an answer to a queued operation then lets the
     * next one start.
     */
    private void deliver(final BluetoothGatt gatt, final Object event, final boolean operationDone) {
        // Posting keeps events and queue advances on the main looper, in callback order.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (event != null) {
                    EventBus.getDefault().post(event);
                }
                if (operationDone) {
                    // The address comes from the gatt's device, which is the same key used in
                    // gattMap and operations.
                    startNext(gatt.getDevice().getAddress());
                }
            }
        });
    }

    /**
     * One callback object serves every link; the gatt argument tells the links apart.
     */
    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The cleanup below runs only when this gatt is still the map's entry for the
                    // address. That way a late callback from a link that connect replaced cannot
                    // wipe the new link's queue.
                    String macAddress = gatt.getDevice().getAddress();
                    // A link that goes down leaves the map and drops its waiting operations.
                    if ((status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED)
                            && gattMap.get(macAddress) == gatt) {
                        gattMap.remove(macAddress);
                        operations.remove(macAddress);
                        busy.remove(macAddress);
                    }
                    // Posted for every state change, failures included, and after any cleanup, so
                    // subscribers already see the link gone from gattMap.
                    EventBus.getDefault().post(new ConnectionStateEvent(gatt, status, newState));
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Discovery is not a queued operation, so it does not start the next one.
            deliver(gatt, new ServiceDiscoveredEvent(gatt, status), false);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed read still ends the operation; its status travels in the event.
            deliver(gatt, new CharacteristicReadEvent(gatt, characteristic, status), true);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            deliver(gatt, new CharacteristicWriteEvent(gatt, characteristic, status), true);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            deliver(gatt, new CharacteristicChangedEvent(gatt, characteristic), false);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Unlike the other answers, the descriptor read event carries no status.
            deliver(gatt, new DescriptorReadEvent(gatt, descriptor), true);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // A descriptor write posts no event; its answer only lets the next operation start.
            deliver(gatt, null, true);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // RSSI readings are not queued here, so the queue is not advanced.
            deliver(gatt, new ReadRemoteRssiEvent(gatt, rssi, status), false);
        }
    };
}
