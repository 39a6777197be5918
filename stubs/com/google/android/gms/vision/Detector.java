package com.google.android.gms.vision;

import android.util.SparseArray;

import java.awt.image.BufferedImage;

/**
 * Stand-in for Google Play services' com.google.android.gms.vision.Detector (play-services-vision is
 * not served): finds items in a camera frame and hands them to its processor. A frame here is the
 * image the CameraSource stand-in reads.
 */
public abstract class Detector<T> {
    private volatile Processor<T> processor;

    /**
     * Finds the items in one frame, keyed by an id.
     */
    public abstract SparseArray<T> detect(BufferedImage frame);

    /**
     * Detects the items in the frame and passes them to the processor, also when there are none.
     */
    public void receiveFrame(BufferedImage frame) {
        Processor<T> p = processor;
        // Without a processor the frame is dropped here; Play services throws
        // IllegalStateException instead.
        if (p != null) p.receiveDetections(new Detections<>(detect(frame)));
    }

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /**
     * Releases the processor too; it is dropped first, so a processor that releases the camera
     * in turn does not come back here.
     */
    public void release() {
        Processor<T> p = processor;
        processor = null;
        if (p != null) p.release();
    }

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> detectedItems;

        public Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }
}
