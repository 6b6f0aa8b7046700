// Stand-in for the CGM sensor, a device: a simulated sensor over Robolectric's Bluetooth shadows, with
// only what the app's commands need. It advertises through the LE scanner (its MAC, a name, and
// manufacturer data 47 00 05 ... that make device type 5), bonds when asked (SensorBond), serves the
// GATT layout (service ffe0: ffe1 notify with its CCCD, ffe2 write; service 180A: 2A23), answers the
// connection, service discovery and MTU request, does its half of the P-256 key exchange, and answers
// each command frame (AA | len | 05 | cmd | data | xor) from its own readings and clock, with its
// records encrypted by AES-GCM: as the app's sync code asks, time (D2) gets C2 and then the history
// (C3 packets, end mark), D3 the raw sampling (CE), DC/DD packets again by index (CC/CF), D4 a clear
// (C4), D5 its status (C5), D6 a new interval (C6). Its GATT answers come later on the main looper,
// as a radio's would.
// Like Android's Bluetooth stack it keeps bond state by address (SensorBond): any BluetoothDevice
// object for its MAC bonds and connects through it, and the newest sensor set up for a MAC is the one.
// The start sets it up with a line
//   sensor {"mac":"C0:11:22:33:44:55","name":"CGM-Sim","readings":[{"utc":1765780000,"glucose":6.2},...]}
// (optional: battery, interval in seconds, version); a later line for the same mac adds readings as
// measured now: they join its history and go out live (0xC1) while the app is connected.
package sensor;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

public final class Sensor {
    private static final Map<String, Sensor> AT = new HashMap<>();
    static final UUID SERVICE = uuid("ffe0"), NOTIFY = uuid("ffe1"), WRITE = uuid("ffe2"), CCCD = uuid("2902"),
            INFO = uuid("180a"), SYSTEM_ID = uuid("2a23");
    private static final byte[] HKDF_INFO = {(byte) 0xF0, (byte) 0xF1, (byte) 0xF2, (byte) 0xF3, (byte) 0xF4,
            (byte) 0xF5, (byte) 0xF6, (byte) 0xF7, (byte) 0xF8, (byte) 0xF9};
    /** The device type byte of every frame (a glucose meter). */
    private static final byte TYPE = 0x05;
    private static final int MAX_MTU = 247, AIR_MS = 10, RECORD = 16, SAMPLE_STEP_S = 15;

    private static final class Reading {
        final long utc;
        final float glucose;
        final double temperature;

        Reading(JSONObject o) throws JSONException {
            utc = o.getLong("utc");
            glucose = (float) o.getDouble("glucose");
            temperature = o.optDouble("temperature", 36.5);
        }
    }

    private final BluetoothDevice device;
    private final Handler radio = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    private final KeyPair keys;
    /** Readings not yet cleared by the app: glucose history and raw sampling. */
    private final List<Reading> history = new ArrayList<>(), sampling = new ArrayList<>();
    private final long start;
    private int battery, interval, version;
    private long clockOffset;
    private SecretKey key;
    private Link link;
    int bondState = BluetoothDevice.BOND_NONE;

