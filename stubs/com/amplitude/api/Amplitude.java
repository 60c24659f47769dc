/*
 * Plain stand-in for the Amplitude analytics SDK, whose client uploads events to its vendor's
 * servers: it hands out the one local AmplitudeClient, which only logs the events.
 */
package com.amplitude.api;

public class Amplitude {
    private static final AmplitudeClient sInstance = new AmplitudeClient();

    public static AmplitudeClient getInstance() {
        return sInstance;
    }
}
