// Part of the CGM sensor's stand-in (see Sensor.java): Robolectric's BluetoothDevice shadow keeps
// bond state per object and bonds without telling anyone; on Android the Bluetooth stack keeps it per
// address and broadcasts each change. With this shadow every BluetoothDevice object for a simulated
// sensor's address bonds, reports its bond state and connects through that sensor. Register it
// where the sensor runs: @Config(shadows = SensorBond.class), or shadows=sensor.SensorBond in a
// package's robolectric.properties (the start's is in src/test/resources/start/).
package sensor;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class SensorBond extends ShadowBluetoothDevice {
    @RealObject private BluetoothDevice device;

    @Implementation
    @Override
    protected boolean createBond() {
        Sensor sensor = Sensor.at(device.getAddress());
        return sensor != null ? sensor.bond(device, true) : super.createBond();
    }

    @Implementation
    @Override
    protected boolean createBond(int transport) {
        // The transport argument is ignored, so LE and classic bonding take the same path, whereas
        // Android bonds over the transport it is given.
        return createBond();
    }

    @Implementation
    @Override
    protected boolean removeBond() {
        Sensor sensor = Sensor.at(device.getAddress());
        return sensor != null ? sensor.bond(device, false) : super.removeBond();
    }

    @Implementation
    @Override
    protected int getBondState() {
        Sensor sensor = Sensor.at(device.getAddress());
        return sensor != null ? sensor.bondState : super.getBondState();
    }

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
        Sensor sensor = Sensor.at(device.getAddress());
        if (sensor != null) sensor.connect(gatt);
        return gatt;
    }
}
