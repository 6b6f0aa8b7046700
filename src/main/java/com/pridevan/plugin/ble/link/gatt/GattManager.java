/*
 * Serializes Bluetooth LE GATT connections through one process-wide instance and receives every
 * GATT callback for the devices it connects. requestConnect queues DeviceConnection objects, and
 * only the queue head (currentDevice) is being connected at any time. Once a link is up, the
 * manager checks the bond state. It either waits for bonding or sleeps the retry policy's service
 * delay and then starts service discovery. A successful discovery moves the queue on to the next
 * device and hands the services to that device's worker. Connect, discovery and bond-check timers
 * run on a private HandlerThread. State is shared through several maps: deviceWorkers is keyed by
 * the colon-free upper-case address, while pendingGatts and bondingGatts are keyed by
 * IBGattUtils.formatMapKey. Turning the adapter off pushes every live connection through the
 * abnormal-disconnect path.
 */
package com.pridevan.plugin.ble.link.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.pridevan.plugin.ble.device.logic.GattClientManager;
import com.pridevan.plugin.ble.link.AdapterStateRegistry;
import com.pridevan.plugin.ble.link.ConnectionListener;
import com.pridevan.plugin.ble.link.IBluetoothAdapter;
import com.pridevan.plugin.ble.link.log.BleLogManager;
import com.pridevan.plugin.ble.link.log.BleLogger;
import com.pridevan.plugin.ble.link.log.LogType;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListMap;

import static com.pridevan.plugin.ble.link.log.BleLogger.DEBUG_LEVEL_GENERAL;
import static com.pridevan.plugin.ble.link.log.BleLogger.DEBUG_LEVEL_SUPREME;
import static com.pridevan.plugin.ble.link.log.LogType.Abnormal_Disconnect;
import static com.pridevan.plugin.ble.link.log.LogType.Connect_State_Change;
import static com.pridevan.plugin.ble.link.log.LogType.Gatt_Message;
import static com.pridevan.plugin.ble.link.log.LogType.Gatt_Service;
import static com.pridevan.plugin.ble.link.log.LogType.Operating_Msg;
import static com.pridevan.plugin.ble.link.log.LogType.Warning_Message;

/**
 * 蓝牙设置连接管理器
 */
public class GattManager extends BluetoothGattCallback implements ConnectionListener {
    /**
     * Holds the gatts that must finish bonding before service discovery, keyed by
     * IBGattUtils.formatMapKey(address). waitForBonding adds entries, and they are removed on
     * BOND_BONDED, on BOND_NONE or by clearBondWait. onBondStateChanged ignores any device that
     * has no entry here.
     */
    final Map bondingGatts = new ConcurrentSkipListMap();
    /**
     * Holds the posted BondCheckTask for each bonding key. cancelBondWait removes the entry and
     * unposts the task together, so this map tracks at most one pending check per device.
     */
    final Map bondTimeouts = new ConcurrentSkipListMap();
    private static final String TAG = GattManager.class.getSimpleName();
    /**
     * Created lazily by the synchronized getInstance, so the constructor's thread start and
     * adapter registration happen once.
     */
    private static GattManager INSTANCE;

