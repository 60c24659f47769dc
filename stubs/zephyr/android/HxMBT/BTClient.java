/*
 * Stand-in for the Bluetooth client of the Zephyr HxM sensor's SDK, which no package registry
 * serves. It holds only the members SensorHandler calls: it opens an RFCOMM (serial port profile)
 * socket to the bonded sensor, tells its connected-event listeners when started, then receives the
 * sensor's bytes on its own thread and hands them to the protocols built on getComms().
 */
package zephyr.android.HxMBT;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BTClient {
    private static final String TAG = "BTClient";
    private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final List<ConnectListenerImpl> mConnectedListeners = new CopyOnWriteArrayList<>();
    private final BTComms mComms = new BTComms();
    private BluetoothSocket mSocket;
    private volatile boolean mConnected;
    private volatile boolean mClosed;

    /**
     * Connects at once; IsConnected() tells whether it succeeded.
     */
    public BTClient(BluetoothAdapter adapter, String address) {
        try {
            mSocket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
            mSocket.connect();
            mConnected = true;
        } catch (IOException e) {
            Log.w(TAG, "Could not connect to " + address, e);
            closeSocket();
        }
    }

    public boolean IsConnected() {
        return mConnected;
    }

    public BTComms getComms() {
        return mComms;
    }

    public void addConnectedEventListener(ConnectListenerImpl listener) {
        mConnectedListeners.add(listener);
    }

    public void removeConnectedEventListener(ConnectListenerImpl listener) {
        mConnectedListeners.remove(listener);
    }

    /**
     * Tells the connected-event listeners first, so the protocols they build on getComms() get
     * every received byte.
     */
    public void start() {
        ConnectedEvent<BTClient> event = new ConnectedEvent<>(this);
        for (ConnectListenerImpl listener : mConnectedListeners) {
            listener.Connected(event);
        }
        Thread receiver = new Thread(new Runnable() {
            @Override
            public void run() {
                receive();
            }
        }, "BTClient receiver");
        receiver.setDaemon(true);
        receiver.start();
    }

    /**
     * A failed read or the end of the stream is a lost link, unless Close() ended it.
     */
    private void receive() {
        byte[] buffer = new byte[256];
        try {
            InputStream input = mSocket.getInputStream();
            int read;
            while ((read = input.read(buffer)) != -1) {
                mComms.received(buffer, read);
            }
        } catch (IOException e) {
            Log.d(TAG, "Receive failed", e);
        }
        mConnected = false;
        if (!mClosed) {
            closeSocket();
            mComms.lost();
        }
    }

    public void Close() {
        mClosed = true;
        mConnected = false;
        closeSocket();
    }

    private void closeSocket() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                Log.d(TAG, "Close failed", e);
            }
        }
    }
}
