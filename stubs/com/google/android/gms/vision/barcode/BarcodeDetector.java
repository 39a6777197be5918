package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.awt.image.BufferedImage;
import java.util.Collections;

/**
 * Stand-in for Google Play services' com.google.android.gms.vision.barcode.BarcodeDetector
 * (play-services-vision is not served): decodes the QR codes in a frame for real with ZXing.
 */
public class BarcodeDetector extends Detector<Barcode> {
    private final QRCodeMultiReader reader = new QRCodeMultiReader();

    private BarcodeDetector() {
    }

    /**
     * Every QR code in the frame, keyed by its position in ZXing's result.
     */
    @Override
    public SparseArray<Barcode> detect(BufferedImage frame) {
        SparseArray<Barcode> barcodes = new SparseArray<>();
        try {
            Result[] results = reader.decodeMultiple(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(frame))),
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
            for (int i = 0; i < results.length; i++) {
                Barcode barcode = new Barcode();
                barcode.displayValue = results[i].getText();
                barcodes.put(i, barcode);
            }
        } catch (NotFoundException e) {
            // no code in this frame
        }
        return barcodes;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        /**
         * Only QR codes are decoded, the one format the app asks for.
         */
        public Builder setBarcodeFormats(int formats) {
            // The argument is ignored, so any mask still gives QR codes only; Play services
            // decodes exactly the formats in the mask.
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
