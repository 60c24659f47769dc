/*
 * Plain stand-in for the Amplitude analytics client (see Amplitude): nothing is uploaded, each
 * event is recorded as a log line under the tag "Amplitude" with its properties.
 */
package com.amplitude.api;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class AmplitudeClient {
    private static final String TAG = "Amplitude";

    /**
     * The API key is not used, as nothing is sent.
     */
    public AmplitudeClient initialize(Context context, String apiKey) {
        return this;
    }

    public AmplitudeClient enableForegroundTracking(Application application) {
        return this;
    }

    public void logEvent(String eventType, JSONObject eventProperties) {
        Log.i(TAG, eventType + (eventProperties != null ? " " + eventProperties : ""));
    }
}
