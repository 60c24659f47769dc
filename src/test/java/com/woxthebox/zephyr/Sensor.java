package com.woxthebox.zephyr;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.UUID;

/**
 * The radio and the sensor, played by Robolectric's Bluetooth shadows: a bonded device and the
 * framed heart rate, speed and distance packets it sends.
 */
final class Sensor {
    private Sensor() {
    }

    /**
     * Bonds one device with that name. The app targets SDK 30, so an install grants it
     * BLUETOOTH_CONNECT along with BLUETOOTH.
     */
    static BluetoothDevice pair(String name, boolean bluetoothEnabled) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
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
    static BluetoothSocket socket(BluetoothDevice device) throws IOException {
        return device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /**
     * The sensor sends about one packet a second; these go 50 ms apart, so that the heart rates of
     * a session still span some time, as the live graph assumes. Flushing wakes the receiver.
     */
    static void send(BluetoothDevice device, int heartRate, int batteryLevel) throws IOException {
        OutputStream feed = shadowOf(socket(device)).getInputStreamFeeder();
        feed.write(packet(heartRate, batteryLevel));
        feed.flush();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * STX, message id 0x26, 55 data bytes (battery at 8, heart rate at 9), CRC-8
     * (left 0, as the stand-in does not check it), ETX.
     */
    static byte[] packet(int heartRate, int batteryLevel) {
        byte[] frame = new byte[60];
        frame[0] = 0x02;
        frame[1] = 0x26;
        frame[2] = 55;
        frame[3 + 8] = (byte) batteryLevel;
        frame[3 + 9] = (byte) heartRate;
        frame[59] = 0x03;
        return frame;
    }
}
