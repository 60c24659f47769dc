/*
 * Connects to the first bonded Bluetooth device whose name starts with "HXM". It forwards each
 * matching packet's heart rate and battery charge to the supplied Handler, and retries when the
 * link drops. connectSensor and disconnectSensor run under one static lock and share mBTClient: a
 * non-null client means a connection is wanted, and disconnectSensor clearing it is what ends a
 * reconnect loop. Every outcome is sent as a Handler message whose what is a SensorService code
 * and whose arg1 is the value, so status and readings reach the receiver through one queue.
 */
package com.woxthebox.zephyr.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.woxthebox.zephyr.GoogleAnalyticsHelper;
import com.woxthebox.zephyr.Utils;

import java.util.Set;

import zephyr.android.HxMBT.BTClient;
import zephyr.android.HxMBT.ConnectListenerImpl;
import zephyr.android.HxMBT.ConnectedEvent;
import zephyr.android.HxMBT.ZephyrPacketArgs;
import zephyr.android.HxMBT.ZephyrPacketEvent;
import zephyr.android.HxMBT.ZephyrPacketListener;
import zephyr.android.HxMBT.ZephyrProtocol;

/**
 * Hold the connection for the Zephyr sensor.
 */
public class SensorHandler extends ConnectListenerImpl {
    private static final String TAG = "SensorHandler";

    private int GP_MSG_ID = 0x20;
    private int GP_HANDLER_ID = 0x20;
    private final int HEART_RATE = 0x100;

    private Handler mHandler;
    private BTClient mBTClient;
    private Context mContext;
    /**
     * Message ID of the only packet type whose payload is read; packets with any other ID are
     * ignored by the listener.
     */
    private int HR_SPD_DIST_PACKET = 0x26;
    /**
     * One parser, reused for every packet, that pulls the readings out of the raw packet bytes.
     */
    private HRSpeedDistPacketInfo mHRSpeedDistPacketInfo = new HRSpeedDistPacketInfo();

    /**
     * Static, so connect and disconnect are serialised across every instance, which keeps a
     * reconnect attempt and a user disconnect from changing mBTClient at the same time.
     */
    private static final Object LOCK = new Object();

    public SensorHandler(Handler handler) {
        super(handler, null);
        mHandler = handler;
    }

    /**
     * Called once connectSensor has registered this object on a connected client. Builds a
     * protocol reader over the client's comms and attaches the listener whose two callbacks decode
     * readings and drive reconnecting.
     */
    @Override
    public void Connected(ConnectedEvent<BTClient> eventArgs) {
        ZephyrProtocol protocol = new ZephyrProtocol(eventArgs.getSource().getComms(), mBTClient);
        protocol.addZephyrPacketEventListener(new ZephyrPacketListener() {
            public void ReceivedPacket(ZephyrPacketEvent eventArgs) {
                ZephyrPacketArgs msg = eventArgs.getPacket();
                if (HR_SPD_DIST_PACKET == msg.getMsgID()) {
                    byte[] dataArray = msg.getBytes();

                    int heartRate = mHRSpeedDistPacketInfo.GetHeartRate(dataArray);
                    // The & 255 keeps only the low 8 bits, so the value sent is 0..255: -100 would
                    // become 156, and 300 would become 44.
                    sendMessage(SensorService.MSG_HEART_RATE, heartRate & 255);
                    Log.d(TAG, "REAL Heart Rate is " + (heartRate & 255));

                    // Battery charge goes out separately as arg1 of MSG_BATTERY_LEVEL, masked to
                    // 0..255 the same way.
                    int batteryCharge = mHRSpeedDistPacketInfo.GetBatteryChargeInd(dataArray);
                    sendMessage(SensorService.MSG_BATTERY_LEVEL, batteryCharge & 255);
                    Log.d(TAG, "REAL Battery level is " + (batteryCharge & 255));
                }
            }

            @Override
            public void OnDisconnected() {
                // Up to 20 tries while a client exists. Each failed try sleeps 5 seconds, so a
                // sensor that never returns keeps this callback's thread busy for about 100
                // seconds of sleep plus the connect attempts.
                boolean reconnected = false;
                int times = 0;
                while (mBTClient != null && !reconnected && times < 20) {
                    times++;
                    Log.d(TAG, "Zephyr was disconnected, trying to reconnect. Times tried: " + times);
                    // Sent before each try; the service maps it to TRACKING_RECONNECTING during
                    // tracking and to CONNECTING otherwise.
                    sendMessage(SensorService.MSG_SENSOR_RECONNECTING, 0);
                    // Uses the context saved by the last connectSensor call; with reconnect true,
                    // a client cleared by disconnectSensor makes this return false at once.
                    reconnected = connectSensor(mContext, true);

                    if (!reconnected) {
                        try {
                            Log.d(TAG, "Zephyr failed to reconnect, sleeping 5 sec and then trying again");
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            // An interrupt is only logged; the loop still reaches the null check
                            // and the next try.
                            e.printStackTrace();
                        }

                        // If we are trying to reconnect and a user stops tracking, mBTClient will be null.
                        if (mBTClient == null) {
                            Log.d(TAG, "Zephyr was manually disconnected, aborting reconnect");
                            return;
                        }
                    } else {
                        Log.d(TAG, "Zephyr reconnect successfully!");
                    }
                }

                // times equal to 20 with no success means the limit ran out rather than a manual
                // stop; MSG_DISCONNECT_SENSOR makes the service end any tracking session and call
                // disconnectSensor.
                if (mBTClient != null && !reconnected && times == 20) {
                    Log.d(TAG, "All reconnect tries has been made and still no connection, just disconnect");
                    sendMessage(SensorService.MSG_DISCONNECT_SENSOR, 0);
                }
            }
        });
    }

