package com.obdero.owd5.qr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

/**
 * The camera area of the QR screen: runs a camera source while the screen is shown. The frames go
 * to the source's detector.
 */
public class CameraSourcePreview extends View {
    private CameraSource cameraSource;

    public CameraSourcePreview(Context context) {
        super(context);
    }

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The source is kept before starting, so stop reaches it even if start throws.
     */
    public void start(CameraSource cameraSource) throws IOException {
        this.cameraSource = cameraSource;
        cameraSource.start();
    }

    public void stop() {
        // Before any start there is nothing to stop.
        if (cameraSource != null) cameraSource.stop();
    }
}
