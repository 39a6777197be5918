package com.google.android.gms.vision;

import android.content.Context;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Stand-in for Google Play services' com.google.android.gms.vision.CameraSource
 * (play-services-vision is not served). The camera is a device: this one takes its frames from the
 * image file named by the system property {@value #IMAGE_PROPERTY}, read again for every frame, and
 * hands them to the detector on a background thread while started.
 */
public class CameraSource {
    public static final int CAMERA_FACING_BACK = 0;
    public static final String IMAGE_PROPERTY = "camera.image";
    /**
     * Milliseconds between two frames.
     */
    static final long FRAME_INTERVAL = 100;

    private volatile Detector<?> detector;
    private volatile Thread thread;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    /**
     * Opens the camera and sends its frames to the detector until stop(). Throws when no readable
     * image is set, as a device without a camera would.
     */
    public synchronized CameraSource start() throws IOException {
        if (thread != null) return this;
        String name = System.getProperty(IMAGE_PROPERTY);
        if (name == null || ImageIO.read(new File(name)) == null)
            throw new IOException("No camera: set " + IMAGE_PROPERTY + " to an image file");
        final File file = new File(name);
        thread = new Thread("CameraSource") {
            @Override
            public void run() {
                while (thread == this) {
                    BufferedImage frame;
                    try {
                        frame = ImageIO.read(file);
                    } catch (IOException e) {
                        // A frame that cannot be read is skipped, as a dropped camera frame.
                        frame = null;
                    }
                    Detector<?> d = detector;
                    if (frame != null && d != null && thread == this) d.receiveFrame(frame);
                    try {
                        Thread.sleep(FRAME_INTERVAL);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public synchronized void stop() {
        Thread t = thread;
        thread = null;
        if (t != null) t.interrupt();
    }

    /**
     * Stops the camera and releases the detector. The detector is dropped first, so a processor
     * that calls release again ends here.
     */
    public void release() {
        stop();
        Detector<?> d = detector;
        detector = null;
        if (d != null) d.release();
    }

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            // Neither argument is checked here, unlike Play services, whose builder throws
            // IllegalArgumentException for a null context or detector.
            this.detector = detector;
        }

        /**
         * The stand-in has one camera, so the facing does not change anything.
         */
        public Builder setFacing(int facing) {
            return this;
        }

        /**
         * An image file is always in focus.
         */
        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
