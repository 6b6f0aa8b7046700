/*
 * Builds a shadow GATT with the CGM service (notify ffe1 with its CCCD, and write ffe2) and the
 * device information service's 2A23, then attaches a Sync-mode DeviceConnection. The test plays
 * the remote side: it calls the worker's GATT callbacks itself and advances the worker looper's
 * clock to force a timeout. It checks the order: MTU request, 2A23 read, notification enable, then
 * the key push as a single write.
 */
package com.pridevan.plugin.ble.link.gatt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.pridevan.plugin.ble.data.BTDeviceInfo;

import java.time.Duration;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

/** The GATT queue: one operation at a time, the next once it completes or times out. */
@RunWith(RobolectricTestRunner.class)
public class IBGattHandlerTest {

    private static final String MAC = "C0:FF:EE:00:00:03";

    /**
     * Expands a 16-bit id into the Bluetooth base UUID, so "2902" becomes
     * 00002902-0000-1000-8000-00805f9b34fb.
     */
    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    @Test
    public void queueMovesOnAfterCompletionAndAfterTimeout() {
        // The shadow creates a BluetoothGatt for the address without any real connect.
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC));
        ShadowBluetoothGatt remote = shadowOf(gatt);
        remote.setGattCallback(new BluetoothGattCallback() { });  // requests go out; this test answers them
        BluetoothGattService cgm = new BluetoothGattService(uuid("ffe0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid("ffe1"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // 2902 is the Client Characteristic Configuration Descriptor, which the queue writes to
        // turn notifications on.
        BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE);
        notify.addDescriptor(cccd);
        cgm.addCharacteristic(notify);
        cgm.addCharacteristic(new BluetoothGattCharacteristic(uuid("ffe2"),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattService deviceInfo = new BluetoothGattService(uuid("180a"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        deviceInfo.addCharacteristic(new BluetoothGattCharacteristic(uuid("2a23"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        remote.addDiscoverableService(cgm);
        remote.addDiscoverableService(deviceInfo);
        // Lets the shadow accept the notification request for ffe1 when the queue enables it.
        remote.allowCharacteristicNotification(notify);
        // Discovery runs first, so the services are in place when BGattService and the worker read
        // them.
        gatt.discoverServices();

        BTDeviceInfo info = new BTDeviceInfo();
        info.setMacAddress(MAC);
        DeviceConnection connection = new DeviceConnection(RuntimeEnvironment.getApplication(), info, ConnectMode.Sync);
        // The connection is told it is connected before the worker exists. createWorker then
        // starts the queue, which is why an MTU request is already current.
        connection.onConnectionStateChanged(MAC, gatt, ConnectState.ConnectGatt);
        connection.createWorker(MAC, gatt, new BGattService(gatt, BluetoothGatt.GATT_SUCCESS));
        IBGattHandler worker = connection.getGattHandler();
        // The package-visible queue and worker handler are read directly to see which operation is
        // in flight.
        GattController queue = worker.mGattEventProcessor;
        ShadowLooper workerLooper = shadowOf(worker.mWorkerHandler.getLooper());

        // The sync flow starts with the MTU request and waits for its answer.
        assertEquals(GattOpType.RequestMtu, queue.currentEvent.getOpType());
        // Answering the MTU request completes it, and the queue moves to the 2A23 read.
        worker.onMtuChanged(gatt, 240, BluetoothGatt.GATT_SUCCESS);
        assertEquals(GattOpType.ReadCharacteristic, queue.currentEvent.getOpType());

        // The 2A23 read is never answered: after 15 s the queue drops it and enables notifications.
        workerLooper.idleFor(Duration.ofSeconds(14));
        assertEquals(GattOpType.ReadCharacteristic, queue.currentEvent.getOpType());
        workerLooper.idleFor(Duration.ofSeconds(1));
        assertEquals(GattOpType.EnableCharacteristic, queue.currentEvent.getOpType());
        // The latest write to the shadow is the CCCD value 01 00.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, remote.getLatestWrittenBytes());

        // Once the CCCD write completes, the key push goes out as one write at the new MTU.
        worker.onDescriptorWrite(gatt, cccd, BluetoothGatt.GATT_SUCCESS);
        assertEquals(GattOpType.WriteCharacteristic, queue.currentEvent.getOpType());
        byte[] push = remote.getLatestWrittenBytes();
        // 71 bytes is 6 bytes of frame overhead plus the 65-byte X9.63 key. That is more than the
        // 20-byte payload of the default 23-byte ATT MTU, so a single write shows the new MTU is
        // used.
        assertEquals(71, push.length);
        // Index 4 is the command byte, after AA, two length bytes and 05.
        assertEquals((byte) 0xDB, push[4]);
        // The worker is released at the end, so the connection's queue is not left in flight.
        connection.clearWorker();
    }
}
