// Stand-in for the Dart half of the app, which is not part of this project: it makes the calls Dart
// would make through the Flutter engine's messenger, listens on event channels, and prints every
// reply, every event, every call the app makes to Dart and what the app did meanwhile (notifications,
// sounds and vibration, started activities and services). The app runs in Robolectric; time is
// Robolectric's clock.
package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.VibratorManager;
import android.service.notification.StatusBarNotification;
import com.lornevik.cgm.app.MainActivity;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public final class DartSide {
    /** How long (on the app's clock) a call may wait for its reply. */
    private static final long REPLY_TIMEOUT_MS = 120_000;
    private static final long STEP_MS = 100;
    private static BluetoothAdapter phoneAdapter;
    private static File appFiles, appCache;

    private final BinaryMessenger dart;
    private final PrintStream out;
    private final Set<String> channels = new HashSet<>();
    private final Map<String, List<Object>> events = new HashMap<>();
    private final List<MethodCall> callsToDart = new ArrayList<>();
    private final Set<String> shownNotifications = new HashSet<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private ActivityController<MainActivity> activity;
    private boolean inBack;
    private final Map<MediaPlayer, String> sounds = new HashMap<>();
    private final Map<DataSource, String> soundNames = new HashMap<>();
    private String vibration = "vibration off";

    public DartSide(FlutterActivity activity, PrintStream out) {
        this.dart = activity.getFlutterEngine().getDartExecutor().getDartMessenger();
        this.out = out;
    }

    /**
     * Starts the app as a user does on a phone with Bluetooth LE switched on and the app's runtime
     * permissions granted: the Application is already created from the manifest; MainActivity is
     * launched, which creates and configures the engine.
     */
    public static DartSide launch(PrintStream out) {
        Application app = RuntimeEnvironment.getApplication();
        // One phone for the app's process: its objects keep the adapter they were first given, and
        // Robolectric would give each later test a new one.
        if (phoneAdapter == null) phoneAdapter = BluetoothAdapter.getDefaultAdapter();
        ReflectionHelpers.setStaticField(BluetoothAdapter.class, "sAdapter", phoneAdapter);
        // ... and the folders its objects keep: the app's files and cache stay where they were.
        appFiles = samePlace(appFiles, app.getFilesDir());
        appCache = samePlace(appCache, app.getCacheDir());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Android plays the app's sounds: a player can open any of them.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        DartSide dart = new DartSide(activity.get(), out);
        dart.activity = activity;
        ShadowMediaPlayer.setCreateListener((player, shadow) -> dart.sounds.put(player, ""));
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String name = rawName(offset);
            dart.soundNames.put(DataSource.toDataSource(name), name);
            return name;
        });
        dart.print("started " + app.getClass().getName() + " and " + activity.get().getClass().getName());
        dart.showEffects();
        return dart;
    }

    /** Puts the folder Robolectric made for this test where the app's first one is. */
    private static File samePlace(File first, File now) {
        if (first == null) return now;
        if (!Files.isSymbolicLink(now.toPath())) {
            try (Stream<Path> fresh = Files.walk(now.toPath())) {
                fresh.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
                Files.createSymbolicLink(now.toPath(), first.toPath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return first;
    }

    /** Sends a method call as Dart would, runs the app until the reply comes and returns the reply envelope. */
    public List<?> call(String channel, String method, Object arguments) {
        answerCallsOn(channel);
        Object[] reply = new Object[1];
        boolean[] replied = new boolean[1];
        dart.send(channel, new MethodCall(method, arguments), r -> {
            reply[0] = r;
            replied[0] = true;
        });
        // Dart sets no such limit: its call's Future waits for the reply however long that takes.
        // Here the loop gives up after REPLY_TIMEOUT_MS of app time and leaves the reply null, the
        // same value a notImplemented reply gives.
        for (long waited = 0; !replied[0] && waited < REPLY_TIMEOUT_MS; waited += STEP_MS) {
            run(STEP_MS);
        }
        idle();
        List<?> envelope = (List<?>) reply[0];
        print("reply " + channel + " " + method + " -> "
                + (!replied[0] ? "none (timed out)" : envelope == null ? "notImplemented" : json(envelope)));
        showEffects();
        return envelope;
    }

    /** The result of a call that succeeded, or null. */
    public Object result(String channel, String method, Object arguments) {
        List<?> envelope = call(channel, method, arguments);
        return envelope != null && "success".equals(envelope.get(0)) ? envelope.get(1) : null;
    }

    /** Listens on an event channel as Dart's receiveBroadcastStream does. */
    public void listen(String channel) {
        events.putIfAbsent(channel, new ArrayList<>());
        dart.setMessageHandler(channel, (message, reply) -> {
            Object event = ((List<?>) message).get(1);
            events.get(channel).add(event);
            print("event " + channel + " " + json(event));
        });
        dart.send(channel, new MethodCall("listen", null), null);
        idle();
        print("listening " + channel);
        showEffects();
    }

    public List<Object> events(String channel) {
        return events.getOrDefault(channel, new ArrayList<>());
    }

    public List<MethodCall> callsToDart() {
        return callsToDart;
    }

    /** Runs the app for a while on its clock: the main looper, the loopers of its threads, its timers. */
    public void run(long ms) {
        for (long t = 0; t < ms; t += STEP_MS) {
            idle();
            ShadowLooper.idleMainLooper(STEP_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        idle();
    }

    public void idle() {
        for (int i = 0; i < 3; i++) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Plays one line of input; see README. Returns false for a line it doesn't know. */
    public boolean play(String line) throws JSONException {
        // Dart's view of the device: its clock and the app's temporary folder (path_provider's).
        line = line.replace("$now", String.valueOf(System.currentTimeMillis()))
                .replace("$cache", RuntimeEnvironment.getApplication().getCacheDir().getPath());
        String[] p = line.trim().split("\\s+", 4);
        if (p[0].isEmpty() || p[0].startsWith("#")) return true;
        switch (p[0]) {
            case "call":
                call(p[1], p[2], p.length > 3 ? fromJson(new JSONTokener(p[3]).nextValue()) : null);
                return true;
            case "listen":
                listen(p[1]);
                return true;
            case "wait":
                run(Long.parseLong(p[1]));
                showEffects();
                return true;
            case "adapter":
                adapter("on".equals(p[1]));
                return true;
            case "broadcast":
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(p[1]));
                idle();
                showEffects();
                return true;
            case "dismiss":
                dismiss(Integer.parseInt(p[1]));
                return true;
            case "crash":
                crash(line.trim().substring(5).trim());
                return true;
            case "file":
                file(p[1], p.length > 2 ? line.trim().split("\\s+", 3)[2] : "");
                return true;
            case "sensor":
                print(sensor.Sensor.play(line.trim().substring(6).trim()));
                return true;
            default:
                return false;
        }
    }

    public void playAll(BufferedReader in) throws IOException, JSONException {
        for (String line; (line = in.readLine()) != null; ) {
            if (!play(line)) print("unknown line: " + line);
        }
    }

    /** Turns the Bluetooth adapter on or off, with the broadcast Android sends. */
    public void adapter(boolean on) {
        int state = on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(state);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        // Only the final state is broadcast, with no EXTRA_PREVIOUS_STATE. Android also passes
        // through STATE_TURNING_ON or STATE_TURNING_OFF and broadcasts each step with its previous
        // state.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
        run(STEP_MS);
        print("adapter " + (on ? "on" : "off"));
        showEffects();
    }

    /** Swipes a notification away: Android sends its delete intent. */
    public void dismiss(int id) {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            if (sbn.getId() != id) continue;
            nm.cancel(id);
            print("dismissed notification id=" + id);
            try {
                if (sbn.getNotification().deleteIntent != null) sbn.getNotification().deleteIntent.send();
            } catch (android.app.PendingIntent.CanceledException e) {
                print("delete intent canceled");
            }
        }
        idle();
        showEffects();
    }

    /** Writes a file as Dart does, e.g. an update it downloaded. */
    public void file(String path, String text) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try {
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
            print("file " + path + " " + file.length() + " bytes");
        } catch (IOException e) {
            print("file " + path + " failed: " + e);
        }
    }

    /** Lets an exception go uncaught on a thread of the app, as a crash does. */
    public void crash(String message) {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        }, "crash");
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        print("crashed " + message);
    }

    private void answerCallsOn(String channel) {
        if (!channels.add(channel)) return;
        dart.setMessageHandler(channel, (message, reply) -> {
            MethodCall call = (MethodCall) message;
            callsToDart.add(call);
            print("dart-call " + channel + " " + call.method + " " + json(call.arguments));
            // Every call the app makes to Dart gets a success envelope with a null result,
            // whatever the method. Real Dart handlers can return values, errors or notImplemented.
            reply.reply(java.util.Arrays.asList("success", null));
        });
    }

    /**
     * Prints what the app did since the last look: notifications posted, sounds and vibration, activities
     * and services started.
     */
    public void showEffects() {
        Application app = RuntimeEnvironment.getApplication();
        // Android's part in moveTaskToBack: the activity is paused and stopped.
        if (activity != null && !inBack && shadowOf(activity.get()).isTaskMovedToBack()) {
            inBack = true;
            activity.pause().stop();
            print("activity moved to back");
        }
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            Notification n = sbn.getNotification();
            NotificationChannel channel = nm.getNotificationChannel(n.getChannelId());
            String text = "notification id=" + sbn.getId() + " channel=" + n.getChannelId()
                    + (channel != null ? " (" + channel.getName() + ")" : "")
                    + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + (n.contentView != null ? " layout=" + app.getResources().getResourceEntryName(n.contentView.getLayoutId()) : "");
            if (shownNotifications.add(text)) print(text);
        }
        for (Map.Entry<MediaPlayer, String> e : sounds.entrySet()) {
            ShadowMediaPlayer sound = shadowOf(e.getKey());
            String text = "sound " + soundNames.get(sound.getDataSource()) + " " + sound.getState()
                    + (sound.getState() == ShadowMediaPlayer.State.STARTED && e.getKey().isLooping() ? " looping" : "");
            if (!text.equals(e.getValue())) print(text);
            e.setValue(text);
        }
        ShadowVibrator vibrator = shadowOf(app.getSystemService(VibratorManager.class).getDefaultVibrator());
        String vibrating = vibrator.isVibrating() ? "vibrating " + Arrays.toString(vibrator.getPattern())
                + (vibrator.getRepeat() >= 0 ? " repeated" : "") : "vibration off";
        if (!vibrating.equals(vibration)) print(vibrating);
        vibration = vibrating;
        ShadowApplication shadowApp = shadowOf(app);
        for (Intent i; (i = shadowApp.getNextStartedActivity()) != null; ) {
            print("activity started " + describe(i));
        }
        for (Intent i; (i = shadowApp.getNextStartedService()) != null; ) {
            print("service start " + describe(i));
            runService(i);
        }
        for (Intent i; (i = shadowApp.getNextStoppedService()) != null; ) {
            stopService(i.getComponent().getClassName());
        }
        for (Map.Entry<String, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
            ShadowService shadow = shadowOf(e.getValue().get());
            if (shadow.isStoppedBySelf()) stopService(e.getKey());
        }
    }

    /** Android's part in startService: creates the service if it isn't running, then delivers the intent. */
    @SuppressWarnings("unchecked")
    private void runService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        try {
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
            // startId comes from one counter shared by all services, so a service's first start
            // need not get 1, unlike Android, which counts start ids per service. Flags are always
            // 0, as for a plain start that is not a redelivery.
            controller.withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            print("no such service " + name);
            return;
        }
        idle();
        ShadowService shadow = shadowOf(controller.get());
        if (shadow.getLastForegroundNotificationId() != 0 && !shadow.isForegroundStopped()) {
            print("service foreground " + name + " notification id=" + shadow.getLastForegroundNotificationId());
        }
        showEffects();
    }

    private void stopService(String name) {
        ServiceController<? extends Service> controller = services.remove(name);
        if (controller == null) return;
        controller.destroy();
        print("service stopped " + name);
    }

    /** The app's raw resource at this offset in its package, as a player's data source names it. */
    private static String rawName(long offset) {
        Application app = RuntimeEnvironment.getApplication();
        try {
            for (Field f : Class.forName(app.getPackageName() + ".R$raw").getFields()) {
                try (AssetFileDescriptor afd = app.getResources().openRawResourceFd(f.getInt(null))) {
                    if (afd.getStartOffset() == offset) return "raw/" + f.getName();
                }
            }
        } catch (ReflectiveOperationException | IOException e) {
            // not one of the app's sounds
        }
        return "fd@" + offset;
    }

    private static String describe(Intent intent) {
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        String s = (intent.getAction() != null ? intent.getAction() : "")
                + (intent.getComponent() != null ? " " + intent.getComponent().getClassName() : "")
                + (intent.getType() != null ? " type=" + intent.getType() : "")
                + (intent.getData() != null ? " data=" + intent.getData() : "");
        return inner != null ? s + " [" + describe(inner) + "]" : s;
    }

    private void print(String line) {
        out.println(line);
        out.flush();
    }

    /** JSON values as Flutter's standard codec hands them to Android: maps, lists, numbers, strings. */
    public static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(o.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray a = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) list.add(fromJson(a.get(i)));
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    public static String json(Object value) {
        Object wrapped = JSONObject.wrap(value);
        return wrapped == null ? "null" : wrapped instanceof String ? JSONObject.quote((String) wrapped) : wrapped.toString();
    }
}
