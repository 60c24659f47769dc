package com.woxthebox.zephyr.service;

/**
 * Reads the fields SensorHandler needs from the 55 data bytes of the sensor's heart rate, speed and
 * distance packet (message id 0x26): firmware id 0-1, firmware version 2-3, hardware id 4-5,
 * hardware version 6-7, battery charge in percent 8, heart rate 9, heart beat number 10, then the
 * heart beat timestamps.
 */
public class HRSpeedDistPacketInfo {
    private static final int BATTERY_CHARGE_INDEX = 8;
    private static final int HEART_RATE_INDEX = 9;

    /**
     * The byte is returned sign-extended, so callers mask it with 255.
     */
    public int GetHeartRate(byte[] data) {
        return data[HEART_RATE_INDEX];
    }

    public int GetBatteryChargeInd(byte[] data) {
        return data[BATTERY_CHARGE_INDEX];
    }
}
