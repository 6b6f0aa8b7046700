/*
 * Builds a BleLogManager through its private constructor, so it has never been initialised. With
 * debug on, it checks that creating and removing a worker for an address throws nothing and that
 * no worker is left to look up.
 */
package com.pridevan.plugin.ble.link.log;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The log writers, as an app that turns debug logging on before init meets them. */
@RunWith(RobolectricTestRunner.class)
public class BleLogManagerTest {

    @Test
    public void workersBeforeInitAreNoneAndNothingFails() {
        // Calling the constructor by reflection gives a fresh instance instead of the shared
        // singleton, so state from earlier tests is not carried in.
        BleLogManager manager = ReflectionHelpers.callConstructor(BleLogManager.class);
        manager.setDebugEnabled(true);
        manager.createWorker("FFFFFFFFFFFF");
        manager.removeWorker("FFFFFFFFFFFF");
        assertNull(manager.getWorker("FFFFFFFFFFFF"));
    }
}
