/*
 * Executes gatt requests posted by IBluetoothAdapter on a single looper, so connect, discovery,
 * disconnect and close never overlap. A connect request carries a DeviceConnection and is handed
 * back to the adapter. Every other request carries the BluetoothGatt to act on. Disconnect and
 * close are each followed by a log call, and close also tells the connection listener that the
 * gatt is gone.
 */
package com.pridevan.plugin.ble.link;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pridevan.plugin.ble.link.gatt.DeviceConnection;
import com.pridevan.plugin.ble.link.gatt.IBGattUtils;

/**
 * Runs the gatt requests of IBluetoothAdapter one by one on its looper. The operation is in arg1:
 * 1 connect, 3 discover services, 4 disconnect, 5 close, 7 reconnect.
 */
class GattHandler extends Handler {

    final IBluetoothAdapter owner;

    GattHandler(IBluetoothAdapter owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message message) {
        // A message without an obj is dropped, whatever its arg1.
        if (message == null || message.obj == null) {
            return;
        }
        // Exceptions, including a ClassCastException from an obj of the wrong type, are printed
        // and swallowed, so one bad request does not stop the looper.
        try {
            if (IBluetoothAdapter.MSG_CONNECT_WITH_BLUETOOTH_DEVICE == message.arg1) {// 连接设备
                owner.handleGattConnectRequest((DeviceConnection) message.obj);
                return;
            }
            BluetoothGatt gatt = (BluetoothGatt) message.obj;
            if (IBluetoothAdapter.MSG_DISCOVER_SERVICES == message.arg1) {// 发现服务
                gatt.discoverServices();
            } else if (IBluetoothAdapter.MSG_DISCONNECT == message.arg1) {// 断开连接
                gatt.disconnect();
                owner.logGattDisconnectEvent(gatt);
            } else if (IBluetoothAdapter.MSG_CLOSE_GATT == message.arg1) {// 关闭 gatt
                gatt.close();
                owner.logGattCloseEvent(gatt);
                owner.mConnectionListener.onDeviceClosed(IBGattUtils.getBluetoothDeviceMac(gatt), true);
            } else if (IBluetoothAdapter.MSG_RECONNECT_GATT == message.arg1) {// 重新连接
                gatt.connect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
