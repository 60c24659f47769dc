/*
 * Simulates a heart-rate sensor. connectSensor checks Bluetooth, pauses, reports a connection,
 * then starts a thread that sends a random heart rate and a fixed battery level through the
 * inherited sendMessage about once a second. The thread runs until disconnectSensor clears the
 * shared mConnected flag.
 */
package com.woxthebox.zephyr.service;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;

public class TestSensorHandler extends SensorHandler {

    /**
     * Written by the connect and disconnect callers and read by TestThread, so it is volatile to
     * make a clear on another thread visible to the loop.
     */
    private volatile boolean mConnected;

    private class TestThread extends Thread {

        @Override
        public void run() {
            // The flag is read only at the top of each pass, so a pass already sleeping when
            // disconnectSensor runs still sends its two readings.
            while (mConnected) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Math.random() is in [0, 1), so this spans 100 to 179; for example, 0.5 gives 100
                // + 40 = 140.
                int heartRate = 100 + (int) (Math.random() * 80);
                sendMessage(SensorService.MSG_HEART_RATE, heartRate);
                sendMessage(SensorService.MSG_BATTERY_LEVEL, 80);
            }
        }
    }

    public TestSensorHandler(Handler handler) {
        super(handler);
    }

    @Override
    public boolean connectSensor(Context context, boolean reconnect) {
        // Returning early keeps a repeated call from starting a second TestThread.
        if (mConnected) {
            return true;
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            sendMessage(SensorService.MSG_SENSOR_BLUETOOTH_DISABLED, 0);
            return false;
        }

        // Simulate connecting and connected after some time
        try {
            // This pause blocks whichever thread called connectSensor.
            Thread.sleep(4000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        sendMessage(SensorService.MSG_SENSOR_CONNECTED, 0);
        // The flag must be set before start, or the new thread's loop would exit at once.
        mConnected = true;
        new TestThread().start();
        return true;
    }

    @Override
    public void disconnectSensor(Context context) {
        mConnected = false;
        sendMessage(SensorService.MSG_SENSOR_DISCONNECTED, 0);
    }
}
