package com.obdero.owd5;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Session and display settings. AMPM and FAHRENHEIT follow the device's clock setting and locale;
 * MAX_SPAN is the number of thermostat tiles per row of a grid.
 */
public class Config {
    /**
     * Countries that show temperatures in degrees Fahrenheit.
     */
    private static final List<String> FAHRENHEIT_COUNTRIES = Arrays.asList("US", "LR", "MM", "BS", "BZ", "KY", "PW");
    /**
     * Width of one thermostat tile (item_groups_thermostat) with its padding, in dp.
     */
    private static final int TILE_WIDTH_DP = 112;

    /**
     * Null until a sign-in sets it; SignalRService treats null and empty alike as no session.
     */
    public static String SESSION_ID;
    public static boolean AMPM;
    public static boolean FAHRENHEIT;
    /**
     * Stays 3 until init runs.
     */
    public static int MAX_SPAN = 3;

    public static void init(Context context) {
        AMPM = !DateFormat.is24HourFormat(context);
        Locale locale = context.getResources().getConfiguration().locale;
        FAHRENHEIT = FAHRENHEIT_COUNTRIES.contains(locale.getCountry());
        // Whole tiles that fit the screen width, at least one: 360 dp gives 3, 100 dp gives 1.
        MAX_SPAN = Math.max(1, context.getResources().getConfiguration().screenWidthDp / TILE_WIDTH_DP);
    }
}
