/*
 * Drives SensorService against a device paired through Robolectric's Bluetooth shadows. Each test
 * pairs a device, starts the service in AppHost and attaches a Recorder as its listener, then
 * waits until the recorded states, heart rates or battery levels reach the expected values.
 * Sensor.send feeds framed packets into the shadow socket. Closing the socket or its input feeder
 * makes a connection fail or a link drop.
 */
package com.woxthebox.zephyr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.preference.PreferenceManager;

import com.woxthebox.zephyr.service.SensorService;
import com.woxthebox.zephyr.service.SensorService.ConnectionState;
import com.woxthebox.zephyrsensor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SensorConnectionTest {
    /**
     * Replaced by every startService call and closed after each test.
     */
    private AppHost mHost;

    @After
    public void tearDown() {
        // Stays null if a test fails before it starts the service.
        if (mHost != null) {
            mHost.close();
        }
    }

    @Test
    public void connectsToThePairedSensorAndDecodesHeartRateAndBattery() throws IOException {
        BluetoothDevice sensor = Sensor.pair("HXM012345", true);
        Recorder recorder = startService();
        // states keeps every change, so contains still matches after a later state has followed.
        mHost.waitFor(() -> recorder.states.contains(ConnectionState.CONNECTED));

        Sensor.send(sensor, 72, 90);
        // A heart rate above 127 arrives as a negative byte.
        Sensor.send(sensor, 200, 85);
        // Each send yields one heart-rate and one battery callback, and both lists are compared in
        // arrival order.
        mHost.waitFor(() -> recorder.heartRates.size() == 2 && recorder.batteryLevels.size() == 2);
        assertEquals(List.of(72, 200), recorder.heartRates);
        assertEquals(List.of(90, 85), recorder.batteryLevels);
    }

    @Test
    public void reportsWhyItCannotConnect() throws IOException {
        // The sensor's name is bonded, but Bluetooth is off. Each case closes its host before the
        // next startService replaces mHost.
        Sensor.pair("HXM012345", false);
        Recorder disabled = startService();
        mHost.waitFor(() -> disabled.state() == ConnectionState.BLUETOOTH_DISABLED);
        mHost.close();

        // The only bonded device is named Phone, and the expected state is NOT_PAIRED.
        Sensor.pair("Phone", true);
        Recorder notPaired = startService();
        mHost.waitFor(() -> notPaired.state() == ConnectionState.NOT_PAIRED);
        mHost.close();

        BluetoothDevice sensor = Sensor.pair("HXM012345", true);
        // A closed socket refuses to connect, as a sensor out of reach does.
        Sensor.socket(sensor).close();
        // The service is CONNECTING from its start command on, so DISCONNECTED is the failed try.
        Recorder failed = startService();
        mHost.waitFor(() -> failed.state() == ConnectionState.DISCONNECTED);
    }

    @Test
    public void aLostLinkWhileTrackingStartsReconnecting() throws IOException {
        BluetoothDevice sensor = Sensor.pair("HXM012345", true);
        Recorder recorder = startService();
        mHost.waitFor(() -> recorder.state() == ConnectionState.CONNECTED);
        // Tracking is started only after CONNECTED, through the service instance held by the host.
        mHost.service.get().startTracking();
        mHost.waitFor(() -> recorder.state() == ConnectionState.TRACKING);

        // Closing the feeder ends the socket's input stream while tracking, which the service
        // reports as TRACKING_RECONNECTING.
        shadowOf(Sensor.socket(sensor)).getInputStreamFeeder().close();
        mHost.waitFor(() -> recorder.state() == ConnectionState.TRACKING_RECONNECTING);
    }

    @Test
    public void testModeSimulatesASensor() {
        // commit writes synchronously, so test mode is stored before the service starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.settings_key_test_mode), true).commit();
        // Only Phone is bonded, yet test mode still reports CONNECTED and produces readings.
        Sensor.pair("Phone", true);
        Recorder recorder = startService();
        mHost.waitFor(() -> recorder.heartRates.size() >= 2);
        assertTrue(recorder.states.contains(ConnectionState.CONNECTED));
        for (int heartRate : recorder.heartRates) {
            // Generated heart rates must lie in 100 to 179, and the first battery level must be
            // 80.
            assertTrue(heartRate >= 100 && heartRate <= 179);
        }
        assertEquals(80, (int) recorder.batteryLevels.get(0));
    }

    /**
     * Starts and binds SensorService as ServiceConnectionFragment does.
     */
    private Recorder startService() {
        // A new host for each call: the start command uses flags 0 and startId 1. The listener is
        // then set through the bound LocalBinder.
        mHost = new AppHost();
        Recorder recorder = new Recorder();
        mHost.service.startCommand(0, 1);
        ((SensorService.LocalBinder) mHost.service.get().onBind(null)).getService().setSensorListener(recorder);
        return recorder;
    }

    /**
     * Records every callback in arrival order, for the waitFor conditions and the assertions to
     * read.
     */
    static class Recorder implements SensorService.SensorListener {
        final List<ConnectionState> states = new ArrayList<>();
        final List<Integer> heartRates = new ArrayList<>();
        final List<Integer> batteryLevels = new ArrayList<>();

        /**
         * Needs at least one recorded state; on an empty list, get(-1) throws.
         */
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