    private Sensor(BluetoothDevice device, JSONObject o) throws JSONException {
        this.device = device;
        battery = o.optInt("battery", 90);
        interval = o.optInt("interval", 180);
        version = o.optInt("version", 101);
        List<Reading> readings = readings(o);
        history.addAll(readings);
        sampling.addAll(readings);
        start = o.optLong("start", readings.isEmpty() ? now() : readings.get(0).utc - interval);
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"), random);
            keys = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Plays one `sensor` input line: sets a sensor up, or adds readings to one set up before. */
    public static String play(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(o.getString("mac").toUpperCase());
        if (!(Shadow.extract(device) instanceof SensorBond)) {
            throw new IllegalStateException("the sensor needs its shadow: @Config(shadows = SensorBond.class)");
        }
        Sensor known = at(device.getAddress());
        if (known != null && known.device == device) return known.measure(readings(o));
        Sensor sensor = new Sensor(device, o);
        AT.put(device.getAddress(), sensor);
        String name = o.optString("name", "CGM");
        shadowOf(device).setName(name);
        sensor.advertise(adapter, name, o.optInt("rssi", -60));
        return "sensor " + device.getAddress() + " " + name + " advertising, " + sensor.history.size() + " readings";
    }

    /** The sensor behind an address, if one was set up. */
    static Sensor at(String address) {
        return AT.get(address.toUpperCase());
    }

    private static List<Reading> readings(JSONObject o) throws JSONException {
        List<Reading> list = new ArrayList<>();
        JSONArray a = o.optJSONArray("readings");
        for (int i = 0; a != null && i < a.length(); i++) list.add(new Reading(a.getJSONObject(i)));
        return list;
    }

    /** New readings, measured now: kept for history and sampling, and sent live to a connected app. */
    private String measure(List<Reading> readings) {
        history.addAll(readings);
        sampling.addAll(readings);
        boolean live = key != null && link != null && link.notifying;
        for (Reading r : readings) {
            if (live) notify(0xC1, seal(record(r)));
        }
        return "sensor " + device.getAddress() + " measured " + readings.size() + (live ? ", sent live" : ", kept");
    }

    /** Advertising: flags, complete local name, manufacturer data 47 00 05 and its MAC. */
    private void advertise(BluetoothAdapter adapter, String name, int rssi) {
        // A sensor set up again at this address replaces the old one, its advert and its bond.
        Set<ScanResult> air = ReflectionHelpers.getField(shadowOf(adapter.getBluetoothLeScanner()), "scanResults");
        air.removeIf(r -> r.getDevice().getAddress().equals(device.getAddress()));
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.removeIf(d -> d.getAddress().equals(device.getAddress()));
        shadowOf(adapter).setBondedDevices(bonded);
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        byte[] mac = mac();
        ByteBuffer adv = ByteBuffer.allocate(3 + 2 + n.length + 2 + 3 + mac.length)
                .put(new byte[] {2, 0x01, 0x06})
                .put((byte) (n.length + 1)).put((byte) 0x09).put(n)
                .put((byte) (4 + mac.length)).put((byte) 0xFF).put(new byte[] {0x47, 0x00, TYPE}).put(mac);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv.array()), rssi,
                SystemClock.elapsedRealtimeNanos());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            // Each registered scan callback gets this result directly, with no ScanFilter or scan
            // settings applied, unlike Android, which reports an advert only to scans whose
            // filters it matches.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Bonding as Android does it: BONDING, then BONDED a moment later; removal gives NONE. */
    boolean bond(BluetoothDevice asked, boolean create) {
        int state = bondState;
        if (create ? state != BluetoothDevice.BOND_NONE : state != BluetoothDevice.BOND_BONDED) return false;
        if (!create) {
            setBond(asked, BluetoothDevice.BOND_NONE, state);
            return true;
        }
        setBond(asked, BluetoothDevice.BOND_BONDING, state);
        radio.postDelayed(() -> {
            if (bondState == BluetoothDevice.BOND_BONDING) {
                setBond(asked, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
            }
        }, 300);
        return true;
    }

    private void setBond(BluetoothDevice asked, int state, int previous) {
        bondState = state;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        if (state == BluetoothDevice.BOND_BONDED) bonded.add(device); else bonded.remove(device);
        shadowOf(adapter).setBondedDevices(bonded);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, asked)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
    }

