package com.obdero.owd5;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdero.owd5.activity.ActStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import json.DataFetcherOWD;
import standin.ThermostatService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (not a test: surefire's patterns skip it): the service stand-in on the
 * port of -Dstandin.port (default 0), ActStart launched under Robolectric with the host's part done,
 * then a screenshot of the screen reached in target/start.png and its texts printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        ThermostatService service = new ThermostatService();
        service.start();
        DataFetcherOWD.BASEURL = service.getBaseUrl();
        System.out.println("Service stand-in at " + service.getBaseUrl());
        Activity activity = Host.start(ActStart.class, null);
        // Each pass waits three seconds, then launches whatever activity the current one asked
        // for, handing its intent on. The last activity that starts nothing is the one captured.
        for (Intent next = null; ; activity = Host.start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)) {
            // Lets the splash delay, requests and the hub run.
            long until = System.currentTimeMillis() + 3000;
            Host.waitFor(() -> System.currentTimeMillis() > until);
            // getNextStartedActivity removes the recorded intent, so each started activity is
            // followed only once.
            if ((next = shadowOf(activity).getNextStartedActivity()) == null) break;
        }
        View decor = activity.getWindow().getDecorView();
        // The launch has laid out the decor view, so its size sets the screenshot size. ARGB_8888
        // keeps full colour with alpha.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        // Creates target when it is absent, since the output stream cannot create directories.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getClass().getSimpleName() + " (" + png.getAbsolutePath() + "):");
        printTexts(decor);
        service.stop();
    }

    private static void printTexts(View view) {
        // A hidden view ends the walk for its whole subtree, so texts inside a gone or invisible
        // container are not printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
