package com.obdero.owd5;

import android.content.res.ColorStateList;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.TintableBackgroundView;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shows an error message in the TextView with id "error" of the fragment's layout and marks the
 * given fields with a red background tint. error(null) hides the message and unmarks the fields.
 */
public class ErrorHandler {
    private final Fragment fragment;
    private final ArrayList<View> marked = new ArrayList<>();

    public ErrorHandler(Fragment fragment) {
        this.fragment = fragment;
    }

    public void error(String message, View... fields) {
        // Earlier marks are cleared first, even when the view is gone.
        for (View field : marked)
            tint(field, null);
        marked.clear();
        View root = fragment.getView();
        // A reply may arrive after the view is gone; there is nothing to show it in then.
        if (root == null)
            return;
        // The fragment's layout must contain a view with id error.
        TextView error = root.findViewById(R.id.error);
        error.setText(message);
        error.setVisibility(message == null ? View.GONE : View.VISIBLE);
        // Without a message no field is marked, so the given fields are ignored.
        if (message == null)
            return;
        ColorStateList red = ColorStateList.valueOf(ContextCompat.getColor(root.getContext(), R.color.red));
        for (View field : fields)
            tint(field, red);
        // Remembered so the next call clears exactly these tints.
        marked.addAll(Arrays.asList(fields));
    }

    /**
     * AppCompat views tint their background themselves, so their own tint is set.
     */
    private static void tint(View field, ColorStateList color) {
        if (field instanceof TintableBackgroundView)
            ((TintableBackgroundView) field).setSupportBackgroundTintList(color);
        else ViewCompat.setBackgroundTintList(field, color);
    }
}
