/*
 * Builds raw advertising records and feeds them through a ScanResultsCallback tied to the scan
 * controller. It then checks the BTDeviceInfo each record becomes, including how the device type
 * comes from the manufacturer data. Results are handed on through the controller's scan handler,
 * so its looper is idled before the collected list is read.
 */
package com.pridevan.plugin.ble.device.logic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.pridevan.plugin.ble.data.BTBroadcastType;
import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.pridevan.plugin.ble.data.BTDeviceType;
import com.pridevan.plugin.ble.data.BTScanResults;
import com.pridevan.plugin.ble.link.DeviceListener;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An advert, as the LE scanner hands it to the library, turned into a BTDeviceInfo. */
@RunWith(RobolectricTestRunner.class)
public class BTScanControllerTest {

    /** Flags, complete local name and manufacturer specific data, as IBluetoothAdapter passes them on. */
    private static BTScanResults advert(String mac, String name, int... manufacturer) {
        // The 31 bytes match the legacy advertising payload limit. The test adverts fit: 3 flag
        // bytes, 2 + 6 for the name and 2 + 7 for the data make 20 bytes.
        ByteBuffer buf = ByteBuffer.allocate(31);
        // One AD structure: length 2, type 0x01 (flags), value 0x06.
        buf.put(new byte[] {2, 0x01, 0x06});
        // The length byte counts the type byte plus the data, hence +1; for "CGM-04" that gives 07
        // 09 followed by six name bytes. getBytes uses the default charset, which is one byte per
        // character for these ASCII names.
        buf.put((byte) (name.length() + 1)).put((byte) 0x09).put(name.getBytes());
        // Type 0xFF is manufacturer specific data; five data bytes give a length byte of 6.
        buf.put((byte) (manufacturer.length + 1)).put((byte) 0xFF);
        for (int b : manufacturer) {
            buf.put((byte) b);
        }
        BTScanResults result = new BTScanResults();
        result.setDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac));
        result.setRssi(-60);
        // Only the written bytes are passed on, so trailing zero padding is never parsed as
        // further AD structures.
        result.setScanRecord(Arrays.copyOf(buf.array(), buf.position()));
        result.setLocalName(name);
        return result;
    }

    @Test
    public void advertBecomesDeviceInfoWithItsType() {
        BTScanController controller = BTScanController.getInstance();
        // A CopyOnWriteArrayList is used because the callback may add from the scan handler's
        // thread while the test thread reads.
        List<BTDeviceInfo> found = new CopyOnWriteArrayList<>();
        controller.searchDevice(BTBroadcastType.ALL, null, found::add);
        DeviceListener scanner = new ScanResultsCallback(controller);
        // Manufacturer data starting 47 00 05 is the prefix that marks this advert as the CGM
        // type.
        scanner.onScanResult(advert("C0:FF:EE:00:00:04", "CGM-04", 0x47, 0x00, 0x05, 0x01, 0x02));
        // Without the 470005 prefix, a first byte of 5 in at least 7 bytes marks the CGM too.
        scanner.onScanResult(advert("C0:FF:EE:00:00:05", "CGM-05", 0x05, 0x47, 1, 2, 3, 4, 5));
        // This advert has 06 as its third byte and 0x47 as its first byte, so neither CGM rule
        // matches and the type stays Unknown.
        scanner.onScanResult(advert("C0:FF:EE:00:00:06", "OTHER", 0x47, 0x00, 0x06, 1, 2, 3, 4));
        // Scan results are posted to the scan handler, and nothing reaches found until its looper
        // runs.
        shadowOf(controller.mScanHandler.getLooper()).idle();
        // Stopping the search leaves the singleton controller idle for later tests.
        controller.stopSearch();

        assertEquals(3, found.size());
        BTDeviceInfo cgm = found.get(0);
        assertEquals("C0:FF:EE:00:00:04", cgm.getMacAddress());
        // The broadcast ID is the MAC with its colons removed.
        assertEquals("C0FFEE000004", cgm.getBroadcastID());
        assertEquals("CGM-04", cgm.getDeviceName());
        // The manufacturer data comes back as hex of the advertised bytes, in order and without
        // the 0xFF type byte.
        assertEquals("4700050102", cgm.getManufactureData());
        assertEquals(BTDeviceType.BloodGlucoseMeter.getValue(), cgm.getDeviceType());
        assertEquals(BTDeviceType.BloodGlucoseMeter.getValue(), found.get(1).getDeviceType());
        // The list order follows the order of the onScanResult calls, so index 2 is the "OTHER"
        // advert.
        assertEquals(BTDeviceType.Unknown.getValue(), found.get(2).getDeviceType());
    }
}