    /**
     * Try to connect to sensor. If a sensor already is connected this function returns true, if not
     * it will try to connect. It does not prompt the user in case the sensor has not been paired; it
     * sends a message to the handler with the state and the user has to act on it.
     *
     * @return True if already connected or a connection was established, false if it could not connect.
     */
    public boolean connectSensor(Context context, boolean reconnect) {
        // Saved for OnDisconnected, which reconnects without a context of its own.
        mContext = context;
        BluetoothAdapter adapter = null;

        // The checks run in this order so a stopped reconnect loop cannot build a new client, and
        // a live link is reported without touching the adapter.
        synchronized (LOCK) {
            // A reconnect that finds the client cleared was stopped by disconnectSensor, so it
            // starts no new client.
            if (reconnect && mBTClient == null) {
                return false;
            }

            if (mBTClient != null && mBTClient.IsConnected()) {
                sendMessage(reconnect ? SensorService.MSG_SENSOR_RECONNECTED : SensorService.MSG_SENSOR_CONNECTED, 0);
                GoogleAnalyticsHelper.getInstance().sendSensorState(reconnect ? GoogleAnalyticsHelper.ACTION_STATE_RECONNECTED : GoogleAnalyticsHelper.ACTION_STATE_CONNECTED);
                return true;
            }

            if (!Utils.isBluetoothEnabled()) {
                sendMessage(SensorService.MSG_SENSOR_BLUETOOTH_DISABLED, 0);
                GoogleAnalyticsHelper.getInstance().sendSensorState(GoogleAnalyticsHelper.ACTION_STATE_BLUETOOTH_DISABLED);
                return false;
            }

            /* Find a paired sensor. Assume that first paired HXM sensor is the one we want to connect to */
            adapter = BluetoothAdapter.getDefaultAdapter();
            String addr = null;
            // getBondedDevices is a Set, so which of several HXM devices counts as first depends
            // on its iteration order; devices with a null name are skipped.
            Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    if (device.getName() != null && device.getName().startsWith("HXM")) {
                        addr = device.getAddress();
                        break;
                    }
                }
            }

            if (addr == null) {
                sendMessage(SensorService.MSG_SENSOR_NOT_PAIRED, 0);
                GoogleAnalyticsHelper.getInstance().sendSensorState(GoogleAnalyticsHelper.ACTION_STATE_NOT_PAIRED);
                return false;
            }

            // An ongoing discovery scan slows Bluetooth connections, so it is cancelled before
            // connecting.
            adapter.cancelDiscovery();

            mBTClient = new BTClient(adapter, addr);

            if (mBTClient.IsConnected()) {
                // Registered before start so Connected is already hooked up when receiving begins.
                mBTClient.addConnectedEventListener(this);

                if (reconnect) {
                    sendMessage(SensorService.MSG_SENSOR_RECONNECTED, 0);
                    GoogleAnalyticsHelper.getInstance().sendSensorState(GoogleAnalyticsHelper.ACTION_STATE_RECONNECTED);
                } else {
                    sendMessage(SensorService.MSG_SENSOR_CONNECTED, 0);
                    GoogleAnalyticsHelper.getInstance().sendSensorState(GoogleAnalyticsHelper.ACTION_STATE_CONNECTED);
                }

                // Start Receiving Data
                mBTClient.start();
            } else {
                // On a first attempt a failed client is dropped and DISCONNECTED reported. On a
                // reconnect it is kept, because OnDisconnected treats a null client as a manual
                // stop and would end its retries after one try.
                if (!reconnect) {
                    mBTClient = null;
                    sendMessage(SensorService.MSG_SENSOR_DISCONNECTED, 0);
                    GoogleAnalyticsHelper.getInstance().sendSensorState(GoogleAnalyticsHelper.ACTION_STATE_CONNECTION_FAILED);
                }
                return false;
            }

            return true;
        }
    }

    public void disconnectSensor(Context context) {
        synchronized (LOCK) {
            // Only a connected client is unhooked and closed; an unconnected one, such as one left
            // by a failed reconnect, is just dropped below.
            if (mBTClient != null && mBTClient.IsConnected()) {
                mBTClient.removeConnectedEventListener(this);

                try {
                    mBTClient.Close();
                } catch (Exception e) {
                    //ignore, most likely receive error if the sensor is not connected
                }
            }

            // Sent whether or not anything was connected, so the receiver ends in DISCONNECTED
            // after every call.
            sendMessage(SensorService.MSG_SENSOR_DISCONNECTED, 0);
            GoogleAnalyticsHelper.getInstance().sendSensorState(GoogleAnalyticsHelper.ACTION_STATE_DISCONNECTED);

            // Clearing the client is also the stop signal for a running reconnect loop, checked
            // after its sleep and at the start of connectSensor.
            mBTClient = null;
        }
    }

    protected void sendMessage(int state, int value) {
        // what carries the SensorService code and arg1 the value, with 0 where the code needs
        // none.
        Message msg = mHandler.obtainMessage(state);
        msg.arg1 = value;
        mHandler.sendMessage(msg);
    }
}
