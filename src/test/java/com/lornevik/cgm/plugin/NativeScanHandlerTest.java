/*
 * Checks that the shared scan handler forwards only named adverts of device type 5 to its event
 * sink. It also checks that the same adverts are cached for lookup by address, whatever the letter
 * case or separators.
 */
package com.lornevik.cgm.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pridevan.plugin.ble.data.BTDeviceInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeScanHandlerTest {

    /**
     * Builds a scanned device with only the fields the handler is checked on.
     */
    private static BTDeviceInfo advert(String mac, int type, String name, String manufacturer) {
        BTDeviceInfo info = new BTDeviceInfo();
        info.setMacAddress(mac);
        info.setDeviceType(type);
        info.setDeviceName(name);
        info.setManufactureData(manufacturer);
        return info;
    }

    @Test
    public void onlyNamedCgmAdvertsReachDartAndTheBindCache() {
        // INSTANCE is shared, so events are counted only while this listener is attached, and
        // lookups use addresses unique to this test.
        NativeScanHandler handler = NativeScanHandler.INSTANCE;
        List<Object> events = new ArrayList<>();
        // The sink collects events between onListen and onCancel. Null is passed as the listen
        // argument.
        handler.onListen(null, events::add);
        handler.callbackScanResult(advert("C0:FF:EE:00:00:07", 5, "CGM-07", "4700050102"));
        // A named advert of type 0 is not forwarded.
        handler.callbackScanResult(advert("C0:FF:EE:00:00:08", 0, "OTHER", "4700060102"));
        // A type 5 advert with an empty name is not forwarded.
        handler.callbackScanResult(advert("C0:FF:EE:00:00:09", 5, "", "4700050102"));
        // A bonded sensor's advert ends in 494401; it is reported and can be bound as well.
        handler.callbackScanResult(advert("C0:FF:EE:00:00:0A", 5, "CGM-0A", "470005494401"));
        handler.onCancel(null);

        // Only the first and fourth adverts arrive, in scan order.
        assertEquals(2, events.size());
        assertTrue(events.get(0).toString(), events.get(0).toString().contains("C0:FF:EE:00:00:07"));
        assertTrue(events.get(1).toString(), events.get(1).toString().contains("C0:FF:EE:00:00:0A"));
        // Lookup in lower case with colons still finds the advert cached under upper case.
        assertNotNull(handler.checkScanResult("c0:ff:ee:00:00:07"));
        assertNull(handler.checkScanResult("C0:FF:EE:00:00:08"));
        assertNull(handler.checkScanResult("C0:FF:EE:00:00:09"));
        // Lookup without colons finds the cached advert too.
        assertNotNull(handler.checkScanResult("C0FFEE00000A"));
    }
}
