/*
 * Drives the whole app from the Dart end of its channels through DartSide, which calls method
 * channels, listens on event channels, plays the adapter, a sensor, files, dismissals and crashes,
 * and prints what the platform did to a captured stream. Tests assert on channel answers, posted
 * notifications, files on disk and that printed output. SensorBond is installed as a shadow for
 * the bond calls. The app's objects live across tests, so launch starts a DartSide for each test
 * and forget() undoes devices, bonds and locale afterwards.
 */
package jobs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;
import com.lornevik.cgm.app.R;
import com.lornevik.cgm.receiver.BluetoothReceiver;
import com.lornevik.cgm.utils.AppUtils;
import com.lornevik.cgm.utils.CrashHandler;
import com.lornevik.cgm.utils.FileHandler;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import sensor.SensorBond;
import start.DartSide;

/** The app's jobs 1, 2, 6, 7, 9, 14, 15 and 17-23, played as the start plays them (7, 9, 18 with a sensor in range). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SensorBond.class)
public class AppJobsTest {
    /**
     * KEY is MAC without colons, the form in which the app reports addresses back.
     */
    private static final String BT = "flutter:native/plugin/bluetooth", SYNC = "flutter:native/event/sync",
            ALERT = "com.lornevik.cgm/alert_notification", UPDATE = "com.lornevik.cgm/app_update",
            MAC = "C0:11:22:33:44:55", KEY = "C01122334455";
    /**
     * The single device the tests monitor, as the JSON the Dart side passes in device lists and
     * deviceInfo arguments.
     */
    private static final String DEVICE = "{\"name\":\"CGM-Sim\",\"mac\":\"" + MAC + "\",\"firmwareVersion\":\"1.0.1\","
            + "\"hardwareVersion\":\"1.0\",\"battery\":90,\"model\":\"CGM\",\"deviceUser\":1,\"deviceType\":\"5\",\"secretKey\":\"\"}";
    /**
     * Holds everything DartSide prints. launch wraps it in an autoflushing PrintStream, so each
     * line is readable as soon as it is printed.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private DartSide dart;

    @Before
    public void launch() {
        dart = DartSide.launch(new PrintStream(out, true));
    }

    /** The app's objects outlive a test, as in one process: no device and no locale is left behind. */
    @After
    public void forget() {
        // Sync is stopped before the bond and the devices are removed. The one-second run then
        // lets queued work settle before the next test.
        dart.result(BT, "stopSync", null);
        dart.result(BT, "removeSystemBond", Map.of("mac", MAC));
        dart.result(BT, "clearDevices", null);
        dart.result(BT, "setAppLocale", Map.of("languageCode", "en"));
        dart.run(1000);
        // The captured output is echoed to the console, so a failing test shows what the platform
        // did.
        System.out.print(shown());
    }

    private String shown() {
        return out.toString(UTF_8);
    }

    private void monitor() {
        // startSync takes the device list as a JSON array string and answers true when it accepts
        // it.
        assertEquals(true, dart.result(BT, "startSync", Map.of("devices", "[" + DEVICE + "]")));
    }

    private void syncWithSensor() throws Exception {
        // The sensor is played before monitoring starts, so it is in range from the first scan.
        // The 20 s run gives the connection and the history time to arrive.
        dart.play("sensor {\"mac\":\"" + MAC + "\",\"name\":\"CGM-Sim\",\"readings\":[{\"utc\":1765780000,\"glucose\":6.2}]}");
        monitor();
        dart.run(20_000);
    }

    private static Notification posted(int id) {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            // Searches the active notifications by id; returns null when none has that id.
            if (sbn.getId() == id) return sbn.getNotification();
        }
        return null;
    }

    private static String title(Notification n) {
        // String.valueOf turns a missing title into "null" instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> list(String method) {
        // The cast assumes the method answers a list of maps, as the link and pending calls do.
        return (List<Map<String, Object>>) dart.result(BT, method, null);
    }

    /** All the log files in a folder, one after another. */
    private static String logs(String folder) throws Exception {
        String text = "";
        // The file order from listFiles is not fixed, which is fine because callers only search
        // the result with contains.
        for (File f : new File(folder).listFiles()) text += "\n" + f.getName() + "\n" + Files.readString(f.toPath());
        return text;
    }

    @Test
    public void appStartInstallsItsPartsAndChannels() throws Exception {
        // App start installs CrashHandler as the default uncaught exception handler and registers
        // a BluetoothReceiver.
        assertSame(CrashHandler.INSTANCE, Thread.getDefaultUncaughtExceptionHandler());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.getBroadcastReceiver() instanceof BluetoothReceiver));
        dart.run(2000);
        String logs = logs(FileHandler.INSTANCE.bleLogPath()) + logs(FileHandler.INSTANCE.appLogPath());
        assertTrue(logs.contains("#App.Start ver=1.0.0(1)"));
        // A line starting with FFFFFFFFFFFF- is the name logs() writes before a file, so a file
        // with that prefix exists.
        assertTrue(logs.contains("\nFFFFFFFFFFFF-"));
        assertTrue(logs.contains("#BleReconnectBootstrap.Attempt >> reason=appStart"));
        // call returns the whole reply. These three lines only check that each channel answers,
        // even to a blank path.
        assertNotNull(dart.call(BT, "getLinkStates", null));
        assertNotNull(dart.call(UPDATE, "installApk", Map.of("path", "")));
        assertNotNull(dart.call(ALERT, "stopAlertSound", null));
    }

    @Test
    public void theAppIconComesAsABitmap() {
        assertNotNull(AppUtils.INSTANCE.getBitmap(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void getPlatformVersionAnswersTheAndroidRelease() {
        assertEquals("Android 15", dart.result(BT, "getPlatformVersion", null));
    }

    @Test
    public void removeDeviceAndClearDevicesForgetTheDevices() {
        monitor();
        // Link states list the device under its colonless MAC.
        assertEquals(KEY, list("getLinkStates").get(0).get("mac"));
        assertEquals(true, dart.result(BT, "removeDevice", Map.of("deviceInfo", DEVICE)));
        assertEquals(List.of(), list("getLinkStates"));
        monitor();
        assertEquals(true, dart.result(BT, "clearDevices", null));
        assertEquals(List.of(), list("getLinkStates"));
        // clearDevices also drops the stored devices_json entry in the ble_monitor_devices_v1
        // preferences.
        assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("ble_monitor_devices_v1", 0)
                .getString("devices_json", null));
    }

    @Test
    public void systemBondIsSeenAndRemoved() throws Exception {
        syncWithSensor();
        // After the sync the sensor shows as system bonded until removeSystemBond is called.
        assertEquals(true, dart.result(BT, "isSystemBonded", Map.of("mac", MAC)));
        assertEquals(true, dart.result(BT, "removeSystemBond", Map.of("mac", MAC)));
        assertEquals(false, dart.result(BT, "isSystemBonded", Map.of("mac", MAC)));
    }

    @Test
    public void pendingEventsStayUntilAcked() throws Exception {
        syncWithSensor();
        // Pending device info is keyed by the colonless MAC and stays listed until it is acked.
        assertTrue(list("pullPendingDeviceInfo").stream().anyMatch(e -> KEY.equals(e.get("mac"))));
        assertEquals(true, dart.result(BT, "ackPendingDeviceInfo", Map.of("mac", KEY)));
        assertTrue(list("pullPendingDeviceInfo").stream().noneMatch(e -> KEY.equals(e.get("mac"))));
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> e : list("pullPendingSyncEvents")) ids.add((String) e.get("eventId"));
        // Sync event ids begin with the colonless MAC followed by "|HistoryData|".
        assertTrue(ids.stream().anyMatch(id -> id.startsWith(KEY + "|HistoryData|")));
        assertEquals(true, dart.result(BT, "ackPendingSyncEvent", Map.of("eventId", ids.get(0))));
        // The first id was acked alone above, so acking the whole list counts only the rest,
        // ids.size() - 1.
        assertEquals(ids.size() - 1, dart.result(BT, "ackPendingSyncEvents", Map.of("eventIds", ids)));
        assertEquals(List.of(), list("pullPendingSyncEvents"));
    }

    @Test
    public void syncConfigLifecycleAndStatesAnswer() {
        assertEquals(true, dart.result(BT, "setSyncConfig", Map.of("nativeForegroundSyncEnabled", true)));
        assertEquals(true, dart.result(BT, "setAppLifecycle", Map.of("state", "paused")));
        monitor();
        Map<String, Object> link = list("getLinkStates").get(0);
        // bindInProgress is false straight after startSync.
        assertEquals(List.of(KEY, false), List.of(link.get("mac"), link.get("bindInProgress")));
        // The session state is asked for with the colon form of the MAC but answers with the
        // colonless one. It stays idle because this test plays no sensor.
        assertEquals(Map.of("mac", KEY, "phase", "idle"), dart.result(BT, "getSyncSessionState", Map.of("mac", MAC)));
    }

    @Test
    public void bluetoothStateFollowsTheAdapter() {
        dart.listen(SYNC);
        // Each adapter change reaches the sync channel as a BluetoothState event with an all-zero
        // MAC and the state as a string.
        dart.adapter(false);
        assertEquals(false, dart.result(BT, "checkBluetoothState", null));
        dart.adapter(true);
        assertEquals(true, dart.result(BT, "checkBluetoothState", null));
        assertEquals(List.of(Map.of("mac", "00:00:00:00:00:00", "type", "BluetoothState", "data", "false"),
                Map.of("mac", "00:00:00:00:00:00", "type", "BluetoothState", "data", "true")), dart.events(SYNC));
    }

    @Test
    public void monitoringServiceShowsLocalisedNotificationsUntilSwipedAway() {
        monitor();
        dart.result(BT, "moveToBackground", null);
        // Moving to the background brings up the monitoring notification 1001; the run lets it
        // post.
        dart.run(1000);
        assertEquals("Glucose monitoring", title(posted(1001)));
        // Changing the locale re-posts 1001 with Chinese text and renames its channel.
        assertEquals(true, dart.result(BT, "setAppLocale", Map.of("languageCode", "zh")));
        Notification ble = posted(1001);
        assertEquals(R.layout.notification_ble_status, ble.contentView.getLayoutId());
        assertEquals("血糖监测", title(ble));
        assertEquals("传感器连接", RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)
                .getNotificationChannel(ble.getChannelId()).getName());
        dart.result(BT, "updateMonitoringGlucose", Map.of("value", 6.2, "utc", System.currentTimeMillis()));
        // The glucose update posts notification 1002, whose text contains the value followed by
        // mmol/L.
        assertTrue(String.valueOf(posted(1002).extras.getCharSequence(Notification.EXTRA_TEXT)).contains(" 6.2 mmol/L"));
        // Swiping away 1001 stops the foreground service, which is the last line printed.
        dart.dismiss(1001);
        assertTrue(shown().endsWith("service stopped com.lornevik.cgm.service.BleForegroundService\n"));
    }

    @Test
    public void logsAreWrittenListedAndExported() throws Exception {
        syncWithSensor();
        assertEquals(true, dart.result(BT, "writeLog", Map.of("logMessage", "dart line glucose=6.2")));
        dart.run(500);
        List<?> files = (List<?>) dart.result(BT, "getLogFile", Map.of("deviceInfo", DEVICE));
        JSONObject newest = new JSONObject((String) files.get(0));
        assertTrue(newest.getString("fileName").startsWith(KEY + "-"));
        // The Dart line is masked in the file just as app log lines are: glucose=6.2 becomes
        // glucose=***.
        assertTrue(Files.readString(new File(newest.getString("filePath")).toPath()).contains("dart line glucose=***"));
        assertEquals(true, dart.result(BT, "exportLog", Map.of("deviceInfo", DEVICE)));
        // exportLog opens a chooser around a text/plain SEND.
        assertTrue(shown().contains("activity started android.intent.action.CHOOSER [android.intent.action.SEND type=text/plain]"));
    }

    @Test
    public void shareDataWritesTheCsvReportAndShareFileSendsIt() throws Exception {
        // The second item has no rawValue, and the CSV writes that as 0.000000.
        String report = "{\"mac\":\"" + MAC + "\",\"startTime\":\"08:00\",\"endTime\":\"08:03\",\"count\":2,\"avg\":5.0,"
                + "\"max\":6.0,\"min\":4.0,\"items\":[{\"value\":4.0,\"utc\":0,\"mark\":\"\",\"temperature\":36.5,\"type\":1,"
                + "\"avg\":4.0,\"rawValue\":8.25},{\"value\":6.0,\"utc\":180,\"mark\":\"\",\"temperature\":36.6,\"type\":1,\"avg\":5.0}]}";
        JSONObject csv = new JSONObject((String) dart.result(BT, "shareData", Map.of("dataReport", report)));
        List<String> rows = Files.readAllLines(new File(csv.getString("filePath")).toPath());
        // Row 1 is the summary. Every field is quoted, and avg, max and min carry the mmol/L unit.
        assertEquals("\"" + MAC + "\",\"08:00\",\"08:03\",\"2\",\"5.0 mmol/L\",\"6.0 mmol/L\",\"4.0 mmol/L\"", rows.get(1));
        // Rows 4 and 5 are the items. The time field is matched loosely; rawValue gets six
        // decimals and the temperature gets ℃.
        assertTrue(rows.get(4).matches("\"1\",\"[^\"]+\",\"8.250000\",\"36.5℃\",\"4.0 mmol/L\",\"Yes\",\"\""));
        assertTrue(rows.get(5).matches("\"2\",\"[^\"]+\",\"0.000000\",\"36.6℃\",\"6.0 mmol/L\",\"\",\"\""));
        assertEquals(true, dart.result(BT, "shareFile", Map.of("filePath", csv.getString("filePath"))));
        assertTrue(shown().contains("activity started android.intent.action.CHOOSER [android.intent.action.SEND type=text/csv]"));
    }

    @Test
    public void settingsOpenAndTheAppMovesToTheBack() {
        assertEquals(true, dart.result(BT, "openSystemSettings", null));
        assertEquals(true, dart.result(BT, "openBluetoothSettings", null));
        assertEquals(true, dart.result(BT, "moveToBackground", null));
        assertTrue(shown().contains("activity started android.settings.SETTINGS\n"));
        assertTrue(shown().contains("activity started android.settings.BLUETOOTH_SETTINGS\n"));
        assertTrue(shown().contains("activity moved to back\n"));
    }

    @Test
    public void installApkRefusesABlankPathAndHandsAFileToTheInstaller() {
        // A path of one space counts as empty and answers the invalid_path error.
        assertEquals(List.of("error", "invalid_path", "path is empty"), dart.call(UPDATE, "installApk", Map.of("path", " ")).subList(0, 3));
        String apk = RuntimeEnvironment.getApplication().getCacheDir() + "/update.apk";
        dart.file(apk, "PK");
        assertEquals(true, dart.result(UPDATE, "installApk", Map.of("path", apk)));
        // The installer gets a content URI from the FileProvider for the cache file, not a file
        // path.
        assertTrue(shown().contains("activity started android.intent.action.VIEW type=application/vnd.android.package-archive"
                + " data=content://com.lornevik.cgm.app.fileprovider/cache/update.apk"));
    }

    @Test
    public void alertsPostTheirNotificationsWithSoundAndVibration() {
        assertEquals(true, dart.result(ALERT, "showHighGlucoseAlert", Map.of("title", "High", "content", "14.2", "soundIndex", 5)));
        assertEquals(R.layout.notification_high_glucose_alert, posted(2101).contentView.getLayoutId());
        // Each alert starts its sound looping; soundIndex 5 plays raw/high and 4 plays raw/low.
        assertTrue(shown().contains("sound raw/high STARTED looping"));
        assertEquals(true, dart.result(ALERT, "showGlucoseSoundAlert", Map.of("title", "Low", "content", "3.1", "soundIndex", 4)));
        assertEquals("Low", title(posted(2103)));
        assertTrue(shown().contains("sound raw/low STARTED looping"));
        assertEquals(true, dart.result(ALERT, "showVibrateAlert", Map.of("title", "Falling", "content", "4.0")));
        assertEquals("Falling", title(posted(2102)));
        assertTrue(shown().contains("vibrating [0, 1000, 200] repeated"));
        assertEquals(true, dart.result(ALERT, "stopAlertSound", null));
        // Stopping ends the sound that is playing, then the vibration.
        assertTrue(shown().endsWith("sound raw/low END\nvibration off\n"));
        // Sound off, the vibrate-only index, and vibration asked for: it vibrates.
        assertEquals(true, dart.result(ALERT, "showHighGlucoseAlert",
                Map.of("title", "High", "content", "14.2", "soundIndex", 1, "playSound", false, "alsoVibrate", true)));
        // With playSound false no new sound line appears, and vibration still starts because
        // alsoVibrate is set.
        assertTrue(shown().endsWith("vibrating [0, 1000, 200] repeated\n"));
    }

    @Test
    public void anUncaughtExceptionIsWrittenToTheCrashLog() throws Exception {
        String message = "boom 12345";
        // The crash thread throws an IllegalStateException with this message. CrashHandler writes
        // the thread name and the stack trace to the crash folder.
        dart.crash(message);
        assertTrue(logs(FileHandler.INSTANCE.crashPath()).contains("Thread:crash\nStacktrace:\n\njava.lang.IllegalStateException: " + message));
    }
}
