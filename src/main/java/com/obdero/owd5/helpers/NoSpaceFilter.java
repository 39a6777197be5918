/*
 * Rejects an entire insertion if it contains any whitespace: returning an empty string drops the
 * insertion, and returning null keeps the text as typed.
 */
package com.obdero.owd5.helpers;

import android.text.InputFilter;
import android.text.Spanned;

public class NoSpaceFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        for (int i = start; i < end; i++) {
            if (Character.isWhitespace(source.charAt(i))) {
                return "";
            }
        }
        return null;
    }

}
