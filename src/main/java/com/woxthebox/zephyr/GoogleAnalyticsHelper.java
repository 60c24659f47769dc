/*
 * Sends usage events to Amplitude through one lazily created, process-wide instance. initInstance
 * must run before getInstance or any MixpanelEvent.track call, or getInstance throws
 * IllegalStateException. Each public send method does nothing when ZephyrApplication.isTestDevice
 * returns true. Otherwise it builds a MixpanelEvent named by a screen or category string, adds
 * string properties through the chained setters and calls track, which goes through the instance
 * to AmplitudeClient.logEvent.
 */
package com.woxthebox.zephyr;

import android.content.Context;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;
import com.woxthebox.zephyr.provider.Session;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAnalyticsHelper
{
    private static GoogleAnalyticsHelper sInstance;

    public static final String CATEGORY_SENSOR_STATE = "SensorState";
    public static final String CATEGORY_LIVE_TRACKING = "LiveTracking";
    public static final String CATEGORY_SETTINGS = "Settings";

    public static final String ACTION_STATE_CONNECTED = "Connected";
    public static final String ACTION_STATE_DISCONNECTED = "Disconnected";
    public static final String ACTION_STATE_CONNECTION_FAILED = "ConnectionFailed";
    public static final String ACTION_STATE_NOT_PAIRED = "NotPaired";
    public static final String ACTION_STATE_BLUETOOTH_DISABLED = "BlueToothDisabled";
    public static final String ACTION_STATE_RECONNECTED = "Reconnected";
    public static final String ACTION_EDIT = "Edit";
    public static final String ACTION_START = "Start";
    public static final String ACTION_STOP = "Stop";
    public static final String ACTION_STOP_VIA_NOTIFICATION = "StopViaNotification";
    public static final String ACTION_HELP = "Help";
    public static final String ACTION_RECONNECT = "Reconnect";

    public static final String SCREEN_LIVE_HEART_RATE = "LiveHeartRateScreen";
    public static final String SCREEN_HISTORY_DETAIL_SCREEN = "HistoryDetailViewScreen";
    public static final String SCREEN_HISTORY_LIST = "HistoryListScreen";
    public static final String SCREEN_SETTINGS = "SettingsScreen";

    private static final String TOKEN_PRODUCTION = "YOUR_AMPLITUDE_API_KEY";
    /**
     * The one client every event is logged through, set once in the constructor.
     */
    private final AmplitudeClient mMixpanelAPI;

    public static synchronized void initInstance(final Context context)
    {
        if (sInstance == null) {
            // Passes the application context so that the caller's shorter-lived context is not
            // handed to the Amplitude client; later calls are ignored once the instance exists.
            sInstance = new GoogleAnalyticsHelper(context.getApplicationContext());
        }
    }

    public static synchronized GoogleAnalyticsHelper getInstance()
    {
        if (sInstance == null) {
            throw new IllegalStateException(GoogleAnalyticsHelper.class.getSimpleName()
                                            + " is not initialized, call initInstance(..) method first.");
        }
        return sInstance;
    }

    private GoogleAnalyticsHelper(Context context)
    {
        // Binds the library's shared client to TOKEN_PRODUCTION and keeps the returned client for
        // every later logEvent call.
        mMixpanelAPI = Amplitude.getInstance().initialize(context, TOKEN_PRODUCTION);
    }

    public void sendLiveHeartRateView()
    {
        if (!ZephyrApplication.isTestDevice()) {
            new MixpanelEvent(SCREEN_LIVE_HEART_RATE).track();
        }
    }

    public void sendHistoryListScreenView(final Context context)
    {
        if (!ZephyrApplication.isTestDevice()) {
            // Session.getSessionsCount runs on a new thread, so the caller returns at once and the
            // event is logged from that worker thread after the count is known.
            new Thread(new Runnable() {
                @Override
                public void run()
                {
                    // The session count becomes the value property, e.g. 12 sessions gives Zephyr
                    // Value "12".
                    new MixpanelEvent(SCREEN_HISTORY_LIST)
                            .setValue(String.valueOf(Session.getSessionsCount(context))).track();
                }
            }).start();
        }
    }

    /**
     * Sends a screen view event.
     *
     * @param event The screen to send view event
     */
    public void sendScreenView(final String event)
    {
        if (!ZephyrApplication.isTestDevice()) {
            new MixpanelEvent(event).track();
        }
    }

    public void sendSensorState(final String type)
    {
        sendEvent(CATEGORY_SENSOR_STATE, type);
    }

    public void sendLiveTrackingEvent(final String type)
    {
        sendEvent(CATEGORY_LIVE_TRACKING, type);
    }

    /**
     * The category is the event name and the type goes under Zephyr Type, e.g.
     * sendSensorState(ACTION_STATE_CONNECTED) logs "SensorState" with type "Connected".
     */
    public void sendEvent(final String category, final String type)
    {
        if (!ZephyrApplication.isTestDevice()) {
            new MixpanelEvent(category).setType(type).track();
        }
    }

    public void sendEvent(final String category, final String type, final String info, final long value)
    {
        if (!ZephyrApplication.isTestDevice()) {
            // The long is turned into a decimal string, because every property is stored as a
            // string.
            new MixpanelEvent(category).setType(type).setInfo(info).setValue(String.valueOf(value)).track();
        }
    }

    /**
     * Every MixpanelEvent.track call ends here, with its event name and its property object or
     * null.
     */
    private void trackMixpanelEvent(final String event, final JSONObject properties)
    {
        mMixpanelAPI.logEvent(event, properties);
    }

    public void flushMixpanel()
    {
    }

    public static class MixpanelEvent
    {
        private final String mEvent;
        /**
         * Stays null until the first setter runs, so an event tracked with no properties passes
         * null to logEvent.
         */
        private JSONObject mProperties;

        private static final String PROPERTY_FROM = "Zephyr From";
        private static final String PROPERTY_TO = "Zephyr To";
        private static final String PROPERTY_TYPE = "Zephyr Type";
        private static final String PROPERTY_INFO = "Zephyr Info";
        private static final String PROPERTY_VALUE = "Zephyr Value";

        public MixpanelEvent(String event)
        {
            mEvent = event;
        }

        public MixpanelEvent setFrom(String from)
        {
            setProperty(PROPERTY_FROM, from);
            return this;
        }

        public MixpanelEvent setTo(String to)
        {
            setProperty(PROPERTY_TO, to);
            return this;
        }

        public MixpanelEvent setType(String type)
        {
            setProperty(PROPERTY_TYPE, type);
            return this;
        }

        public MixpanelEvent setInfo(String info)
        {
            setProperty(PROPERTY_INFO, info);
            return this;
        }

        public MixpanelEvent setValue(String value)
        {
            setProperty(PROPERTY_VALUE, value);
            return this;
        }

        /**
         * Creates the JSON object on first use. A repeated key overwrites the earlier value, and a
         * JSONException is only printed, which leaves that property out.
         */
        private void setProperty(String key, String value)
        {
            if (mProperties == null) {
                mProperties = new JSONObject();
            }
            try {
                mProperties.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public void track()
        {
            // Goes through getInstance, so tracking before initInstance throws
            // IllegalStateException.
            getInstance().trackMixpanelEvent(mEvent, mProperties);
        }
    }
}