    /**
     * The head of this queue is the device being connected. requestConnect adds currentDevice
     * before connecting it, and pollNextDevice removes it only when the queue advances. Addresses
     * are compared case-insensitively, and a second request for a queued address is rejected.
     */
    private Queue connectQueue = new ConcurrentLinkedQueue();
    /**
     * Timeouts, deferred connect requests and StopDiscoveryTask are all posted to this thread's
     * looper, so they run one at a time, off the GATT callback thread.
     */
    private HandlerThread workerThread = new HandlerThread(TAG, android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
    private Handler handler;
    /**
     * Lookups scan the keys with equalsIgnoreCase, so a stored key is found whatever its letter
     * case.
     */
    private Map pendingGatts;//保存manager 尝试连接的gatt
    /**
     * Keyed by the address with colons stripped and upper-cased, for example "aa:bb:cc:dd:ee:ff"
     * becomes "AABBCCDDEEFF". Every GATT callback finds its DeviceConnection through this key.
     */
    private Map deviceWorkers;
    /**
     * Holds one posted Runnable per device key, either a connect timeout or a discovery timeout.
     * Scheduling either kind unposts whatever is stored for that key first.
     */
    private Map timeoutTasks;//最大值连接时间
    /**
     * Always the connection at the head of connectQueue. It is null once pollNextDevice finds the
     * queue drained.
     */
    DeviceConnection currentDevice;//当前连接设备

    private GattManager() {
        // The thread has to be started before getLooper is called, because HandlerThread.getLooper
        // returns null for a thread that is not alive.
        this.workerThread.start();
        this.handler = new Handler(workerThread.getLooper());
        this.pendingGatts = new ConcurrentSkipListMap();
        this.deviceWorkers = new ConcurrentSkipListMap();
        this.timeoutTasks = new ConcurrentSkipListMap();
        //注册蓝牙开关变化广播
        AdapterStateRegistry.register(new AdapterStateHandler(this));
    }

    /**
     * 设置最大连接时间
     *
     * @param gatt
     */
    private boolean scheduleConnectTimeout(BluetoothGatt gatt) {
        // Posts a ConnectTimeoutTask after the worker's retry-policy connect timeout, or 60000 ms
        // when no worker is registered. Returns false when no MAC can be read from the gatt.
        String mac = IBGattUtils.getBluetoothDeviceMac(gatt);
        if (mac == null) {
            log(null, Warning_Message, "failed to add connection timeout with device,is null.");
            return false;
        }
        String key = mac.replace(":", "").toUpperCase();
        ConnectTimeoutTask timeoutTask = new ConnectTimeoutTask(this, mac, gatt);

        // Unposting the earlier runnable for this key means only the newest deadline can fire. For
        // example, a reconnect 20 s into a 60 s timer starts a fresh 60 s window.
        if (timeoutTasks.get(key) != null) {
            handler.removeCallbacks((Runnable) timeoutTasks.get(key));
        }
        // The worker lookup only succeeds because connectDevice registers the worker before
        // calling connectGatt. Without that, the 60000 ms default would apply.
        long connectTimeout = getConnectTimeout(gatt);
        handler.postDelayed(timeoutTask, connectTimeout);
        timeoutTasks.put(key, timeoutTask);
        return true;
    }

    /**
     * Unposts the stored task but leaves its map entry, which the next schedule call overwrites.
     * Both successful and failed discovery call this first.
     */
    private void cancelTimeoutTask(BluetoothGatt gatt) {
        String mac = IBGattUtils.getBluetoothDeviceMac(gatt);
        if (mac == null) {
            log(null, Warning_Message, "failed to remove timeout runnable with device,is null.");
            return;
        }
        String key = mac.replace(":", "").toUpperCase();
        if (timeoutTasks.get(key) != null) {
            handler.removeCallbacks((Runnable) timeoutTasks.get(key));
        }
    }

    /**
     * 从连接队列中移除该设备
     *
     * @param forDevice
     */
    private void removeFromConnectQueue(String forDevice) {
        // Nothing to do on an empty queue. This also covers a device that was never queued.
        if (connectQueue == null || connectQueue.size() == 0) {
            return;
        }
        // Only the first case-insensitive address match is removed. If that match is the head,
        // pollNextDevice's later remove(currentDevice) finds nothing and just peeks the next
        // entry.
        DeviceConnection worker = findQueuedDevice(forDevice);
        if (worker != null) {
            connectQueue.remove(worker);
        } else {
            String msg = "failed to remove device from connecting queue:" + connectQueue.toString() + "; key=" + forDevice;
            log(forDevice, Warning_Message, msg, DEBUG_LEVEL_SUPREME);
        }
    }

    /**
     * Normalizes the key the same way putDeviceWorker does. Returns the removed connection, or
     * null for an empty address or an unknown device.
     */
    private DeviceConnection removeDeviceWorker(String forDevice) {
        if (!TextUtils.isEmpty(forDevice) && deviceWorkers != null) {
            String key = forDevice.replace(":", "").toUpperCase();
            return (DeviceConnection) deviceWorkers.remove(key);
        }
        return null;
    }

    /**
     * Moves the queue on only when `from` is the current device. Returns true when a next
     * connection was started immediately or posted for later. It is called after services are
     * found, after a device closes and after gatt creation fails.
     */
    public boolean connectNextDevice(String from) {
        if (handler == null) {
            return false;
        }
        if (TextUtils.isEmpty(from) || currentDevice == null || TextUtils.isEmpty(currentDevice.getDeviceAddress())) {
            return false;
        }

        // Late callbacks from a device that is no longer current are refused here, so they cannot
        // skip over the connection in progress.
        if (!from.equalsIgnoreCase(currentDevice.getDeviceAddress())) {
            log("request connect next device from [" + from + "]; current connecting device[" + currentDevice.getDeviceAddress() + "]", DEBUG_LEVEL_GENERAL);
            return false;
        }
        // pollNextDevice drops the finished head and peeks the next entry without removing it, so
        // the new current device stays at the head while it connects.
        currentDevice = pollNextDevice();
        if (currentDevice == null) {
            return false;
        }
        // The interval is read from the newly current device. A value of 0 connects on the calling
        // thread; otherwise the request is posted to the worker thread. For example, an interval
        // of 3000 starts ConnectRequestTask 3 s later, and a device without device info yields -1,
        // which also takes the posted branch.
        if (getConnectionInterval() == 0) {
            String msg = "#sendConnectRequest=" + currentDevice.getDeviceAddress() + "; interval=" + getConnectionInterval();
            log(currentDevice.getDeviceAddress(), Operating_Msg, msg, DEBUG_LEVEL_SUPREME);
            connectDevice(currentDevice);
        } else {
            ConnectRequestTask connectRequestTask = new ConnectRequestTask(this);
            handler.postDelayed(connectRequestTask, getConnectionInterval());
        }
        return true;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Forwards the notification to the per-device GATT handler found by MAC. With no worker or
        // handler it only logs, and the read, write, descriptor, MTU and RSSI callbacks below do
        // the same.
        DeviceConnection worker = getWorkerByGatt(gatt);
        if (worker != null && worker.getGattHandler() != null) {
            worker.getGattHandler().onCharacteristicChanged(gatt, characteristic);
        } else {
            String device = IBGattUtils.getBluetoothDeviceMac(gatt);
            String text = "failed to invoked onCharacteristicChanged,no worker!" + device;
            log(device, Warning_Message, text);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        DeviceConnection worker = getWorkerByGatt(gatt);
        if (worker != null && worker.getGattHandler() != null) {
            worker.getGattHandler().onCharacteristicRead(gatt, characteristic, status);
        } else {
            String device = IBGattUtils.getBluetoothDeviceMac(gatt);
            String text = "failed to invoked onCharacteristicRead,no worker!" + device;
            log(device, Warning_Message, text);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        DeviceConnection worker = getWorkerByGatt(gatt);
        if (worker != null && worker.getGattHandler() != null) {
            worker.getGattHandler().onCharacteristicWrite(gatt, characteristic, status);
        } else {
            String device = IBGattUtils.getBluetoothDeviceMac(gatt);
            String text = "failed to invoked onCharacteristicWrite,no worker!" + device;
            log(device, Warning_Message, text);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

        // Events for gatts without a registered worker are logged and dropped, and the gatt is not
        // closed here.
        DeviceConnection worker = getWorkerByGatt(gatt);
        if (worker == null) {
            String msg = "undefine connection state change event,device=[" + IBGattUtils.getBluetoothDeviceMac(gatt) + "]";
            log(null, Warning_Message, msg);
            return;
        }
        // The address is taken as reported by the device, in its original case; the helpers below
        // normalize it as needed.
        String forDevice = gatt.getDevice().getAddress();
        String msg = IBGattUtils.formatConnectStateMsg(gatt, status, newState, gatt.getDevice().getAddress());
        log(forDevice, Connect_State_Change, msg);
        // Only GATT_SUCCESS together with STATE_CONNECTED counts as progress. Every other pair is
        // handled as an abnormal disconnect, for example status 133 with newState 0, or success
        // with STATE_DISCONNECTED.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            // The worker learns about the link before bond handling and discovery begin, so it
            // sees ConnectGatt ahead of any service result.
            worker.onConnectionStateChanged(forDevice, gatt, ConnectState.ConnectGatt);
            handleServicesDiscovery(forDevice, gatt, worker);
            return;
        }
        onAbnormalDisconnect(forDevice, gatt, worker);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        DeviceConnection worker = getWorkerByGatt(gatt);
        if (worker != null && worker.getGattHandler() != null) {
            worker.getGattHandler().onDescriptorWrite(gatt, descriptor, status);
        } else {
            String device = IBGattUtils.getBluetoothDeviceMac(gatt);
            String text = "failed to invoked onDescriptorWrite,no worker!" + device;
            log(device, Warning_Message, text);
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        DeviceConnection worker = getWorkerByGatt(gatt);
        if (worker != null && worker.getGattHandler() != null) {
            worker.getGattHandler().onMtuChanged(gatt, mtu, status);
        } else {
            String device = IBGattUtils.getBluetoothDeviceMac(gatt);
            String text = "failed to invoked onMtuChanged,no worker!" + device;
            log(device, Warning_Message, text);
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        DeviceConnection worker = getWorkerByGatt(gatt);
        if (worker != null && worker.getGattHandler() != null) {
            worker.getGattHandler().onReadRemoteRssi(gatt, rssi, status);
        } else {
            String device = IBGattUtils.getBluetoothDeviceMac(gatt);
            String text = "failed to invoked onReadRemoteRssi,no worker!" + device;
            log(device, Warning_Message, text);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // The connect or discovery timer is no longer needed once discovery reports, whether it
        // succeeded or failed.
        cancelTimeoutTask(gatt);
        String device = IBGattUtils.getBluetoothDeviceMac(gatt);
        // BGattService wraps the gatt and status, and its isDiscovered result decides between the
        // failure branch and the success branch.
        BGattService gatService = new BGattService(gatt, status);
        if (!gatService.isDiscovered()) {
            DeviceConnection worker = getWorkerByGatt(gatt);
            String msg = "#onServicesDiscovered.Failed{" + IBGattUtils.formatServices(gatt.getServices()) + "}; status=" + status + "; worker=" + worker;
            BleLogManager.getInstance().log(device, Warning_Message, true, msg, null);
            // A worker gets the full abnormal-disconnect path. Without one, only the stored gatt
            // is closed.
            if (worker != null) {
                onAbnormalDisconnect(device, gatt, worker);
            }
            closeGattByKey(device, gatt, false);
            return;
        }
        logCharacteristics(device, gatService);
        String msg = "service{" + IBGattUtils.formatServiceValue(gatService.getServices()) + "}; status=" + status;
        BleLogManager.getInstance().log(device, Gatt_Service, true, msg, null);
        // The queue moves on as soon as services arrive, before this device's worker is set up, so
        // the next device's connect overlaps this device's setup.
        connectNextDevice(device);

        DeviceConnection worker = getWorkerByGatt(gatt);
        if (worker != null) {
            // Hands the discovered services to the worker, which builds its per-device handling
            // from them.
            worker.createWorker(device, gatt, gatService);
        } else {
            logMessage("failed to invoked onServiceDiscoverResults,unregister.", DEBUG_LEVEL_SUPREME);
            // With no worker left for this gatt, the connection is closed rather than kept unused.
            closeGattByKey(device, gatt, false);
        }
    }

    /**
     * 延时后发现服务
     *
     * @param forDevice
     * @param gatt
     * @param connection
     */
    final void discoverServicesAfterDelay(final String forDevice, BluetoothGatt gatt, DeviceConnection connection) {
        // Runs on whichever thread called in, and Thread.sleep blocks that thread for the whole
        // delay. The suspended flag lets this run once per connection, until onAbnormalDisconnect
        // clears it.
        if (connection == null || gatt == null) {
            return;
        }
        // A cancellation that arrives before the delay drops any bond wait, disconnects, and
        // releases the stored gatt.
        if (connection.isUserCancelled()) {
            clearBondWait(forDevice);
            disconnectDevice(gatt, forDevice, false);
            closeGattByKey(forDevice, gatt, false);
            return;
        }

        // The suspended flag acts as a "discovery already started" latch, so a second call for the
        // same connection does nothing.
        if (!connection.isSuspended()) {
            connection.setSuspended(true);
            long delayTime = getServiceDelay(gatt);
            // A delay of 0 or less discovers right away. No discovery timeout is posted on this
            // path, and the connect timer was already cancelled in handleServicesDiscovery.
            if (delayTime <= 0) {
                String msg = "no service delay time setting,forDevice=[" + forDevice + "]";
                log(forDevice, Warning_Message, msg, DEBUG_LEVEL_SUPREME);
                IBluetoothAdapter.getInstance().discoverGattService(gatt, forDevice);
                return;
            }
            try {
                logMessage("try to discover service:" + forDevice + "; delayTime =" + delayTime, DEBUG_LEVEL_SUPREME);
                // Reached from onConnectionStateChange, this sleep holds up the GATT callback
                // thread, and further callbacks for this manager wait behind it.
                Thread.sleep(delayTime);
                // Checked again because the user may cancel during the sleep.
                if (connection.isUserCancelled()) {
                    String msg = "no permission to discover servie,it was cancelled by user on delay time=[" + forDevice + "]";
                    log(forDevice, Warning_Message, msg, DEBUG_LEVEL_SUPREME);
                    disconnectDevice(gatt, forDevice, false);
                    closeGattByKey(forDevice, gatt, false);
                    return;
                }
                // The discovery timeout takes over this device's timeoutTasks slot before the
                // request goes out, so a discovery that never answers is still bounded.
                scheduleServiceDiscoveryTimeout(gatt);
                IBluetoothAdapter.getInstance().discoverGattService(gatt, forDevice);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                String msg = "failed to discover service,has exception:" + ex.toString();
                log(null, Warning_Message, msg);
                closeGattByKey(forDevice, gatt, false);
            }
        }
    }

    /**
     * Acts only on a non-empty queue, and leaves currentDevice as it was.
     */
    public void clearConnectQueue() {
        if (connectQueue != null && !connectQueue.isEmpty()) {
            connectQueue.clear();
            connectQueue = new ConcurrentLinkedQueue();
            log(null, Operating_Msg, "remove all connection request.");
        }
    }

    /**
     * Synchronized so that concurrent first calls cannot build two managers, which would mean two
     * worker threads and two adapter registrations.
     */
    public static synchronized GattManager getInstance() {
        return INSTANCE == null ? (INSTANCE = new GattManager()) : INSTANCE;
    }

    /**
     * @param deviceAddr 蓝牙设置mac地址
     * @param connection DeviceConnection object.
     * @return true connected device,or not.
     */
    public synchronized boolean requestConnect(String deviceAddr, DeviceConnection connection) {
        // Connects immediately only when the queue is empty, otherwise it queues the request.
        // Returns true only when a connect was started now. For example, A then B: A connects and
        // returns true, B is queued and returns false, and when A's services are found
        // connectNextDevice(A) starts B.
        if (TextUtils.isEmpty(deviceAddr) || connection == null) {
            String msg = "failed to send device connect request,it was null:" + deviceAddr;
            log(deviceAddr, Warning_Message, msg);
            return false;
        }

        // Every request, queued or not, gets this manager as its GATT callback.
        connection.setGattCallback(this);
        if (connectQueue.isEmpty() || connectQueue.size() == 0) {
            BleLogger.log(this, "connecting device now >> " + deviceAddr, DEBUG_LEVEL_GENERAL);
            currentDevice = connection;
            connectQueue.add(currentDevice);
            return connectDevice(currentDevice);
        }

        // A second request for an address already in the queue is logged and dropped.
        if (findQueuedDevice(deviceAddr) == null) {
            connectQueue.add(connection);
            String msg = "waiting for connect,queue=[" + IBGattUtils.getConnectionQueueValue(connectQueue) + "]";
            log(deviceAddr, Warning_Message, msg);
        } else {
            String msg = "no permission to add device in queue again,is exist :" + deviceAddr;
            log(deviceAddr, Warning_Message, msg);
        }
        return false;
    }

    @Override
    public void onConnectNotify(String deviceAddress, BluetoothGatt gatt, boolean connecting) {
        // A null gatt while not connecting means gatt creation failed. The worker registered in
        // connectDevice is dropped and the queue moves on, which takes effect only if this device
        // is current.
        if (gatt == null && !connecting) {
            removeDeviceWorker(deviceAddress);
            String msg = "failed to create gatt obj,is null..." + deviceAddress;
            log(deviceAddress, Warning_Message, msg);
            connectNextDevice(deviceAddress);
            return;
        }
        // Any other combination involving a null gatt or no connection attempt is ignored.
        if (gatt == null || !connecting) {
            return;
        }
        // The timeout is armed and the gatt stored before the worker hears Connecting. This way a
        // timeout or close can find the gatt even if the worker reacts immediately.
        scheduleConnectTimeout(gatt);
        putPendingGatt(deviceAddress, gatt);
        DeviceConnection worker = getWorkerByGatt(gatt);
        if (worker == null) {
            String msg = "failed to callback connecting notify,forDevice=[" + IBGattUtils.getBluetoothDeviceMac(gatt) + "]";
            log(null, Warning_Message, msg);
            return;
        }
        worker.onConnectionStateChanged(deviceAddress, gatt, ConnectState.Connecting);
    }

    /**
     * Strips colons from both sides and compares case-insensitively. For example,
     * "aa:bb:cc:dd:ee:ff" matches a stored "AA:BB:CC:DD:EE:FF".
     */
    public boolean hasPendingGatt(String deviceAddress) {
        if (TextUtils.isEmpty(deviceAddress) || pendingGatts == null || pendingGatts.size() == 0) {
            return false;
        }

        String key = IBGattUtils.formatMapKey(deviceAddress).replace(":", "");
        for (Object device : pendingGatts.keySet().toArray()) {
            String pendingKey = IBGattUtils.formatMapKey((String) device).replace(":", "");
            if (pendingKey.equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the stored key case-insensitively so that removal works despite case differences. With
     * no match, it removes forDevice as given, which changes nothing.
     */
    protected void removePendingGatt(String forDevice) {
        if (!TextUtils.isEmpty(forDevice) && pendingGatts != null && pendingGatts.size() != 0) {
            String key = forDevice;
            for (Object device : pendingGatts.keySet().toArray()) {
                String dev = (String) device;
                if (dev.equalsIgnoreCase(forDevice)) {
                    key = dev;
                }
            }
            pendingGatts.remove(key);
        }
    }


    /**
     * Uses the worker's retry-policy value, with 120000 ms as the fallback.
     */
    private long getServiceDiscoveryTimeout(BluetoothGatt gatt) {
        DeviceConnection worker = getWorkerByGatt(gatt);
        if (worker != null) {
            return worker.getRetryPolicy().getServiceDiscoveryTimeout();
        }
        return 2 * 60 * 1000;
    }

    /**
     * Scans a snapshot array, so concurrent adds or removals do not break the loop. Null entries
     * and null addresses are skipped.
     */
    private DeviceConnection findQueuedDevice(String deviceAddr) {
        if (TextUtils.isEmpty(deviceAddr)) {
            return null;
        }
        if (connectQueue == null || connectQueue.isEmpty()) {
            return null;
        }

        for (Object worker : connectQueue.toArray()) {
            DeviceConnection queued = (DeviceConnection) worker;
            if (queued != null && queued.getDeviceAddress() != null && deviceAddr.equalsIgnoreCase(queued.getDeviceAddress())) {
                return queued;
            }
        }
        return null;
    }

    @Override
    public void onDeviceClosed(String deviceAddr, boolean gattConnected) {
        if (gattConnected) {
            removePendingGatt(deviceAddr);
        }
        connectNextDevice(deviceAddr);
    }

    /**
     * Same as scheduleConnectTimeout but with a DiscoveryTimeoutTask. Because both share one slot
     * per key, posting this one unposts a connect timeout that is still pending.
     */
    private boolean scheduleServiceDiscoveryTimeout(BluetoothGatt gatt) {
        String mac = IBGattUtils.getBluetoothDeviceMac(gatt);
        if (mac == null) {
            log(null, Warning_Message, "failed to add service discovery timeout with device,is null.");
            return false;
        }
        DiscoveryTimeoutTask timeoutTask = new DiscoveryTimeoutTask(this, mac, gatt);
        String key = mac.replace(":", "").toUpperCase();
        if (timeoutTasks.get(key) != null) {
            handler.removeCallbacks((Runnable) timeoutTasks.get(key));
        }
        long discoveryTimeout = getServiceDiscoveryTimeout(gatt);
        handler.postDelayed(timeoutTask, discoveryTimeout);
        timeoutTasks.put(key, timeoutTask);
        return true;
    }

    /**
     * disconnecte device gatt.
     *
     * @param gatt
     */
    public boolean disconnectDevice(BluetoothGatt gatt, String forDevice, boolean canceled) {
        // The device leaves the queue first, so a pending request for it cannot be started later.
        removeFromConnectQueue(forDevice);
        if (gatt == null) {
            //没有传入gatt,关闭保存的gatt
            closeGattByKey(forDevice, getPendingGatt(forDevice), true);
            return true;
        } else {
            IBluetoothAdapter.getInstance().disconnectGatt(gatt, forDevice);
        }
        return true;
    }

    /**
     * Uses the worker's retry-policy service delay, with 1000 ms as the fallback.
     */
    private long getServiceDelay(BluetoothGatt gatt) {
        DeviceConnection worker = getWorkerByGatt(gatt);
        if (worker != null) {
            return worker.getRetryPolicy().getServiceDelay();
        }
        return 1 * 1000;
    }

    final void postServiceDiscoveryTimeout(String device, BluetoothGatt gatt) {
        // Only logs the gatt; nothing is scheduled here.
        logMessage("postServiceDiscoveryTimeout ..." + gatt, DEBUG_LEVEL_GENERAL);
    }

    /**
     * Scans with equalsIgnoreCase, so a formatted key and a raw address differing only in case
     * still match.
     */
    protected BluetoothGatt getPendingGatt(String forDevice) {
        if (TextUtils.isEmpty(forDevice)) {
            return null;
        }
        if (pendingGatts == null || pendingGatts.size() == 0) {
            return null;
        }

        for (Object device : pendingGatts.keySet().toArray()) {
            String dev = (String) device;
            if (dev.equalsIgnoreCase(forDevice)) {
                return (BluetoothGatt) pendingGatts.get(dev);
            }
        }
        return null;
    }

	public void closeGattByKey(String forDevice, BluetoothGatt gatt, boolean needNotify) {
		// Does nothing unless a gatt is stored for forDevice, so a gatt that never went through
		// putPendingGatt is not closed by this method. When gatt is null, the stored gatt is the
		// one closed.
		if (getPendingGatt(forDevice) == null) {
            return;
        }
		if (gatt == null) {
            BluetoothGatt pendingGatt = getPendingGatt(forDevice);
            removePendingGatt(forDevice);
			IBluetoothAdapter.getInstance().closeGatt(pendingGatt, forDevice,this);
		} else {
            removePendingGatt(forDevice);
			IBluetoothAdapter.getInstance().closeGatt(gatt, forDevice,this);
		}
	}

    /**
     * 连接 
     *
     * @param connection
     * @return
     */
    boolean connectDevice(DeviceConnection connection) {
        // Needs a connection, a current device and a non-empty queue. A connection that reports
        // isCallbackMissing is refused.
        if (connection == null || connection.isCallbackMissing() || currentDevice == null ||
                connectQueue == null || connectQueue.size() == 0) {
            return false;
        }
        String deviceAddr = connection.getDeviceAddress();
        // StopDiscoveryTask is posted to the worker thread and runs after this method continues,
        // not before connectGatt.
        handler.post(new StopDiscoveryTask(this));

        //处理上一个蓝牙没处理
        BluetoothGatt gatt = getPendingGatt(deviceAddr);
        if (gatt == null) {
            // The worker is registered before connectGatt so that the first callback for this
            // device can find it.
            putDeviceWorker(deviceAddr, connection);
            IBluetoothAdapter.getInstance().connectGatt(currentDevice, this);
        } else {
            String msg = "released gatt obj=" + IBGattUtils.getBluetoothGattObjectId(gatt) + " {" + deviceAddr + "}";
            log(deviceAddr, Warning_Message, msg);
            IBluetoothAdapter.getInstance().closeGatt(gatt, deviceAddr, this);
            connection.onConnectionFailed();
        }
        return true;
    }

    /**
     * Synchronized on the instance together with requestConnect, so queue advancement and new
     * requests do not interleave.
     */
    private synchronized DeviceConnection pollNextDevice() {
        if (connectQueue == null || connectQueue.isEmpty()) {
            currentDevice = null;
            BleLogger.log(this, "no next connect bluetooth device,is empty...", DEBUG_LEVEL_GENERAL);
            return null;
        }

        // Removes the finished head by identity. The peeked entry stays in the queue while it
        // connects.
        connectQueue.remove(currentDevice);
        currentDevice = (DeviceConnection) connectQueue.peek();
        if (currentDevice != null) {
            String msg = "next connect device is[" + currentDevice.getDeviceAddress() + "]";
            log(null, Warning_Message, msg, DEBUG_LEVEL_SUPREME);
            return currentDevice;
        }
        currentDevice = null;
        BleLogger.log(this, "no next bluetooth device to connect,is null... ", DEBUG_LEVEL_GENERAL);
        return null;
    }

    /**
     * 获得android-ble worker
     *
     * @param gatt
     * @return
     */
    public DeviceConnection getWorkerByGatt(BluetoothGatt gatt) {
        // Returns null when no MAC can be read or no worker is registered. Otherwise it looks up
        // the worker by the colon-free upper-case key.
        String mac = IBGattUtils.getBluetoothDeviceMac(gatt);
        if (mac == null) {
            log(null, Warning_Message, "failed to get device worker,is null...");
            return null;
        }

        if (deviceWorkers == null || deviceWorkers.size() == 0) {
            String msg = "failed to get device worker with mac=[" + mac + "],is null";
            log(null, Warning_Message, msg);
            return null;
        }
        String key = mac.replace(":", "").toUpperCase();
        return (DeviceConnection) deviceWorkers.get(key);
    }

    /**
     * 添加bonding
     *
     * @param address
     * @param worker
     */
    void handleServicesDiscovery(final String address, BluetoothGatt gatt, final DeviceConnection worker) {
        // Steps run in order: user cancellation, then a repeat guard, then the connect timer is
        // cancelled, then the bond state decides between discovering now and waiting.
        String mac = IBGattUtils.getBluetoothDeviceMac(gatt);
        if (worker.isUserCancelled()) {
            String msg = "no permission to discover service,it was cancelled by user=[" + mac + "]";
            log(mac, Warning_Message, msg, DEBUG_LEVEL_SUPREME);
            clearBondWait(mac);
            disconnectDevice(gatt, mac, false);
            closeGattByKey(mac, gatt, false);
            return;
        }
        // A suspended worker has already started discovery for this link, so a repeated connected
        // event is ignored.
        if (worker.isSuspended()) {
            String msg = "no permission to discover service again=[" + mac + "]";
            log(mac, Warning_Message, msg);
            return;
        }
        cancelTimeoutTask(gatt);
        BluetoothDevice device = gatt.getDevice();
        // A gatt without a device is treated as BOND_NONE.
        int bondState = device != null ? device.getBondState() : BluetoothDevice.BOND_NONE;
        if (bondState == BluetoothDevice.BOND_BONDED) {
            // An already-bonded device goes straight to the delayed discovery.
            discoverServicesAfterDelay(mac, gatt, worker);
            return;
        }
        waitForBonding(mac, gatt, worker, bondState);
    }

    private void clearBondWait(String address) {
        // Uses the formatMapKey form that bondingGatts and bondTimeouts use. A null key means
        // there is nothing to clear.
        String key = IBGattUtils.formatMapKey(address);
        if (key == null) {
            return;
        }
        cancelBondWait(key);
        bondingGatts.remove(key);
    }

    /**
     * The order matters: suspended is cleared so a later connection can discover again, timers are
     * stopped before the gatt is closed, and the worker hears Disconnected last.
     */
    private void onAbnormalDisconnect(String device, BluetoothGatt gatt, DeviceConnection worker) {
        BleLogManager.getInstance().log(device, Abnormal_Disconnect, true, null, null);
        clearBondWait(device);
        worker.setSuspended(false);
        cancelTimeoutTask(gatt);
        closeGattByKey(device, gatt, false);
        worker.onConnectionStateChanged(device, gatt, ConnectState.Disconnected);
    }

    /**
     * 连接超时：按异常断开处理，没有worker时只关闭gatt
     */
    final void disconnectGatt(String device, BluetoothGatt gatt) {
        // With a worker, the full abnormal-disconnect path runs; without one, only the stored gatt
        // is closed.
        DeviceConnection worker = getWorkerByGatt(gatt);
        log(device, Warning_Message, "connect timeout,device=[" + device + "]; worker=" + worker, DEBUG_LEVEL_SUPREME);
        if (worker != null) {
            onAbnormalDisconnect(device, gatt, worker);
            return;
        }
        closeGattByKey(device, gatt, false);
    }

    /**
     * The gatt is stored for every bond state except bonded. Only BOND_NONE arms a BondCheckTask
     * 2000 ms later; BOND_BONDING just waits for onBondStateChanged.
     */
    private void waitForBonding(final String address, BluetoothGatt gatt, final DeviceConnection worker, int bondState) {
        String key = IBGattUtils.formatMapKey(address);
        bondingGatts.put(key, gatt);
        String msg = "wait BOND_BONDED before discover, mac=" + address + ", bond=" + bondState;
        log(address, Warning_Message, msg);

        if (bondState == BluetoothDevice.BOND_NONE) {
            // Any earlier check for this key is unposted first, so only one stays scheduled.
            cancelBondWait(key);
            BondCheckTask bondCheckTask = new BondCheckTask(this, key, worker, address);
            bondTimeouts.put(key, bondCheckTask);
            if (handler != null) {
                handler.postDelayed(bondCheckTask, 2000);
            }
        }
    }

    /**
     * 配对了之后继续往下走发送 开启 通知 
     *
     * @param device
     * @param bondState
     */
    public void onBondStateChanged(BluetoothDevice device, int bondState) {
        // Acts only for devices that waitForBonding placed in bondingGatts.
        if (device == null || device.getAddress() == null) {
            return;
        }
        String key = IBGattUtils.formatMapKey(device.getAddress());
        BluetoothGatt gatt = (BluetoothGatt) bondingGatts.get(key);
        if (gatt == null) {
            return;
        }
        // While bonding is in progress, the 2 s check is cancelled but the gatt stays stored, so
        // the later BONDED event can find it.
        if (bondState == BluetoothDevice.BOND_BONDING) {
            cancelBondWait(key);
            log(device.getAddress(), Warning_Message, "BONDING, hold GATT no discover");
            return;
        } else if (bondState == BluetoothDevice.BOND_BONDED) {
            // Bonding finished: the entry is dropped and discovery starts, unless the worker is
            // gone or the user cancelled.
            cancelBondWait(key);
            bondingGatts.remove(key);
            DeviceConnection worker = getWorkerByGatt(gatt);
            if (worker != null && !worker.isUserCancelled()) {
                log(device.getAddress(), Warning_Message, "BOND_BONDED, start discover");
                discoverServicesAfterDelay(device.getAddress(), gatt, worker);
            }
            return;
        } else if (bondState == BluetoothDevice.BOND_NONE) {
            // The entry is dropped without disconnecting or closing the gatt.
            cancelBondWait(key);
            bondingGatts.remove(key);
            log(device.getAddress(), Warning_Message, "pairing cancelled, skip discover/MTU/notify");
            return;
        }

    }

    private void cancelBondWait(String key) {
        // Removing the entry and unposting the task together keeps the map and the handler queue
        // in step.
        Runnable task = (Runnable) bondTimeouts.remove(key);
        if (task != null && handler != null) {
            handler.removeCallbacks(task);
        }
    }

    private boolean putDeviceWorker(String deviceAddress, DeviceConnection worker) {
        // Replaces any earlier worker for the same address, so callbacks always reach the latest
        // connection.
        if (!TextUtils.isEmpty(deviceAddress) && worker != null && deviceWorkers != null) {
            String key = deviceAddress.replace(":", "").toUpperCase();
            if (deviceWorkers.containsKey(key)) {
                deviceWorkers.remove(key);
            }
            deviceWorkers.put(key, worker);
            return true;
        }
        return false;
    }

    private long getConnectTimeout(BluetoothGatt gatt) {
        // Uses the worker's retry-policy connect timeout, with 60000 ms as the fallback.
        DeviceConnection worker = getWorkerByGatt(gatt);
        if (worker != null) {
            return worker.getRetryPolicy().getConnectTimeout();
        }
        return 1 * 60 * 1000;
    }

    protected void putPendingGatt(String deviceAddress, BluetoothGatt gatt) {

        // An existing gatt for the key is replaced and logged; the old object is not closed here.
        if (gatt != null && !TextUtils.isEmpty(deviceAddress) && pendingGatts != null) {
            String key = IBGattUtils.formatMapKey(deviceAddress);
            BluetoothGatt pendingGatt = getPendingGatt(key);
            if (pendingGatt == null) {
                pendingGatts.put(key, gatt);
            } else {
                log(deviceAddress, Warning_Message, "not released gatt obj:" + pendingGatt);
                pendingGatts.remove(key);
                pendingGatts.put(key, gatt);
            }
        }
    }

    private void logCharacteristics(String address, BGattService service) {
        if (service == null) {
            return;
        }
        // Logs each characteristic under its category: readable as "Read", writable as "Write",
        // notifiable as "Enable".
        for (BluetoothGattCharacteristic ch : service.getReadableCharacteristics()) {
            String info = IBGattUtils.formatBluetoothGattCharacteristic(ch, "Read");
            log(address, Gatt_Message, info, DEBUG_LEVEL_SUPREME);
        }

        for (BluetoothGattCharacteristic ch : service.getWritableCharacteristics()) {
            String info = IBGattUtils.formatBluetoothGattCharacteristic(ch, "Write");
            log(address, Gatt_Message, info, DEBUG_LEVEL_SUPREME);
        }

        for (BluetoothGattCharacteristic ch : service.getNotifiableCharacteristics()) {
            String info = IBGattUtils.formatBluetoothGattCharacteristic(ch, "Enable");
            log(address, Gatt_Message, info, DEBUG_LEVEL_SUPREME);
        }
    }


    private void log(String forDevice, LogType type, String msg) {
        log(forDevice, type, msg, DEBUG_LEVEL_GENERAL);
    }

    void log(String forDevice, LogType type, String msg, int level) {
        // Every message goes both to BleLogger at the given level and to BleLogManager under the
        // given type.
        log(msg, level);
        BleLogManager.getInstance().log(forDevice, type, true, msg, null);
    }

    private void logMessage(String msg, int level) {
        log(msg, level);
    }

    private void log(String msg, int level) {
        BleLogger.log(this, msg, level);
    }

    void onBluetoothStateChanged(int state) {
        // Only STATE_OFF is handled. Every connection not already Disconnected goes through
        // onAbnormalDisconnect, then the worker map and GattClientManager's clients are cleared.
        // Any exception is printed and swallowed.
        if (state != BluetoothAdapter.STATE_OFF) {
            return;
        }
        try {
            if (deviceWorkers == null || deviceWorkers.isEmpty()) {
                GattClientManager.getInstance().clearClients();
                return;
            }
            // Iterates a snapshot of the keys because onAbnormalDisconnect and the clear below
            // change shared state during the loop.
            for (Object address : deviceWorkers.keySet().toArray()) {
                DeviceConnection connection = (DeviceConnection) deviceWorkers.get(address);
                if (connection != null) {
                    String msg = "#onBluetoothStateChanged=" + state + "; device=" + address + "[" + connection.getState() + "]";
                    log(null, Warning_Message, msg);
                    if (connection.getState() != ConnectState.Disconnected) {
                        onAbnormalDisconnect(connection.getDeviceAddress(), connection.getGatt(), connection);
                    }
                }
            }
            deviceWorkers.clear();
            GattClientManager.getInstance().clearClients();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 连接间隔
     *
     * @return
     */
    final int getConnectionInterval() {
        // Returns -1 when there is no current device or no device info. A negative configured
        // interval becomes 5000, so -3 gives 5000 and 0 means connect immediately.
        if (currentDevice == null || currentDevice.getDeviceInfo() == null) {
            return -1;
        }
        int interval = currentDevice.getDeviceInfo().getConnectionInterval();
        return interval >= 0 ? interval : (5000);
    }

}
