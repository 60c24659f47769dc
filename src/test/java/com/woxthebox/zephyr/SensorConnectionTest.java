package com.woxthebox.zephyr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.preference.PreferenceManager;

import com.woxthebox.zephyr.service.SensorService;
import com.woxthebox.zephyr.service.SensorService.ConnectionState;
import com.woxthebox.zephyrsensor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SensorConnectionTest {
    private AppHost mHost;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    @After
    public void tearDown() {
        if (mHost != null) {
            mHost.service.destroy();
        }
    }

    @Test
    public void connectsToThePairedSensorAndDecodesHeartRateAndBattery() throws IOException {
        BluetoothDevice sensor = pairSensor("HXM012345", true);
        Recorder recorder = startService();
        mHost.waitFor(() -> recorder.states.contains(ConnectionState.CONNECTED));

        OutputStream feed = shadowOf(sensorSocket(sensor)).getInputStreamFeeder();
        feed.write(Sensor.packet(72, 90));
        // A heart rate above 127 arrives as a negative byte.
        feed.write(Sensor.packet(200, 85));
        feed.flush();
        mHost.waitFor(() -> recorder.heartRates.size() == 2 && recorder.batteryLevels.size() == 2);
        assertEquals(List.of(72, 200), recorder.heartRates);
        assertEquals(List.of(90, 85), recorder.batteryLevels);
    }

    @Test
    public void reportsWhyItCannotConnect() throws IOException {
        pairSensor("HXM012345", false);
        Recorder disabled = startService();
        mHost.waitFor(() -> disabled.state() == ConnectionState.BLUETOOTH_DISABLED);
        mHost.service.destroy();

        pairSensor("Phone", true);
        Recorder notPaired = startService();
        mHost.waitFor(() -> notPaired.state() == ConnectionState.NOT_PAIRED);
        mHost.service.destroy();

        BluetoothDevice sensor = pairSensor("HXM012345", true);
        // A closed socket refuses to connect, as a sensor out of reach does.
        sensorSocket(sensor).close();
        Recorder failed = startService();
        mHost.waitFor(() -> failed.states.size() > 1 && failed.state() == ConnectionState.DISCONNECTED);
    }

    @Test
    public void aLostLinkWhileTrackingStartsReconnecting() throws IOException {
        BluetoothDevice sensor = pairSensor("HXM012345", true);
        Recorder recorder = startService();
        mHost.waitFor(() -> recorder.state() == ConnectionState.CONNECTED);
        mHost.service.get().startTracking();
        mHost.waitFor(() -> recorder.state() == ConnectionState.TRACKING);

        shadowOf(sensorSocket(sensor)).getInputStreamFeeder().close();
        mHost.waitFor(() -> recorder.state() == ConnectionState.TRACKING_RECONNECTING);
    }

    @Test
    public void testModeSimulatesASensor() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.settings_key_test_mode), true).commit();
        pairSensor("Phone", true);
        Recorder recorder = startService();
        mHost.waitFor(() -> recorder.heartRates.size() >= 2);
        assertTrue(recorder.states.contains(ConnectionState.CONNECTED));
        for (int heartRate : recorder.heartRates) {
            assertTrue(heartRate >= 100 && heartRate <= 179);
        }
        assertEquals(80, (int) recorder.batteryLevels.get(0));
    }

    private BluetoothDevice pairSensor(String name, boolean bluetoothEnabled) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:07:80:12:34:56");
        shadowOf(device).setName(name);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(bluetoothEnabled);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return device;
    }

    /**
     * Robolectric hands out one socket for every RFCOMM connection.
     */
    private static BluetoothSocket sensorSocket(BluetoothDevice device) throws IOException {
        return device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /**
     * Starts and binds SensorService as ServiceConnectionFragment does.
     */
    private Recorder startService() {
        mHost = new AppHost();
        Recorder recorder = new Recorder();
        mHost.service.startCommand(0, 1);
        ((SensorService.LocalBinder) mHost.service.get().onBind(null)).getService().setSensorListener(recorder);
        return recorder;
    }

    static class Recorder implements SensorService.SensorListener {
        final List<ConnectionState> states = new ArrayList<>();
        final List<Integer> heartRates = new ArrayList<>();
        final List<Integer> batteryLevels = new ArrayList<>();

        ConnectionState state() {
            return states.get(states.size() - 1);
        }

        @Override
        public void onConnectionChanged(ConnectionState state) {
            states.add(state);
        }

        @Override
        public void onHeartRate(long time, int heartRate) {
            heartRates.add(heartRate);
        }

        @Override
        public void onBatteryLevelChanged(int batteryLevel) {
            batteryLevels.add(batteryLevel);
        }
    }
}
