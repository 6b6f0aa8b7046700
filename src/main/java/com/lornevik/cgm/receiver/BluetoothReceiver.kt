/*
 * Receives Bluetooth adapter and device broadcasts and sends each action to its own handler.
 * Adapter on/off changes go to NativeSyncHandler. Bond-state changes go to NativeBindHandler and
 * are then logged. Connection-state changes and discovery completion are only logged, with MAC
 * addresses masked through LogPrivacy. register attaches a new receiver instance to the
 * application context with a filter for the five actions.
 */
package com.lornevik.cgm.receiver

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.lornevik.cgm.plugin.NativeBindHandler
import com.lornevik.cgm.plugin.NativeBondHelper
import com.lornevik.cgm.plugin.NativeSyncHandler
import com.lornevik.cgm.utils.FileLogger
import com.lornevik.cgm.utils.LogPrivacy

class BluetoothReceiver : BroadcastReceiver() {

    companion object {
        /**
         * This is the extra key for the bond reason code; when it is missing,
         * handleBondStateChange reads Int.MIN_VALUE.
         */
        private const val EXTRA_BOND_REASON = "android.bluetooth.device.extra.REASON"

        /**
         * Each call registers a separate receiver instance, so every extra call adds one more
         * delivery of each broadcast.
         */
        fun register(context: Context) {
            val filter = IntentFilter().apply {
                //蓝牙适配器开关状态的改变 STATE
                addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
                //搜索设备广播
                addAction(BluetoothDevice.ACTION_FOUND)
                //搜索完成的广播
                addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
                //监听蓝牙和设备绑定解绑的广播
                addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                //监听连接和解除的广播
                addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
            }
            //注册广播监听广播,不想收到广播时取消,推荐用applicationContext上下文
            context.applicationContext.registerReceiver(BluetoothReceiver(), filter)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Actions outside the five in the filter match no branch and are ignored.
        when (intent.action) {
            //搜索完成
            BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                FileLogger.writeLog("搜索完成")
            }
            //蓝牙状态发生了变化
            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                handleBluetoothStateChange(context, intent)
            }
            //设备搜索回调
            BluetoothDevice.ACTION_FOUND -> {
                handleDeviceFound(intent)
            }
            //设备绑定
            BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                handleBondStateChange(intent)
            }
            //蓝牙连接状态
            BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED -> {
                handleConnectStateChange(context, intent)
            }
        }
    }

    private fun handleDeviceFound(intent: Intent) {
        //bluetoothDevice,可以拿到name和address
        val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        //rssi信息
        val rssi: Short = intent.getShortExtra(
            BluetoothDevice.EXTRA_RSSI,
            Short.MIN_VALUE
        )
        //绑定状态 BLUETOOTH_CONNECT
        val bondState = device!!.bondState
    }

    private fun handleBondStateChange(intent: Intent) {
        // The defaults Int.MAX_VALUE for the new state and Int.MIN_VALUE for the previous state
        // and the reason stand for missing extras; none of them equals a BluetoothDevice BOND_*
        // constant.
        val bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Int.MAX_VALUE)
        val prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, Int.MIN_VALUE)
        val reason = intent.getIntExtra(EXTRA_BOND_REASON, Int.MIN_VALUE)
        val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        // The raw state and reason are forwarded before logging, and the log line adds a readable
        // label for the reason from NativeBondHelper.
        NativeBindHandler.onBondStateChanged(device, bondState, reason)
        FileLogger.writeLog(
            "配对回调 state=$bondState,prev=$prevState,reason=$reason" +
                "(${NativeBondHelper.unbondReasonLabel(reason)}), mac=${LogPrivacy.maskMac(device!!.address)}"
        )
    }

    private fun handleConnectStateChange(context: Context, intent: Intent) {
        val device: BluetoothDevice =
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)!!
        // Int.MIN_VALUE matches no BluetoothProfile STATE_* constant, so a missing state extra
        // writes no log line.
        val state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, Int.MIN_VALUE)
        // Each of the four profile states only writes a log line with the masked address; context
        // is not used here.
        when (state) {
            BluetoothProfile.STATE_CONNECTING -> {
                FileLogger.writeLog("state change:" + LogPrivacy.maskMac(device.address) + " -> connecting")
            }

            BluetoothProfile.STATE_CONNECTED -> {
                FileLogger.writeLog("state change:" + LogPrivacy.maskMac(device.address) + " -> connected")
            }

            BluetoothProfile.STATE_DISCONNECTING -> {
                FileLogger.writeLog("state change:" + LogPrivacy.maskMac(device.address) + " -> disconnecting")
            }

            BluetoothProfile.STATE_DISCONNECTED -> {
                FileLogger.writeLog("state change:" + LogPrivacy.maskMac(device.address) + " -> disconnect")
            }
        }
    }

    private fun handleBluetoothStateChange(context: Context, intent: Intent) {
        // Only STATE_ON and STATE_OFF notify NativeSyncHandler; the turning-on and turning-off
        // states and a missing extra are ignored.
        when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Int.MIN_VALUE)) {
            BluetoothAdapter.STATE_ON -> {
                NativeSyncHandler.notifyBluetoothStateChanged(true)
            }

            BluetoothAdapter.STATE_OFF -> {
                NativeSyncHandler.notifyBluetoothStateChanged(false)
            }
        }
    }
}
