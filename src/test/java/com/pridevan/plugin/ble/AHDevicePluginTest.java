/*
 * Shows that when the adapter comes back during a sync, the plugin handles the state change at
 * once but defers the sync restart on the main looper. Both the plugin and the sync controller are
 * singletons, so the test sets the controller's listener and status first and reads the status
 * afterwards.
 */
package com.pridevan.plugin.ble;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;

import com.pridevan.plugin.ble.data.BTManagerStatus;
import com.pridevan.plugin.ble.device.logic.BTSyncController;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The adapter's state changes, as the plugin's receiver hands them on, while sync runs. */
@RunWith(RobolectricTestRunner.class)
public class AHDevicePluginTest {

    @Test
    public void syncRestartsAfterTheDelayWithoutHoldingTheBroadcastThread() {
        AHDevicePlugin plugin = AHDevicePlugin.getInstance();
        BTSyncController sync = BTSyncController.getInstance();
        sync.registerDataSyncListener(null); // a restart without a listener stops sync: that shows when it runs
        sync.setManagerStatus(BTManagerStatus.Syncing, "test");
        // The OFF then ON pair is what makes the plugin schedule the restart. Both calls return
        // before the delayed task runs.
        plugin.analyseBluetoothStatus(BluetoothAdapter.STATE_OFF);
        plugin.analyseBluetoothStatus(BluetoothAdapter.STATE_ON);
        // The state change is handled at once; the restart waits out its 5 s on the main looper.
        assertEquals(BTManagerStatus.Syncing, sync.getManagerStatus());
        // Advancing the paused main looper by exactly the delay runs the queued restart. The
        // change to Free shows that it ran there and not during the broadcast call.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(BTManagerStatus.Free, sync.getManagerStatus());
    }
}
