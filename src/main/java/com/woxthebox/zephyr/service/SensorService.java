/*
 * Runs the sensor connection and live tracking on a background HandlerThread, while UI code uses
 * it in-process through LocalBinder. Public methods only queue command messages, and SensorHandler
 * posts status and readings to the same ServiceHandler, so commands and sensor events are handled
 * one at a time in arrival order. ServiceHandler keeps mConnectionState current on that thread and
 * reposts each change and reading to the main thread for the SensorListener. While tracking, each
 * heart rate is saved to the active Session, shown in a foreground notification and optionally
 * spoken, and a partial wake lock keeps the CPU running.
 */
package com.woxthebox.zephyr.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.woxthebox.zephyr.GoogleAnalyticsHelper;
import com.woxthebox.zephyr.Preferences;
import com.woxthebox.zephyr.Utils;
import com.woxthebox.zephyr.provider.HeartRate;
import com.woxthebox.zephyr.provider.Session;
import com.woxthebox.zephyr.ui.MainActivity;
import com.woxthebox.zephyrsensor.R;

import java.util.Locale;

public class SensorService extends Service {
    public static final String ACTION_STOP_TRACKING = "com.woxthebox.zephyr.service.intent.action.STOP_TRACKING";

    /* Commands to the service */
    public static final int MSG_CONNECT_SENSOR = 1;
    /**
     * Also sent by SensorHandler itself once its reconnect tries run out.
     */
    public static final int MSG_DISCONNECT_SENSOR = 2;

    /* Status messages */
    public static final int MSG_SENSOR_BLUETOOTH_DISABLED = 3;
    public static final int MSG_SENSOR_NOT_PAIRED = 4;
    public static final int MSG_SENSOR_DISCONNECTED = 5;
    public static final int MSG_SENSOR_CONNECTING = 6;
    public static final int MSG_SENSOR_RECONNECTING = 7;
    public static final int MSG_SENSOR_CONNECTED = 8;
    public static final int MSG_SENSOR_RECONNECTED = 9;

    /* Heart rate from sensor */
    public static final int MSG_HEART_RATE = 10;
    public static final int MSG_BATTERY_LEVEL = 11;

    public static final int MSG_START_TRACKING = 20;
    public static final int MSG_STOP_TRACKING = 21;

