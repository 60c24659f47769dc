/*
 * Keeps a binding to SensorService across activity recreation: it is retained and binds with the
 * application context. Binding happens in onStart, and onStop unbinds unless a configuration
 * change is in progress. The listener is stored locally and pushed to the service whenever the
 * binding is established. While unbound, commands do nothing and queries return DISCONNECTED,
 * false or -1. Until the service connects, onStart reports a provisional state derived from
 * Bluetooth and pairing checks.
 */
package com.woxthebox.zephyr.ui;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.woxthebox.zephyr.Utils;
import com.woxthebox.zephyr.service.SensorService;

/**
 * Headless fragment bound to the sensor service. Forwards the sensor listener and all calls to the service
 * to make configuration changes and changes of Fragments easier.
 */
public class ServiceConnectionFragment extends Fragment implements SensorService.SensorConnection {

    /**
     * Kept while unbound so onServiceConnected can hand it to the service.
     */
    private SensorService.SensorListener mSensorListener;

    private SensorService mService;

    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects; every
     * forwarded call checks it.
     */
    private boolean mBound;

    /**
     * The application context outlives any single activity, so the binding is not tied to an
     * instance that rotation destroys.
     */
    private Context mAppContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps the binding, listener and state across rotation instead of rebinding.
        setRetainInstance(true);
        mAppContext = getActivity().getApplicationContext();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!mBound) {
            Intent sensorIntent = new Intent(mAppContext, SensorService.class);
            // Started before binding with flags 0, so the service exists on its own and is not
            // stopped when this fragment unbinds.
            mAppContext.startService(sensorIntent);
            mAppContext.bindService(sensorIntent, mConnection, 0);
            if (mSensorListener != null) {
                // Checks run in order: Bluetooth off gives BLUETOOTH_DISABLED, otherwise an
                // unpaired sensor gives NOT_PAIRED, otherwise CONNECTING.
                if (!Utils.isBluetoothEnabled()) {
                    mSensorListener.onConnectionChanged(SensorService.ConnectionState.BLUETOOTH_DISABLED);
                } else if (!Utils.isSensorPaired()) {
                    mSensorListener.onConnectionChanged(SensorService.ConnectionState.NOT_PAIRED);
                } else {
                    mSensorListener.onConnectionChanged(SensorService.ConnectionState.CONNECTING);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // During a configuration change the binding is kept for the recreated activity. Otherwise
        // the listener is detached, DISCONNECTED is reported and the service is unbound.
        if (mBound && !getActivity().isChangingConfigurations()) {
            mService.setSensorListener(null);
            if (mSensorListener != null) {
                mSensorListener.onConnectionChanged(SensorService.ConnectionState.DISCONNECTED);
            }
            mBound = false;
            mService = null;
            mAppContext.unbindService(mConnection);
        }
    }

    @Override
    public void setSensorListener(SensorService.SensorListener sensorListener) {
        mSensorListener = sensorListener;
        // When unbound, the listener is only stored and applied in onServiceConnected.
        if (mBound) {
            mService.setSensorListener(sensorListener);
        }
    }

    @Override
    public SensorService.ConnectionState getConnectionState() {
        return (mBound ? mService.getConnectionState() : SensorService.ConnectionState.DISCONNECTED);
    }

    @Override
    public void connectSensor() {
        if (mBound) {
            mService.tryConnectSensor();
        }
    }

    @Override
    public void startTracking() {
        if (mBound) {
            mService.startTracking();
        }
    }

    @Override
    public void stopTracking() {
        if (mBound) {
            mService.stopTracking();
        }
    }

    @Override
    public boolean isTracking() {
        // Both TRACKING and TRACKING_RECONNECTING count as tracking.
        return mBound && (mService.getConnectionState() == SensorService.ConnectionState.TRACKING
                          || mService.getConnectionState() == SensorService.ConnectionState.TRACKING_RECONNECTING);
    }

    @Override
    public long getTrackingSessionId() {
        if (mBound) {
            return mService.getTrackingSessionId();
        } else {
            // -1 is returned while no service is bound.
            return -1;
        }
    }

    /** Defines callbacks for service binding, called when the connection with the service has been established */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to SensorService, cast the IBinder and get the SensorService instance
            SensorService.LocalBinder binder = (SensorService.LocalBinder)service;
            // The cast to LocalBinder assumes the service runs in the same process.
            mService = binder.getService();
            mBound = true;
            // Applies any listener set before the binding completed.
            mService.setSensorListener(mSensorListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
            mService.setSensorListener(null);
            mService = null;
            if (mSensorListener != null) {
                mSensorListener.onConnectionChanged(SensorService.ConnectionState.DISCONNECTED);
            }
        }
    };
}
