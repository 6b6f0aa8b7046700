/*
 * Checks that the sync controller's addDevice reports false, and so adds nothing, for a
 * BTDeviceInfo that has no MAC address set.
 */
package com.pridevan.plugin.ble.device.logic;

import static org.junit.Assert.assertFalse;

import com.pridevan.plugin.ble.data.BTDeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The paired device list. */
@RunWith(RobolectricTestRunner.class)
public class BTSyncControllerTest {

    @Test
    public void deviceWithoutMacIsNotAdded() {
        assertFalse(BTSyncController.getInstance().addDevice(new BTDeviceInfo()));
    }
}