    public static final int NOTIFICATION_TRACKING_ID = 1;

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        /**
         * Bound to the service thread's looper, so each command and status message is handled
         * there in turn and none interleave.
         */
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * Writes the state at once so the next message in this queue already sees it
         * (MSG_START_TRACKING tests for CONNECTED), then posts setConnectionState so the listener
         * runs on the main thread; that second write stores the same value.
         */
        private void sendSensorState(final ConnectionState state) {
            mConnectionState = state;
            if (mMainHandler != null) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setConnectionState(state);
                    }
                });
            }
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                /******************************/
                /******* Receive methods ******/
                /******************************/
                case MSG_SENSOR_BLUETOOTH_DISABLED:
                    sendSensorState(ConnectionState.BLUETOOTH_DISABLED);
                    break;
                case MSG_SENSOR_NOT_PAIRED:
                    sendSensorState(ConnectionState.NOT_PAIRED);
                    break;
                case MSG_SENSOR_DISCONNECTED: {
                    sendSensorState(ConnectionState.DISCONNECTED);
                    break;
                }
                case MSG_SENSOR_CONNECTING: {
                    sendSensorState(ConnectionState.CONNECTING);
                    break;
                }
                case MSG_SENSOR_RECONNECTING: {
                    // Example: a drop during TRACKING gives TRACKING_RECONNECTING, which
                    // MSG_SENSOR_RECONNECTED later turns back into TRACKING; a drop while
                    // CONNECTED gives CONNECTING and later CONNECTED.
                    if (mConnectionState == ConnectionState.TRACKING || mConnectionState == ConnectionState.TRACKING_RECONNECTING) {
                        sendSensorState(ConnectionState.TRACKING_RECONNECTING);
                    } else {
                        sendSensorState(ConnectionState.CONNECTING);
                    }
                    break;
                }
                case MSG_SENSOR_RECONNECTED: {
                    if (mConnectionState != ConnectionState.TRACKING && mConnectionState != ConnectionState.TRACKING_RECONNECTING) {
                        sendSensorState(ConnectionState.CONNECTED);
                    } else {
                        sendSensorState(ConnectionState.TRACKING);
                    }
                    break;
                }
                case MSG_SENSOR_CONNECTED: {
                    sendSensorState(ConnectionState.CONNECTED);
                    break;
                }
                case MSG_HEART_RATE: {
                    if (mMainHandler != null) {
                        // The time is taken once here so the listener, the stored sample and the
                        // session totals share one timestamp.
                        final int heartRate = msg.arg1;
                        final long time = System.currentTimeMillis();
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mSensorListener != null) {
                                    mSensorListener.onHeartRate(time, heartRate);
                                }
                            }
                        });

                        // Save the heart rate if we are tracking
                        if (mConnectionState == ConnectionState.TRACKING) {
                            // Only TRACKING stores samples; readings handled during
                            // TRACKING_RECONNECTING still reach the listener but are not saved.
                            // Session totals and the notification change only after the row is
                            // saved, so they match stored data.
                            if (HeartRate.saveNewHeartRate(SensorService.this, mTrackingSession.mId, time, heartRate)) {
                                mTrackingSession.updateHeartRateData(SensorService.this, time, heartRate);
                                updateTrackingNotification(mTrackingSession.getDuration(), heartRate);
                            }

                            if (Preferences.getInstance().isHeartRateSpeechEnabled(SensorService.this)) {
                                if (mTextToSpeechInitialized) {
                                    String text = Utils.getTextForHeartRate(SensorService.this, heartRate);
                                    // Speaks only when the text changes, so repeated readings that
                                    // give the same text stay silent; QUEUE_FLUSH drops anything
                                    // still queued so speech does not fall behind.
                                    if (!text.equalsIgnoreCase(mCurrentHeartRateText)) {
                                        mCurrentHeartRateText = text;
                                        mTextToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                                    }
                                } else {
                                    // setupSpeech does nothing while an engine is still starting,
                                    // and creates a new one if a failure shut the last one down.
                                    setupSpeech();
                                }
                            }
                        }
                    }
                    break;
                }
                case MSG_BATTERY_LEVEL: {
                    if (mMainHandler != null) {
                        final int battery = msg.arg1;
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mSensorListener != null) {
                                    mSensorListener.onBatteryLevelChanged(battery);
                                }
                            }
                        });
                    }
                    break;
                }
                case MSG_START_TRACKING: {
                    // Tracking starts only from CONNECTED; a request in any other state is
                    // dropped.
                    if (mConnectionState == ConnectionState.CONNECTED) {
                        mTrackingSession = Session.startNewSession(SensorService.this);
                        if (mTrackingSession != null) {
                            // Cleared so the first reading of a new session is spoken even if its
                            // text matches the previous session's last one.
                            mCurrentHeartRateText = null;
                            if (Preferences.getInstance().isHeartRateSpeechEnabled(SensorService.this)) {
                                setupSpeech();
                            }

                            sendSensorState(ConnectionState.TRACKING);
                        } else {
                            Toast.makeText(SensorService.this, "Failed to start tracking, try again.", Toast.LENGTH_LONG).show();
                        }
                    }
                    // An ignored or failed start releases the wake lock that startTracking took.
                    if (mConnectionState != ConnectionState.TRACKING && mTrackingWakelock.isHeld()) {
                        mTrackingWakelock.release();
                    }
                    break;
                }
                case MSG_STOP_TRACKING: {
                    if (mConnectionState == ConnectionState.TRACKING || mConnectionState == ConnectionState.TRACKING_RECONNECTING) {
                        // If the session cannot be completed, the state is left unchanged and
                        // tracking goes on.
                        if (mTrackingSession.completeSession(SensorService.this)) {
                            Toast.makeText(SensorService.this, R.string.toast_stop_tracking, Toast.LENGTH_LONG).show();
                            // A stop during TRACKING_RECONNECTING goes to CONNECTING because the
                            // sensor is still being reconnected; a later MSG_SENSOR_RECONNECTED
                            // then reports CONNECTED.
                            sendSensorState(mConnectionState == ConnectionState.TRACKING ? ConnectionState.CONNECTED : ConnectionState.CONNECTING);
                            mTrackingSession = null;
                            // Foreground status and speech are only needed for tracking, so both
                            // end with the session.
                            stopAsForegroundService();
                            shutdownSpeech();
                        } else {
                            Toast.makeText(SensorService.this, "Failed to stop tracking, try again.", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                 /******************************/
                /******* Send methods ******/
                /******************************/
                case MSG_CONNECT_SENSOR: {
                    // Runs on this thread, so the status messages it sends are queued behind this
                    // one and handled next.
                    mSensorHandler.connectSensor(SensorService.this, false);
                    break;
                }
                case MSG_DISCONNECT_SENSOR: {
                    // In case we are still tracking and no UI is active (and user stopped tracking
                    // via notification for example
                    if (mConnectionState == ConnectionState.TRACKING || mConnectionState == ConnectionState.TRACKING_RECONNECTING) {
                        // The session is completed before the sensor is dropped, whether the
                        // request came from the UI, the notification or SensorHandler after its
                        // retries.
                        if (mTrackingSession.completeSession(SensorService.this)) {
                            Toast.makeText(SensorService.this, R.string.toast_stop_tracking, Toast.LENGTH_LONG).show();
                            mTrackingSession = null;
                            stopAsForegroundService();
                            if (mTrackingWakelock.isHeld()) {
                                mTrackingWakelock.release();
                            }
                        } else {
                            Toast.makeText(SensorService.this, "Failed to stop tracking, try again.", Toast.LENGTH_LONG).show();
                        }
                    }

                    // No state is set here; the MSG_SENSOR_DISCONNECTED that disconnectSensor
                    // sends sets DISCONNECTED when it is handled.
                    mSensorHandler.disconnectSensor(SensorService.this);
                    break;
                }
            }
        }
    }

    public interface SensorConnection {
        void connectSensor();

        void startTracking();

        void stopTracking();

        boolean isTracking();

        long getTrackingSessionId();

        void setSensorListener(SensorListener listener);

        ConnectionState getConnectionState();
    }

    /**
     * The service calls these through mMainHandler, but onConnectionChanged also runs on the
     * caller's thread from setSensorListener and tryConnectSensor.
     */
    public interface SensorListener {
        void onConnectionChanged(ConnectionState state);

        void onHeartRate(long time, int heartRate);

        void onBatteryLevelChanged(int batteryLevel);
    }

    /**
     * Returns the service object itself, so binding works only for clients in the same process.
     */
    public class LocalBinder extends Binder {
        public SensorService getService() {
            return SensorService.this;
        }
    }

    /**
     * TRACKING_RECONNECTING is a tracking session whose sensor dropped and is being reconnected;
     * the session stays open in that state.
     */
    public enum ConnectionState {
        CONNECTING,
        BLUETOOTH_DISABLED,
        NOT_PAIRED,
        DISCONNECTED,
        CONNECTED,
        TRACKING,
        TRACKING_RECONNECTING
    }

    /**
     * volatile because ServiceHandler writes it on the service thread while the public methods
     * read and write it on the caller's thread. It stays CONNECTING until the first status is
     * handled.
     */
    private volatile ConnectionState mConnectionState = ConnectionState.CONNECTING;

    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    private IBinder mBinder;

    private SensorListener mSensorListener;

    private PowerManager.WakeLock mTrackingWakelock;

    /**
     * Takes the looper of the thread that constructs the service, which for an Android service is
     * the main thread, so posts here reach the UI thread.
     */
    private Handler mMainHandler = new Handler();

    private Session mTrackingSession;

    private NotificationManager mNotificationManager;
    private Notification.Builder mNotificationBuilder;

    /**
     * True only between setAsForegroundService and stopAsForegroundService; notification text
     * updates are skipped otherwise.
     */
    private boolean mRunningAsForeground;

    private TextToSpeech mTextToSpeech;
    /**
     * Last text spoken, compared against to skip repeats.
     */
    private String mCurrentHeartRateText;
    /**
     * Set to true only by a successful onInit; speak is called only while it is true.
     */
    private boolean mTextToSpeechInitialized;

    private SensorHandler mSensorHandler;

    @Override
    public void onCreate() {
        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.  We also make it
        // background priority so CPU-intensive work will not disrupt our UI.
        HandlerThread thread = new HandlerThread("SensorThread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Read only here, so a change to the test-mode setting takes effect the next time the
        // service is created.
        boolean testMode = sharedPref.getBoolean(getString(R.string.settings_key_test_mode), false);
        if (testMode) {
            mSensorHandler = new TestSensorHandler(mServiceHandler);
        } else {
            mSensorHandler = new SensorHandler(mServiceHandler);
        }

        mBinder = new LocalBinder();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Keeps the CPU running with the screen off; created here but acquired only by
        // startTracking.
        mTrackingWakelock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getSimpleName());
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Built once and reused; updateTrackingNotification only swaps its text.
        mNotificationBuilder = createTrackingNotificationBuilder();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // If not tracking and we are unbound we can stop the service. Otherwise set as foreground
        // so we don't get killed.
        if (mConnectionState != ConnectionState.TRACKING && mConnectionState != ConnectionState.TRACKING_RECONNECTING) {
            // With no session running nothing is lost by stopping; during tracking the service
            // goes foreground so the session keeps running with the notification shown.
            stopSelf();
        } else {
            setAsForegroundService();
        }

        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            // The notification's stop button sends this action. Stop is queued before disconnect,
            // and a successful stop sets a non-tracking state at once, so the disconnect handler
            // only drops the sensor instead of completing the session again.
            if (intent.getAction().equalsIgnoreCase(ACTION_STOP_TRACKING)) {
                stopTracking();
                disconnectSensor();
                GoogleAnalyticsHelper.getInstance().sendLiveTrackingEvent(GoogleAnalyticsHelper.ACTION_STOP_VIA_NOTIFICATION);
            }
        } else {
            // A null intent or one without an action leaves foreground mode and tries to connect;
            // an intent with some other action does nothing.
            stopAsForegroundService();
            tryConnectSensor();
        }

        // Do not restart service if it gets killed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        shutdownSpeech();
        // Besides queueing the disconnect, this drops foreground status and releases the wake lock
        // right away.
        disconnectSensor();
        // The thread ends once it has handled the disconnect queued above.
        mServiceLooper.quitSafely();
    }

    public long getTrackingSessionId() {
        // -1 means no session is active.
        return mTrackingSession != null ? mTrackingSession.mId : -1;
    }

    public ConnectionState getConnectionState() {
        return mConnectionState;
    }

    /**
     * Try to connect to a paired Bluetooth Zephyr sensor. If no sensor are paired or it could not connect,
     * the service will set connectionState to the appropriate value and the UI will act accordingly.
     */
    public void tryConnectSensor() {
        // No need to try if it is already connected
        if (mConnectionState != ConnectionState.CONNECTED && mConnectionState != ConnectionState.TRACKING && mConnectionState != ConnectionState.TRACKING_RECONNECTING) {
            // Set on the caller's thread before queueing, so the listener sees CONNECTING at once.
            // States such as NOT_PAIRED or DISCONNECTED allow a fresh try on each call.
            setConnectionState(ConnectionState.CONNECTING);
            Message newMsg = mServiceHandler.obtainMessage(MSG_CONNECT_SENSOR);
            mServiceHandler.sendMessage(newMsg);
        }
    }

    public void disconnectSensor() {
        // Skipped when already DISCONNECTED, but foreground status and the wake lock are dropped
        // either way, at once, on the caller's thread.
        if (mConnectionState != ConnectionState.DISCONNECTED) {
            Message newMsg = mServiceHandler.obtainMessage(MSG_DISCONNECT_SENSOR);
            mServiceHandler.sendMessage(newMsg);
        }
        stopForeground(true);
        if (mTrackingWakelock.isHeld()) {
            mTrackingWakelock.release();
        }
    }

    public void startTracking() {
        // Acquired before the start request is queued. It is released by stopTracking,
        // disconnectSensor, or a start request that is ignored or fails.
        mTrackingWakelock.acquire();
        Message newMsg = mServiceHandler.obtainMessage(MSG_START_TRACKING);
        mServiceHandler.sendMessage(newMsg);
    }

    public void stopTracking() {
        // The lock is released without waiting for the queued stop, so it is let go even if
        // completing the session then fails.
        Message newMsg = mServiceHandler.obtainMessage(MSG_STOP_TRACKING);
        mServiceHandler.sendMessage(newMsg);
        if (mTrackingWakelock.isHeld()) {
            mTrackingWakelock.release();
        }
    }

    public void setSensorListener(SensorListener listener) {
        mSensorListener = listener;
        // A new listener gets the current state immediately instead of waiting for the next
        // change.
        if (listener != null) {
            listener.onConnectionChanged(mConnectionState);
        }
    }

    private void setConnectionState(ConnectionState connectionState) {
        // Runs on the main thread from posted runnables, and on the caller's thread from
        // tryConnectSensor.
        mConnectionState = connectionState;
        if (mSensorListener != null) {
            mSensorListener.onConnectionChanged(connectionState);
        }
    }

    private NotificationChannel createNotificationChannel() {
        String id = "zephyr_id";
        // Low importance keeps the tracking notification quiet; onCreate calls this on every
        // service start with the same id.
        NotificationChannel channel = new NotificationChannel(id, "Zephyr", NotificationManager.IMPORTANCE_LOW);
        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
        return channel;
    }

    private Notification.Builder createTrackingNotificationBuilder() {
        NotificationChannel channel = createNotificationChannel();
        Notification.Builder builder = new Notification.Builder(this, channel.getId());
        builder.setContentTitle(getString(R.string.notification_title));
        // The first text shows zero elapsed time and a heart rate of 0 until a saved reading
        // replaces it.
        String duration = Utils.formatElapsedTime(new StringBuilder(12), 0);
        String text = getString(R.string.history_list_item_duration_and_heart, duration, 0);
        builder.setContentText(text);
        builder.setSmallIcon(R.drawable.notification_icon);
        // The stop action targets this service with ACTION_STOP_TRACKING, which onStartCommand
        // handles; FLAG_UPDATE_CURRENT keeps one PendingIntent for request code 0 and refreshes
        // its extras.
        Intent stopTrackingIntent = new Intent(this, SensorService.class);
        stopTrackingIntent.setAction(ACTION_STOP_TRACKING);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, stopTrackingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_action_stop, getString(R.string.notification_action_stop), pendingIntent);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity with an extra marking that it came from the
        // notification.
        notificationIntent.putExtra(MainActivity.EXTRA_START_FROM_NOTIFICATION, true);
        notificationIntent.setAction("");
        pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        return builder;
    }

    private void updateTrackingNotification(long duration, int heartRate) {
        if (mRunningAsForeground) {
            // Duration is in milliseconds and is shown in whole seconds by integer division:
            // 125500 ms becomes 125.
            String durationStr = Utils.formatElapsedTime(new StringBuilder(12), duration / 1000);
            String text = getString(R.string.history_list_item_duration_and_heart, durationStr, heartRate);
            mNotificationBuilder.setContentText(text);
            // Same id as startForeground, so this replaces the foreground notification's text
            // instead of adding another.
            mNotificationManager.notify(NOTIFICATION_TRACKING_ID, mNotificationBuilder.build());
        }
    }

    private void setAsForegroundService() {
        mRunningAsForeground = true;
        startForeground(NOTIFICATION_TRACKING_ID, mNotificationBuilder.build());
    }

    private void stopAsForegroundService() {
        mRunningAsForeground = false;
        stopForeground(true);
    }

    private void shutdownSpeech() {
        // Cleared first so no speak call is attempted on an engine that is being torn down.
        mTextToSpeechInitialized = false;
        if (mTextToSpeech != null) {
            mTextToSpeech.stop();
            mTextToSpeech.shutdown();
            mTextToSpeech = null;
        }
    }

    private void setupSpeech() {
        if (mTextToSpeech == null) {
            // Stays false until onInit succeeds with US English available. On a failure reported
            // after creation the engine is shut down, so a later heart rate calls setupSpeech
            // again. An engine that cannot start may report it from the constructor, before
            // mTextToSpeech is assigned, so the language is only checked after a success.
            mTextToSpeechInitialized = false;
            mTextToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // A failed status is treated like an unsupported language, so a single test
                    // below sends both cases to shutdownSpeech.
                    int result = status == TextToSpeech.SUCCESS ? mTextToSpeech.isLanguageAvailable(Locale.US) : TextToSpeech.LANG_NOT_SUPPORTED;
                    if (status == TextToSpeech.SUCCESS && result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                        mTextToSpeech.setLanguage(Locale.US);
                        mTextToSpeechInitialized = true;
                    } else {
                        // shutdownSpeech also clears mTextToSpeech, so the next setupSpeech call
                        // creates a fresh engine.
                        shutdownSpeech();
                    }
                }
            });
        }
    }
}
