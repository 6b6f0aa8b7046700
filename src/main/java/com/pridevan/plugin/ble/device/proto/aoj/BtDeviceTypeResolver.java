/*
 * Maps advertising data to a device-type code, trying three checks in a fixed order. First comes a
 * case-insensitive name lookup in a static concurrent sorted map, then a fixed hex prefix on the
 * manufacturer string, then the first byte of the decoded manufacturer data. The first check that
 * matches decides the result.
 */
package com.pridevan.plugin.ble.device.proto.aoj;

import com.pridevan.plugin.ble.data.BTDeviceType;
import com.pridevan.plugin.ble.utils.HexUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Resolves a {@link BTDeviceType} from an advertised BLE name or a
 * manufacturer-data hex string.
 *
 * <p>Only a blood-glucose device is recognised from manufacturer data;
 * everything else collapses to {@link BTDeviceType#Unknown}.</p>
 */
public abstract class BtDeviceTypeResolver {

    private static Map<String, BTDeviceType> typeByName = new ConcurrentSkipListMap<String, BTDeviceType>();

    /**
     * Derives the device type from the advertised name, falling back to the
     * manufacturer-data hex.
     *
     * @param name      The advertised device name (may be null/empty).
     * @param manufacturerHex  Manufacturer-specific / advertising data as hex (may be null/empty).
     * @return The raw {@link BTDeviceType} value, or
     *         {@code BTDeviceType.Unknown.getValue()} when not recognised.
     */
    public static int resolveDeviceType(final String name, final String manufacturerHex) {
        // 1) Name registered in the type map.
        if(null != name && !name.isEmpty()) {
            // Names are upper-cased before the lookup, so map keys must be stored upper-case to
            // match.
            final String key = name.toUpperCase();
            if(typeByName.containsKey(key))
                return typeByName.get(key).getValue();
        }

        // A null or empty manufacturer string ends the search here, whatever the name was.
        if(null == manufacturerHex || 0 == manufacturerHex.length())
            return BTDeviceType.Unknown.getValue();

        // 2) Manufacturer data starting with "470005" is a glucose meter.
        if(manufacturerHex.startsWith("470005"))
            return BTDeviceType.BloodGlucoseMeter.getValue();

        // The prefix test above works on the raw string and is case-sensitive; this check needs at
        // least 7 decoded bytes and compares only the first one, read unsigned, with the
        // glucose-meter code.
        byte[] manufacturerBytes = HexUtils.hexToBytes(manufacturerHex);
        if(null != manufacturerBytes && manufacturerBytes.length >= 7) {
            int id = HexUtils.unsignedByte(manufacturerBytes[0]);
            if(id == BTDeviceType.BloodGlucoseMeter.getValue())
                return id;
            return BTDeviceType.Unknown.getValue();
        }
        return BTDeviceType.Unknown.getValue();
    }
}
