/*
 * Creates the Preferences and analytics instances when the process starts, before activities and
 * services can call their getInstance methods, then turns on Amplitude foreground tracking.
 */
package com.woxthebox.zephyr;

import android.app.Application;
import android.os.Build;

import com.amplitude.api.Amplitude;

/**
 * Android Application class. Used for initializing singletons.
 */
public class ZephyrApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        Preferences.initializeInstance(this);
        GoogleAnalyticsHelper.initInstance(this);
        Amplitude.getInstance().enableForegroundTracking(this);
    }

    public static boolean isTestDevice()
    {
        return Build.SERIAL.equals("");
    }
}
