/*
 * Drives the app's Bluetooth method channel the way the Dart side would, through DartSide, against
 * the simulated sensor that setUp plays in before every test. Each test checks both the direct
 * result of each call and the events that reach the scan, bind and sync channels. A test is a
 * sequence of calls, each followed by a run of so many milliseconds so that delayed work can
 * happen, then assertions over the events collected so far. Events pile up over a whole test, so
 * later checks either take the last one or count from an index saved earlier.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import com.lornevik.cgm.plugin.NativeScanHandler;
import com.lornevik.cgm.service.BleForegroundService;
import com.pridevan.plugin.ble.AHDevicePlugin;
import com.pridevan.plugin.ble.data.BTDeviceInfo;
import io.flutter.plugin.common.MethodCall;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import sensor.SensorBond;
import start.DartSide;

/** The Bluetooth jobs 3, 4, 5, 8, 10-13 and 16, played as the start plays them, against a simulated sensor. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SensorBond.class)
public class SensorJobsTest {
    /**
     * Channel names as DartSide calls and listens on them; KEY is MAC with its colons removed, the
     * form that the catch-up and expiry calls return in their "mac" field.
     */
    private static final String BT = "flutter:native/plugin/bluetooth", SCAN = "flutter:native/event/scan",
            BIND = "flutter:native/event/bind", SYNC = "flutter:native/event/sync", MAC = "C0:11:22:33:44:55",
            KEY = "C01122334455";
    /**
     * The device JSON handed to the connect, sync and setting calls; its deviceType is the string
     * "5", while the scan event carries the number 5, and its MAC is the sensor's set up in setUp,
     * so the app reaches it.
     */
    private static final String DEVICE = "{\"name\":\"CGM-Sim\",\"mac\":\"" + MAC + "\",\"firmwareVersion\":\"\","
            + "\"hardwareVersion\":\"\",\"battery\":0,\"model\":\"\",\"deviceUser\":0,\"deviceType\":\"5\",\"secretKey\":\"\"}";
    /**
     * Everything DartSide prints; the reconnect test searches only what was added after a saved
     * length, and tearDown prints it all.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private DartSide dart;

    @Before
    public void setUp() throws JSONException {
        // Output goes to out so that tests can search it; the true makes the PrintStream flush on
        // each println.
        dart = DartSide.launch(new PrintStream(out, true));
        // Subscribed before any call, so the lists from events() hold what came on these channels
        // from the start of the test.
        dart.listen(SCAN);
        dart.listen(BIND);
        dart.listen(SYNC);
        // Three readings spaced 180 s apart (1765780000, +180, +360); the sync, catch-up, sampling
        // and expiry tests expect exactly these back.
        dart.play("sensor {\"mac\":\"" + MAC + "\",\"name\":\"CGM-Sim\",\"readings\":[{\"utc\":1765780000,\"glucose\":6.2},"
                + "{\"utc\":1765780180,\"glucose\":6.4},{\"utc\":1765780360,\"glucose\":6.9}]}");
    }

    /** Leaves nothing running for the next test: the app's objects outlive it, as in one process. */
    @After
    public void tearDown() {
        // Each stop is sent even when the test never started it, and its result is ignored; the
        // 3000 ms run lets disconnects and stops finish before the next test.
        dart.result(BT, "stopSearch", null);
        dart.result(BT, "stopSync", null);
        dart.result(BT, "clearDevices", null);
        dart.run(3000);
        System.out.print(out);
    }

    @Test
    public void searchPutsTheSensorOnTheScanStreamUntilStopped() {
        AHDevicePlugin.getInstance().setExtensionsScan(true); // extended adverts too, in a second scan
        assertEquals(true, dart.result(BT, "startSearch", null));
        dart.run(1000);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        assertEquals(2, scanner.getScanCallbacks().size());
        // The sensor was advertising before the search began, yet it still shows up as the first
        // scan event, with type 5 taken from its manufacturer data.
        Map<?, ?> found = (Map<?, ?>) dart.events(SCAN).get(0);
        assertEquals(List.of(MAC, "CGM-Sim", 5), List.of(found.get("mac"), found.get("name"), found.get("deviceType")));
        assertEquals(true, dart.result(BT, "stopSearch", null));
        assertEquals(List.of(), scanner.getActiveScans());
        // Counted after stopSearch: 40 s more must bring no scan event, so within that time
        // nothing starts the search again.
        int seen = dart.events(SCAN).size();
        dart.run(40_000);
        assertEquals(seen, dart.events(SCAN).size());
    }

    @Test
    public void bindBondsTheSensorAndEndsInABindResult() throws JSONException {
        // A MAC never seen in a scan is refused at once with false, before any search has run.
        assertEquals(false, dart.result(BT, "bindDevice", Map.of("scanResult", "{\"mac\":\"C0:11:22:33:44:99\"}")));
        dart.result(BT, "startSearch", null);
        dart.run(1000);
        Map<String, Object> scanned = Map.of("scanResult", "{\"mac\":\"" + MAC + "\"}");
        // Now the MAC has been seen, so the bind is accepted; the test expects the attempt
        // cancelled next to give the first BindResult, with state false.
        assertEquals(true, dart.result(BT, "bindDevice", scanned));
        assertEquals(true, dart.result(BT, "cancelBind", scanned));
        dart.run(3000);
        // A second bind after the cancel is allowed; the 15 s run gives it time to end in the true
        // BindResult.
        assertEquals(true, dart.result(BT, "bindDevice", scanned));
        dart.run(15_000);
        List<JSONObject> results = data(BIND, "BindResult");
        assertEquals(List.of(false, true), List.of(results.get(0).get("state"), results.get(1).get("state")));
        JSONObject device = results.get(1).getJSONObject("device");
        assertEquals(MAC, device.getString("mac"));
        // 32 uppercase hex digits, that is 16 bytes.
        assertTrue(device.getString("secretKey").matches("[0-9A-F]{32}"));
        // 12 is BluetoothDevice.BOND_BONDED, so the last BondState must show a finished bond, not
        // BONDING (11).
        assertEquals(12, last(data(BIND, "BondState")).getInt("bondState"));
    }

    @Test
    public void aSkipPairBindToASensorThatNeverConnectsEndsInAFailure() throws JSONException {
        // A sensor seen in a scan that never answers a connection (no sensor at this MAC).
        BTDeviceInfo far = new BTDeviceInfo();
        far.setMacAddress("C0:11:22:33:44:66");
        far.setDeviceType(5);
        far.setDeviceName("CGM-Far");
        // Fed straight into the app's scan handler, so the app knows this MAC although no
        // simulated sensor exists there and no connection to it can succeed.
        NativeScanHandler.INSTANCE.callbackScanResult(far);
        assertEquals(true, dart.result(BT, "bindDevice",
                Map.of("scanResult", "{\"mac\":\"C0:11:22:33:44:66\"}", "skipSystemPair", true)));
        // Nothing in the test stops the attempt; the failure must come from the app itself within
        // the 130 s run.
        dart.run(130_000);
        assertEquals(false, last(data(BIND, "BindResult")).get("state"));
    }

    @Test
    public void connectLinksTheSensorUntilStopped() {
        Map<String, Object> device = Map.of("deviceInfo", DEVICE);
        // checkState is false before any connection, true only while linked, and false again after
        // stopConnect, as the three calls here expect.
        assertEquals(false, dart.result(BT, "checkState", device));
        assertEquals(true, dart.result(BT, "startConnect", device));
        dart.run(10_000);
        assertEquals(List.of("Connecting", "GattConnected", "ConnectSuccess"), states());
        assertEquals(true, dart.result(BT, "checkState", device));
        assertEquals(true, dart.result(BT, "stopConnect", device));
        dart.run(5000);
        // states() keeps every ConnectState from the start of the test, so after the stop the list
        // grows by exactly one Disconnect rather than starting over.
        assertEquals(List.of("Connecting", "GattConnected", "ConnectSuccess", "Disconnect"), states());
        assertEquals(false, dart.result(BT, "checkState", device));
    }

    @Test
    public void syncBringsTheSensorsReadingsThenLiveOnes() throws JSONException {
        // Sync is on before the connection, so the history the sensor sends at connect reaches
        // Dart as HistoryData (compare connectWithSyncOff).
        dart.result(BT, "setSyncConfig", Map.of("nativeForegroundSyncEnabled", true));
        assertEquals(true, dart.result(BT, "startSync", Map.of("devices", "[" + DEVICE + "]")));
        dart.run(15_000);
        assertEquals("ConnectSuccess", last(states()));
        // historySize is the count the sensor reports, 3 for the three readings played in setUp.
        assertEquals(3, last(data(SYNC, "DeviceInfo")).getInt("historySize"));
        assertEquals(Map.of(1765780000L, 6.2, 1765780180L, 6.4, 1765780360L, 6.9), history(0));

        // A second line for the same MAC adds a reading measured now, 180 s after the last; while
        // the app is connected and notifying, the sensor sends it live.
        dart.play("sensor {\"mac\":\"" + MAC + "\",\"readings\":[{\"utc\":1765780540,\"glucose\":7.1}]}");
        dart.run(5000);
        JSONObject live = null;
        // Found by utc, since other BloodSugar events may come first; if none matches, live stays
        // null and the next line throws a NullPointerException.
        for (JSONObject b : data(SYNC, "BloodSugar")) if (b.getLong("utc") == 1765780540L) live = b;
        // Rounded to tenths because the sensor keeps glucose as a float, so 7.1 arrives as about
        // 7.0999999.
        assertEquals(7.1, tenths(live.getDouble("value")), 0);
        // The live reading must also make the native side call requestPendingFlush on Dart.
        assertTrue(dart.callsToDart().stream().map((MethodCall c) -> c.method).anyMatch("requestPendingFlush"::equals));

        assertEquals(true, dart.result(BT, "stopSync", null));
        dart.run(5000);
        assertEquals("Disconnect", last(states()));
    }

    @Test
    public void historyCatchUpAndSyncHistoryDataBringWhatTheSensorHolds() throws JSONException {
        connectWithSyncOff();
        // seen marks where this test's own sync events begin, so history(seen) leaves out anything
        // that came during the connection.
        int seen = dart.events(SYNC).size();
        // The call answers at once with state, the colonless MAC and msg "d5_ok"; the readings
        // themselves arrive afterwards as HistoryData events.
        assertEquals(Map.of("state", true, "mac", KEY, "msg", "d5_ok"),
                dart.result(BT, "requestHistoryCatchUp", Map.of("mac", MAC)));
        dart.run(5000);
        assertEquals(Map.of(1765780000L, 6.2, 1765780180L, 6.4, 1765780360L, 6.9), history(seen));

        // A reading measured while the app's sync is off stays in the sensor's history.
        dart.result(BT, "setSyncConfig", Map.of("nativeForegroundSyncEnabled", false));
        dart.play("sensor {\"mac\":\"" + MAC + "\",\"readings\":[{\"utc\":1765780540,\"glucose\":7.1}]}");
        dart.run(2000);
        dart.result(BT, "setSyncConfig", Map.of("nativeForegroundSyncEnabled", true));
        seen = dart.events(SYNC).size();
        assertEquals(Map.of("state", true, "mac", KEY, "msg", "d5_ok"),
                dart.result(BT, "syncHistoryData", Map.of("deviceInfo", DEVICE)));
        dart.run(5000);
        // The test expects only the new reading here, not the three that the catch-up already
        // brought.
        assertEquals(Map.of(1765780540L, 7.1), history(seen));
    }

    @Test
    public void samplingSyncBringsTheSensorsRawSamples() throws JSONException {
        connectWithSyncOff();
        int seen = dart.events(SYNC).size();
        // Unlike the catch-up answer, only state is checked here.
        assertEquals(true, ((Map<?, ?>) dart.result(BT, "requestSamplingSync", Map.of("mac", MAC))).get("state"));
        dart.run(5000);
        Map<Long, Double> samples = new TreeMap<>();
        // HfSampling carries its points as a JSON array, while HistoryData carries its items as a
        // string; the TreeMap merges all batches by utc.
        for (JSONObject batch : data(SYNC, "HfSampling", seen)) samples.putAll(readings(batch.getJSONArray("points")));
        assertEquals(Map.of(1765780000L, 6.2, 1765780180L, 6.4, 1765780360L, 6.9), samples);
        // The last completion after seen must give fullySynced, so the session ran to its end.
        assertEquals("fullySynced", last(data(SYNC, "SyncSessionComplete", seen)).getString("reason"));
    }

    @Test
    public void expirySyncPullsTheHistorySilentlyAndCanBeAborted() throws JSONException {
        connectWithSyncOff();
        int seen = dart.events(SYNC).size();
        // The sizes match what the sensor holds: 3 history readings and 3 raw samples.
        Map<String, Object> sizes = Map.of("mac", MAC, "historySize", 3, "rawSize", 3);
        assertEquals(Map.of("state", true, "mac", KEY), dart.result(BT, "startExpirationSilentSync", sizes));
        dart.run(5000);
        assertEquals(Map.of(1765780000L, 6.2, 1765780180L, 6.4, 1765780360L, 6.9), history(seen));
        // Silent means no SyncSessionProgress event at all after seen, only a completion whose
        // reason begins with expiration_.
        assertEquals(List.of(), data(SYNC, "SyncSessionProgress", seen));
        assertTrue(last(data(SYNC, "SyncSessionComplete", seen)).getString("reason").startsWith("expiration_"));

        // A second session whose answer isn't checked, aborted straight away; the aborted event
        // must carry the reason passed in.
        dart.result(BT, "startExpirationSilentSync", Map.of("mac", MAC, "historySize", 1, "rawSize", 0));
        assertEquals(true, dart.result(BT, "abortExpirationSilentSync", Map.of("mac", MAC, "reason", "sensorExpired")));
        assertEquals("sensorExpired", last(data(SYNC, "SyncSessionAborted")).getString("reason"));
    }

    @Test
    public void pushSettingAnswersWithTheSensorsReplyAndTheSettingTakesEffect() throws JSONException {
        connectWithSyncOff();
        // 180 s is the sensor's default interval, before any setting.
        assertEquals(180, last(data(SYNC, "DeviceInfo")).getInt("interval"));
        // dataCmd 214 is 0xD6, the sensor's set-interval command; the call answers with msg "0",
        // and the sensor's own reply comes as a DataPacket with respCode 0 for command 0xC6.
        assertEquals(Map.of("mac", MAC, "state", true, "msg", "0"),
                dart.result(BT, "pushSetting", setting("{\"dataCmd\":214,\"interval\":60}")));
        dart.run(1000);
        JSONObject confirm = last(data(SYNC, "DataPacket"));
        assertEquals(List.of(0, 0xC6), List.of(confirm.getInt("respCode"), confirm.getInt("cmd")));
        dart.result(BT, "pushSetting", setting("{\"dataCmd\":213}")); // a status query (D5)
        dart.run(1000);
        // The status query (213, 0xD5) makes the app report DeviceInfo again, now with 60, so the
        // sensor applied the interval and didn't just confirm it.
        assertEquals(60, last(data(SYNC, "DeviceInfo")).getInt("interval"));
    }

    @Test
    public void reconnectComesWhenDartAsksAndAfterBoot() throws Exception {
        dart.result(BT, "setSyncConfig", Map.of("nativeForegroundSyncEnabled", true));
        dart.result(BT, "startSync", Map.of("devices", "[" + DEVICE + "]"));
        dart.run(10_000);
        dart.result(BT, "stopSync", null);
        dart.run(3000);
        Thread.sleep(3000); // the bootstrap keeps 3 s of wall-clock time between attempts (the app's start made one)
        assertEquals(true, dart.result(BT, "bootstrapBleReconnect", Map.of("reason", "dart")));
        dart.run(10_000);
        assertEquals("ConnectSuccess", last(states()));
        dart.result(BT, "stopSync", null);
        dart.run(3000);
        Thread.sleep(3000);

        // Only output printed after this point is searched, so a service start printed by earlier
        // steps can't satisfy the check.
        int shown = out.toString().length();
        dart.play("broadcast android.intent.action.BOOT_COMPLETED");
        // The service start must show in the output right after the broadcast, before any run.
        assertTrue(out.toString().substring(shown).contains("service start " + BleForegroundService.ACTION_START));
        dart.run(2000);
        // Two seconds after boot, the last state is still the Disconnect left by the stopSync; the
        // reconnect must complete within the next 10 s.
        assertEquals("Disconnect", last(states()));
        dart.run(10_000);
        List<String> states = states();
        // Only the last three states are compared, since the list also holds the two earlier
        // connections of this test.
        assertEquals(List.of("Connecting", "GattConnected", "ConnectSuccess"),
                states.subList(states.size() - 3, states.size()));
    }

    /** Connected with the app's sync off, so the history that comes at connect stays in the sensor; then sync on. */
    private void connectWithSyncOff() {
        dart.result(BT, "setSyncConfig", Map.of("nativeForegroundSyncEnabled", false));
        assertEquals(true, dart.result(BT, "startSync", Map.of("devices", "[" + DEVICE + "]")));
        dart.run(10_000);
        dart.result(BT, "setSyncConfig", Map.of("nativeForegroundSyncEnabled", true));
    }

    /**
     * settingInfo is itself a JSON string whose payload is another JSON string, so it carries JSON
     * nested within JSON.
     */
    private static Map<String, Object> setting(String payload) throws JSONException {
        return Map.of("deviceInfo", DEVICE, "settingInfo",
                new JSONObject().put("type", "CGMSetting").put("payload", payload).toString());
    }

    /**
     * Collects the data of every ConnectState event on the sync channel, in arrival order, from
     * the start of the test.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Object e : dart.events(SYNC)) {
            if ("ConnectState".equals(((Map<?, ?>) e).get("type"))) states.add((String) ((Map<?, ?>) e).get("data"));
        }
        return states;
    }

    /** The data of each event of a type on a channel (from an index on). */
    private List<JSONObject> data(String channel, String type) throws JSONException {
        return data(channel, type, 0);
    }

    private List<JSONObject> data(String channel, String type, int from) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        // from must not be past the end of the event list, or subList throws; each event's data is
        // a JSON string and is parsed here.
        for (Object e : dart.events(channel).subList(from, dart.events(channel).size())) {
            if (type.equals(((Map<?, ?>) e).get("type"))) list.add(new JSONObject((String) ((Map<?, ?>) e).get("data")));
        }
        return list;
    }

    /** The readings (utc, glucose) of the HistoryData events from an index on. */
    private Map<Long, Double> history(int from) throws JSONException {
        Map<Long, Double> history = new TreeMap<>();
        for (JSONObject batch : data(SYNC, "HistoryData", from)) {
            // items comes as a JSON string, not an array, so it is parsed a second time.
            history.putAll(readings(new JSONArray(batch.getString("items"))));
        }
        return history;
    }

    private static Map<Long, Double> readings(JSONArray items) throws JSONException {
        Map<Long, Double> readings = new TreeMap<>();
        // Keyed by utc in a TreeMap, so a reading sent twice counts once, and the later value
        // wins.
        for (int i = 0; i < items.length(); i++) {
            readings.put(items.getJSONObject(i).getLong("utc"), tenths(items.getJSONObject(i).getDouble("value")));
        }
        return readings;
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list, so a check on an event that never came
     * fails here.
     */
    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    /**
     * Rounds to one decimal: 6.2 stored as a float comes back near 6.1999998, times 10 rounds to
     * 62, giving 6.2, so exact map equality holds.
     */
    private static double tenths(double v) {
        return Math.round(v * 10) / 10.0;
    }
}
