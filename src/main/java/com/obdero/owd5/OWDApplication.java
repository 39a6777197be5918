package com.obdero.owd5;

import android.app.Application;

import valdalia.network.ADataFetcher;

/**
 * Sets up the request queue, the stored preferences, the display settings and the in-memory
 * zones (the demo zones are loaded back in demo mode) before the first screen.
 */
public class OWDApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ADataFetcher.init(this);
        // Prefs must be set up before ThermostatHelper.init, which reads demo mode and may load
        // the stored zones.
        Prefs.init(this);
        Config.init(this);
        ThermostatHelper.init(this);
    }
}
