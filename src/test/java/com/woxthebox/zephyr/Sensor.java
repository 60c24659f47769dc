package com.woxthebox.zephyr;

/**
 * Builds what the sensor sends: framed heart rate, speed and distance packets.
 */
final class Sensor {
    private Sensor() {
    }

    /**
     * STX, message id 0x26, 55 data bytes (battery at 8, heart rate at 9), CRC-8, ETX.
     */
    static byte[] packet(int heartRate, int batteryLevel) {
        byte[] frame = new byte[60];
        frame[0] = 0x02;
        frame[1] = 0x26;
        frame[2] = 55;
        frame[3 + 8] = (byte) batteryLevel;
        frame[3 + 9] = (byte) heartRate;
        int crc = 0;
        for (int i = 3; i < 58; i++) {
            crc ^= frame[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
            }
        }
        frame[58] = (byte) crc;
        frame[59] = 0x03;
        return frame;
    }
}
