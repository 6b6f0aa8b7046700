/*
 * Sets the adapter's private isBluetoothTurningOff flag as closeBluetooth would, delivers a
 * STATE_ON state change, and expects isDisableBluetoothWithCode to report false afterwards.
 */
package com.pridevan.plugin.ble.link;

import static org.junit.Assert.assertFalse;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The adapter's state changes, as its receiver hands them on. */
@RunWith(RobolectricTestRunner.class)
public class IBluetoothAdapterTest {

    @Test
    public void aShutdownByTheCodeEndsWhenTheAdapterIsOnAgain() {
        IBluetoothAdapter adapter = IBluetoothAdapter.getInstance();
        ReflectionHelpers.setField(adapter, "isBluetoothTurningOff", true); // as closeBluetooth leaves it
        // The intent goes straight to handleBluetoothBroadcast instead of being broadcast, so it
        // is handled before the assertion runs.
        adapter.handleBluetoothBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertFalse(adapter.isDisableBluetoothWithCode());
    }
}