    /** connectGatt reached the sensor: it serves its layout and the link comes up a moment later. */
    void connect(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        Link l = new Link(gatt, shadow.getGattCallback());
        shadow.setGattCallback(l);
        BluetoothGattService cgm = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        cgm.addCharacteristic(notify);
        cgm.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattService info = new BluetoothGattService(INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic systemId = new BluetoothGattCharacteristic(SYSTEM_ID,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        byte[] mac = mac();
        systemId.setValue(new byte[] {mac[5], mac[4], mac[3], (byte) 0xFE, (byte) 0xFF, mac[2], mac[1], mac[0]});
        info.addCharacteristic(systemId);
        shadow.addDiscoverableService(cgm);
        shadow.addDiscoverableService(info);
        shadow.allowCharacteristicNotification(notify);
        l.notifyChar = notify;
        l.send(() -> {
            link = l;
            shadow.notifyConnection(device.getAddress());
        });
    }

    /** One connection: sees what the app does on its gatt, answers, and hands the callbacks on later. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final ByteArrayOutputStream frame = new ByteArrayOutputStream();
        BluetoothGattCharacteristic notifyChar;
        int mtu = 23;
        boolean notifying;
        long air;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        /** Delivers in order, one radio slot apart, and nothing once the app has closed the gatt. */
        void send(Runnable r) {
            air = Math.max(air, SystemClock.uptimeMillis()) + AIR_MS;
            // Every callback runs here on the main looper, one AIR_MS slot after the last, unlike
            // Android, where, without a Handler given to connectGatt, BluetoothGattCallback
            // methods run on a background thread.
            radio.postAtTime(() -> {
                if (!shadowOf(gatt).isClosed()) r.run();
            }, air);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                notifying = false;
                mtu = 23;
                if (link == this) link = null;
            } else {
                link = this;
            }
            send(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            send(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int requested, int status) {
            mtu = Math.min(requested, MAX_MTU);
            int granted = mtu;
            send(() -> app.onMtuChanged(g, granted, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (CCCD.equals(d.getUuid())) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            send(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            send(() -> app.onCharacteristicRead(g, c, value, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            send(() -> app.onCharacteristicWrite(g, c, status));
            if (WRITE.equals(c.getUuid())) receive(value);
        }

        /** Gathers written bytes into whole frames (the app may split one) and answers each. */
        void receive(byte[] bytes) {
            frame.write(bytes, 0, bytes.length);
            byte[] b = frame.toByteArray();
            if ((b[0] & 0xFF) != 0xAA) {
                frame.reset();
                return;
            }
            if (b.length < 3 || b.length < ((b[1] & 0xFF) << 8 | (b[2] & 0xFF)) + 1) return;
            frame.reset();
            int len = (b[1] & 0xFF) << 8 | (b[2] & 0xFF);
            if (len < 5) return;
            answer(b[4] & 0xFF, Arrays.copyOfRange(b, 5, len));
        }
    }

    /** The sensor's answer to one command, from its readings, its clock and its key. */
    private void answer(int cmd, byte[] data) {
        switch (cmd) {
            case 0xDB: // the app's public key: ours back, then both hold the same AES key
                notify(0xCB, exchange(data));
                break;
            case 0xD2: // time: set the clock, report (bind state 2 once keyed, reset cause 1), send the history
                clockOffset = ByteBuffer.wrap(data).getInt() - now();
                notify(0xC2, ByteBuffer.allocate(11).put((byte) 0).putInt((int) (clock() - start))
                        .putShort((short) history.size()).putShort((short) sampling.size())
                        .put((byte) (key != null ? 2 : 0)).put((byte) 1).array());
                packets(0xC3, history, null);
                break;
            case 0xD3: // raw sampling
                packets(0xCE, sampling, null);
                break;
            case 0xDC: // history packets again, by index
            case 0xDD: // sampling packets again, by index
                List<Integer> indices = new ArrayList<>();
                for (int i = 1; i <= (data[0] & 0xFF) && i < data.length; i++) indices.add(data[i] & 0xFF);
                packets(cmd == 0xDC ? 0xCC : 0xCF, cmd == 0xDC ? history : sampling, indices);
                break;
            case 0xD4: // clear what the app has: 0 history, 1 sampling
                (data[0] == 0 ? history : sampling).clear();
                notify(0xC4, new byte[] {0});
                break;
            case 0xD5: // status; initTime: warm-up minutes done, up to 60
                notify(0xC5, ByteBuffer.allocate(18).putInt((int) start).put(new byte[3])
                        .putShort((short) Math.min(60, (clock() - start) / 60)).putShort((short) interval)
                        .put((byte) battery).put((byte) version).put((byte) 0)
                        .putShort((short) history.size()).putShort((short) sampling.size()).array());
                break;
            case 0xD6: // sampling interval, one byte in the unit C5 reports it (seconds), as the app sends it
                interval = data[0] & 0xFF;
                notify(0xC6, new byte[] {(byte) (interval > 0 ? 0 : 1)});
                break;
            case 0xD1: // latest reading
                if (!history.isEmpty()) notify(0xC1, seal(record(history.get(history.size() - 1))));
                break;
            case 0xD7: // disconnect
                notify(0xC7, new byte[] {0});
                Link l = link;
                if (l != null) l.send(() -> shadowOf(l.gatt).notifyDisconnection(device.getAddress()));
                break;
            default: // not a command of this sensor
                notify(cmd - 0x10, new byte[] {1});
        }
    }

    /** Records in packets that fit the link's MTU, index from 1, then the end mark (index 0). */
    private void packets(int cmd, List<Reading> rows, List<Integer> only) {
        boolean raw = cmd == 0xCE || cmd == 0xCF;
        int mtu = link != null ? link.mtu : 23;
        int per = Math.max(1, (mtu - 3 - 6 - (raw ? 7 : 0) - 29) / RECORD);
        for (int i = 0, index = 1; i < rows.size() && key != null; i += per, index++) {
            if (only != null && !only.contains(index & 0xFF)) continue;
            List<Reading> part = rows.subList(i, Math.min(rows.size(), i + per));
            ByteBuffer plain = ByteBuffer.allocate(part.size() * RECORD);
            for (Reading r : part) {
                plain.put(raw ? sample(r, part.get(0).utc) : record(r));
            }
            byte[] sealed = seal(plain.array());
            ByteBuffer p = ByteBuffer.allocate((raw ? 7 : 0) + sealed.length + 1);
            if (raw) p.putInt((int) part.get(0).utc).putShort((short) SAMPLE_STEP_S).put((byte) part.size());
            notify(cmd, p.put(sealed).put((byte) index).array());
        }
        notify(cmd, new byte[] {0});
    }

    /** A glucose record: utc, temperature x0.1, glucose (float), three signals x0.0001. */
    private byte[] record(Reading r) {
        int we = Math.round(r.glucose * 1000);
        return ByteBuffer.allocate(RECORD).putInt((int) r.utc).putShort((short) Math.round(r.temperature * 10))
                .putFloat(r.glucose).putShort((short) we).putShort((short) (we / 2)).putShort((short) (we / 4))
                .array();
    }

    /** A raw sample: temperature, glucose, offset in 15 s steps from the packet's time, battery, signals. */
    private byte[] sample(Reading r, long base) {
        int we = Math.round(r.glucose * 1000);
        return ByteBuffer.allocate(RECORD).putShort((short) Math.round(r.temperature * 10)).putFloat(r.glucose)
                .putShort((short) ((r.utc - base) / SAMPLE_STEP_S)).putShort((short) battery)
                .putShort((short) we).putShort((short) (we / 2)).putShort((short) (we / 4)).array();
    }

    /** ECDH with the app's key (04|X|Y), HKDF-SHA256 to an AES-128 key; returns our key as 04|X|Y. */
    private byte[] exchange(byte[] appKey) {
        try {
            ECPublicKey own = (ECPublicKey) keys.getPublic();
            ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(appKey, 1, 33)),
                    new BigInteger(1, Arrays.copyOfRange(appKey, 33, 65)));
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(keys.getPrivate());
            agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, own.getParams())), true);
            HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA256Digest());
            hkdf.init(new HKDFParameters(agreement.generateSecret(), new byte[13], HKDF_INFO));
            byte[] aes = new byte[16];
            hkdf.generateBytes(aes, 0, aes.length);
            key = new SecretKeySpec(aes, "AES");
            return ByteBuffer.allocate(65).put((byte) 4).put(unsigned32(own.getW().getAffineX()))
                    .put(unsigned32(own.getW().getAffineY())).array();
        } catch (GeneralSecurityException | RuntimeException e) {
            return new byte[] {1}; // a key it can't use: refused
        }
    }

    /** AES-GCM with a fresh 12-byte IV: ciphertext | tag | IV. */
    private byte[] seal(byte[] plain) {
        try {
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            return ByteBuffer.allocate(plain.length + 16 + 12).put(cipher.doFinal(plain)).put(iv).array();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One notification on ffe1 with a whole frame: AA | len | 05 | cmd | data | xor(len..data). */
    private void notify(int cmd, byte[] data) {
        Link l = link;
        if (l == null || !l.notifying) return;
        ByteBuffer f = ByteBuffer.allocate(data.length + 6).put((byte) 0xAA).putShort((short) (data.length + 5))
                .put(TYPE).put((byte) cmd).put(data);
        byte xor = 0;
        for (int i = 1; i < f.position(); i++) xor ^= f.get(i);
        byte[] value = f.put(xor).array();
        l.send(() -> {
            l.notifyChar.setValue(value);
            l.app.onCharacteristicChanged(l.gatt, l.notifyChar, value);
        });
    }

    private long clock() {
        return now() + clockOffset;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private byte[] mac() {
        byte[] mac = new byte[6];
        String[] parts = device.getAddress().split(":");
        for (int i = 0; i < 6; i++) mac[i] = (byte) Integer.parseInt(parts[i], 16);
        return mac;
    }

    private static byte[] unsigned32(BigInteger v) {
        byte[] b = v.toByteArray();
        byte[] out = new byte[32];
        System.arraycopy(b, Math.max(0, b.length - 32), out, Math.max(0, 32 - b.length), Math.min(32, b.length));
        return out;
    }

    private static UUID uuid(String short16) {
        return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb");
    }
}
