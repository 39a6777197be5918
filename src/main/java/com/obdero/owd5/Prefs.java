/*
 * Wraps the "owd5" SharedPreferences file in static getters and setters for the login flag,
 * demo-mode flag, username and password. init must run before any other method, since each one
 * reads the static prefs field. Setters use apply, so the disk write happens in the background
 * while later getters see the new value at once. Flags read false and credentials null when never
 * stored.
 */
package com.obdero.owd5;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored login state: logged in, demo mode and the credentials, kept in SharedPreferences.
 * init must run first (OWDApplication.onCreate).
 */
public class Prefs {
    private static final String LOGGED_IN = "LOGGED_IN";
    private static final String DEMO_MODE = "DEMO_MODE";
    private static final String USERNAME = "USERNAME";
    private static final String PASSWORD = "PASSWORD";

    /**
     * Null until init runs, so an accessor called earlier throws a NullPointerException.
     */
    private static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = context.getSharedPreferences("owd5", Context.MODE_PRIVATE);
    }

    public static boolean isLoggedIn() {
        return prefs.getBoolean(LOGGED_IN, false);
    }

    public static void setLoggedIn(boolean loggedIn) {
        prefs.edit().putBoolean(LOGGED_IN, loggedIn).apply();
    }

    public static boolean isDemoMode() {
        return prefs.getBoolean(DEMO_MODE, false);
    }

    public static void setDemoMode(boolean demoMode) {
        prefs.edit().putBoolean(DEMO_MODE, demoMode).apply();
    }

    public static String getUsername() {
        return prefs.getString(USERNAME, null);
    }

    public static String getPassword() {
        return prefs.getString(PASSWORD, null);
    }

    /**
     * Null values remove the stored credentials.
     */
    public static void setUsernamePassword(String username, String password) {
        // Both strings go in one edit, so they are applied together.
        prefs.edit().putString(USERNAME, username).putString(PASSWORD, password).apply();
    }
}
