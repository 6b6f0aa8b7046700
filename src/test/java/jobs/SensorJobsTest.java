package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.flutter.plugin.common.MethodCall;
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
import sensor.SensorBond;
import start.DartSide;

/** The Bluetooth jobs 3, 4, 5 and 8, played as the start plays them, against a simulated sensor. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SensorBond.class)
public class SensorJobsTest {
    private static final String BT = "flutter:native/plugin/bluetooth", SCAN = "flutter:native/event/scan",
            BIND = "flutter:native/event/bind", SYNC = "flutter:native/event/sync", MAC = "C0:11:22:33:44:55";
    private static final String DEVICE = "{\"name\":\"CGM-Sim\",\"mac\":\"" + MAC + "\",\"firmwareVersion\":\"\","
            + "\"hardwareVersion\":\"\",\"battery\":0,\"model\":\"\",\"deviceUser\":0,\"deviceType\":\"5\",\"secretKey\":\"\"}";
    private DartSide dart;

    @Before
    public void setUp() throws JSONException {
        dart = DartSide.launch(System.out);
        dart.listen(SCAN);
        dart.listen(BIND);
        dart.listen(SYNC);
        dart.play("sensor {\"mac\":\"" + MAC + "\",\"name\":\"CGM-Sim\",\"readings\":[{\"utc\":1765780000,\"glucose\":6.2},"
                + "{\"utc\":1765780180,\"glucose\":6.4},{\"utc\":1765780360,\"glucose\":6.9}]}");
    }

    /** Leaves nothing running for the next test: the app's objects outlive it, as in one process. */
    @After
    public void tearDown() {
        dart.result(BT, "stopSearch", null);
        dart.result(BT, "stopSync", null);
        dart.result(BT, "clearDevices", null);
        dart.run(3000);
    }

    @Test
    public void searchPutsTheSensorOnTheScanStreamUntilStopped() {
        assertEquals(true, dart.result(BT, "startSearch", null));
        dart.run(1000);
        Map<?, ?> found = (Map<?, ?>) dart.events(SCAN).get(0);
        assertEquals(List.of(MAC, "CGM-Sim", 5), List.of(found.get("mac"), found.get("name"), found.get("deviceType")));
        assertEquals(true, dart.result(BT, "stopSearch", null));
        int seen = dart.events(SCAN).size();
        dart.run(40_000);
        assertEquals(seen, dart.events(SCAN).size());
    }

    @Test
    public void bindBondsTheSensorAndEndsInABindResult() throws JSONException {
        assertEquals(false, dart.result(BT, "bindDevice", Map.of("scanResult", "{\"mac\":\"C0:11:22:33:44:99\"}")));
        dart.result(BT, "startSearch", null);
        dart.run(1000);
        Map<String, Object> scanned = Map.of("scanResult", "{\"mac\":\"" + MAC + "\"}");
        assertEquals(true, dart.result(BT, "bindDevice", scanned));
        assertEquals(true, dart.result(BT, "cancelBind", scanned));
        dart.run(3000);
        assertEquals(true, dart.result(BT, "bindDevice", scanned));
        dart.run(15_000);
        List<JSONObject> results = data(BIND, "BindResult");
        assertEquals(List.of(false, true), List.of(results.get(0).get("state"), results.get(1).get("state")));
        JSONObject device = results.get(1).getJSONObject("device");
        assertEquals(MAC, device.getString("mac"));
        assertTrue(device.getString("secretKey").matches("[0-9A-F]{32}"));
        assertEquals(12, data(BIND, "BondState").get(data(BIND, "BondState").size() - 1).getInt("bondState"));
    }

    @Test
    public void connectLinksTheSensorUntilStopped() {
        Map<String, Object> device = Map.of("deviceInfo", DEVICE);
        assertEquals(false, dart.result(BT, "checkState", device));
        assertEquals(true, dart.result(BT, "startConnect", device));
        dart.run(10_000);
        assertEquals(List.of("Connecting", "GattConnected", "ConnectSuccess"), states());
        assertEquals(true, dart.result(BT, "checkState", device));
        assertEquals(true, dart.result(BT, "stopConnect", device));
        dart.run(5000);
        assertEquals(List.of("Connecting", "GattConnected", "ConnectSuccess", "Disconnect"), states());
        assertEquals(false, dart.result(BT, "checkState", device));
    }

    @Test
    public void syncBringsTheSensorsReadingsThenLiveOnes() throws JSONException {
        dart.result(BT, "setSyncConfig", Map.of("nativeForegroundSyncEnabled", true));
        assertEquals(true, dart.result(BT, "startSync", Map.of("devices", "[" + DEVICE + "]")));
        dart.run(15_000);
        assertEquals("ConnectSuccess", states().get(states().size() - 1));
        assertEquals(3, data(SYNC, "DeviceInfo").get(data(SYNC, "DeviceInfo").size() - 1).getInt("historySize"));
        Map<Long, Double> history = new TreeMap<>();
        for (JSONObject batch : data(SYNC, "HistoryData")) {
            JSONArray items = new JSONArray(batch.getString("items"));
            for (int i = 0; i < items.length(); i++) {
                history.put(items.getJSONObject(i).getLong("utc"), tenths(items.getJSONObject(i).getDouble("value")));
            }
        }
        assertEquals(Map.of(1765780000L, 6.2, 1765780180L, 6.4, 1765780360L, 6.9), history);

        dart.play("sensor {\"mac\":\"" + MAC + "\",\"readings\":[{\"utc\":1765780540,\"glucose\":7.1}]}");
        dart.run(5000);
        JSONObject live = null;
        for (JSONObject b : data(SYNC, "BloodSugar")) if (b.getLong("utc") == 1765780540L) live = b;
        assertEquals(7.1, tenths(live.getDouble("value")), 0);
        assertTrue(dart.callsToDart().stream().map((MethodCall c) -> c.method).anyMatch("requestPendingFlush"::equals));

        assertEquals(true, dart.result(BT, "stopSync", null));
        dart.run(5000);
        assertEquals("Disconnect", states().get(states().size() - 1));
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Object e : dart.events(SYNC)) {
            if ("ConnectState".equals(((Map<?, ?>) e).get("type"))) states.add((String) ((Map<?, ?>) e).get("data"));
        }
        return states;
    }

    /** The data of each event of a type on a channel. */
    private List<JSONObject> data(String channel, String type) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (Object e : dart.events(channel)) {
            if (type.equals(((Map<?, ?>) e).get("type"))) list.add(new JSONObject((String) ((Map<?, ?>) e).get("data")));
        }
        return list;
    }

    private static double tenths(double v) {
        return Math.round(v * 10) / 10.0;
    }
}
