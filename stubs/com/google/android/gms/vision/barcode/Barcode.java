package com.google.android.gms.vision.barcode;

/**
 * Stand-in for Google Play services' com.google.android.gms.vision.barcode.Barcode
 * (play-services-vision is not served): one code found in a frame.
 */
public class Barcode {
    /**
     * Of the Play services fields, only displayValue is kept.
     */
    public static final int QR_CODE = 256;

    /**
     * The code's text as shown to the user.
     */
    public String displayValue;
}
