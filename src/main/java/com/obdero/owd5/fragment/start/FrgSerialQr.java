/*
 * Reads a thermostat serial from a QR code seen by the back camera or from the text field, and
 * checks it before passing it on to a creation screen. The detector and camera source are built
 * once when the activity is created, and only if camera permission is already granted; onStart
 * starts the preview, onStop stops it, and onDestroy or release frees the source. Both input paths
 * meet in checkSerial, where the shared checking flag lets only one check run at a time. In demo
 * mode the serial is accepted at once; otherwise it is posted to the validation API and the
 * reply's error code picks the next screen or an error dialog, after which the camera is started
 * again.
 */
package com.obdero.owd5.fragment.start;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v13.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.obdero.owd5.OWDResponseListener;
import com.obdero.owd5.Prefs;
import com.obdero.owd5.R;
import com.obdero.owd5.fragment.BaseFragment;
import com.obdero.owd5.helpers.ViewHelper;
import com.obdero.owd5.qr.CameraSourcePreview;

import java.io.IOException;

import json.DataFetcherOWD;
import json.fetch.PostOWDAssignValidationThermostat;
import json.shared.OWDStatus;

import valdalia.helpers.Helpers;
import valdalia.ui.Layout;

@Layout.InitAllViews
public class FrgSerialQr extends BaseFragment implements Detector.Processor<Barcode> {

    CameraSourcePreview qr_preview;
    EditText input_serial;
    RelativeLayout progress_container;
    TextView start_btn;

    /**
     * True only when camera permission was granted in onActivityCreated; it guards calls to
     * qr_preview.stop, while startCamera checks cameraSource instead, which can become null after
     * a failed start or release.
     */
    boolean cameraEnabled;
    BarcodeDetector detector;
    CameraSource cameraSource;
    /**
     * Set while one serial is being handled so that repeated detections or clicks are ignored;
     * cleared in onFinished for API replies, or after navigation in demo mode.
     */
    boolean checking = false;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //check if we can use the mobile camera
        cameraEnabled = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        if (cameraEnabled) {
            //prepare the QR detector and the back camera
            detector = new BarcodeDetector.Builder(getContext())
                    .setBarcodeFormats(Barcode.QR_CODE)
                    .build();
            // Detections from this detector are delivered to receiveDetections of this fragment.
            detector.setProcessor(this);
            // The source feeds back-camera frames to the detector; it exists only when permission
            // was granted, so later code tests it for null.
            cameraSource = new CameraSource.Builder(getContext(), detector).setFacing(CameraSource.CAMERA_FACING_BACK).setAutoFocusEnabled(true).build();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs the length check once so the button state matches the text already in the field,
        // without waiting for the user to type.
        lengthValidation();
        startCamera();
    }

    @Override
    public void onStop() {
        if (cameraEnabled) {
            // cameraEnabled stays true even after cameraSource was freed by a failed start, so
            // stop is still called on the preview then.
            qr_preview.stop();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null check because startCamera or release may already have freed and cleared the source.
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    //start camera if is able
    private void startCamera() {
        // Does nothing when permission was missing or the source was freed, so the screen then
        // works by text entry only.
        if (cameraSource != null) {
            try {
                qr_preview.start(cameraSource);
            } catch (IOException e) {
                // After a start failure the source is freed and cleared, so every later
                // startCamera call, such as the one after a failed check, does nothing.
                cameraSource.release();
                cameraSource = null;
                e.printStackTrace();
            }
        }
    }

    @Layout.EditTextChanged(R.id.input_serial)
    private void lengthValidation() {
        // Demo mode enables the button even with an empty field; outside demo mode, empty text
        // gives length 0 and a disabled button.
        start_btn.setEnabled(input_serial.length() > 0 || Prefs.isDemoMode());
    }

    @Layout.EditTextDone(R.id.input_serial)
    @Layout.OnClick(R.id.start_btn)
    private void connectClick() {
        checkSerial(input_serial.getText().toString());
    }

    @Override
    public void release() {
        if (cameraSource != null) {
            // The field is cleared before the old source is released, so code that tests
            // cameraSource for null stops using it before the release runs.
            CameraSource old = cameraSource;
            cameraSource = null;
            old.release();
        }
    }

    //on QR detection
    @Override
    public void receiveDetections(Detector.Detections<Barcode> detections) {
        // Only a frame with exactly one code is handled; two codes in view give size 2 and no
        // check.
        if (detections.getDetectedItems().size() == 1) {
            checkSerial(detections.getDetectedItems().valueAt(0).displayValue);
        }
    }

    //validate the serial
    private void checkSerial(final String serial) {
        //in demo mode, skip validation and continue to thermostat creation
        if (Prefs.isDemoMode()) {
            // Each frame holding one QR code calls this on the detector's thread, so the screen
            // moves on once, on the UI thread.
            if (checking) return;
            checking = true;
            // Posting to a view runs the navigation on the UI thread.
            progress_container.post(new Runnable() {
                @Override
                public void run() {
                    // With no activity, no intent or no GROUP_ID extra, the serial goes to
                    // FrgCreateThermostatAndGroup; otherwise to FrgCreateThermostat.
                    if (getActivity() == null || getActivity().getIntent() == null || !getActivity().getIntent().hasExtra("GROUP_ID")) {
                        go(new FrgCreateThermostatAndGroup().addArg("SERIAL", serial));
                    } else {
                        go(new FrgCreateThermostat().addArg("SERIAL", serial));
                    }
                    // Cleared only once navigation has run, so detections arriving before the post
                    // runs are dropped.
                    checking = false;
                }
            });
        } else { //real mode, if we are not already processing
            if (checking) return;
            Helpers.hideKeyboard(getActivity());
            // Set before the request is sent, so a second detection or click in the meantime
            // returns at the check above.
            checking = true;

            //show progress
            progress_container.post(new Runnable() {
                @Override
                public void run() {
                    progress_container.setVisibility(View.VISIBLE);
                }
            });

            //stop the camera preview
            if (cameraEnabled) {
                qr_preview.post(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the scanned serial in the field while it is checked; posted so the
                        // view is changed on the UI thread.
                        input_serial.setText(serial);
                        // The preview stays stopped during the check and is restarted by
                        // startCamera on an error or any error code other than 0.
                        qr_preview.stop();
                    }
                });
            }

            //send validation request to API
            DataFetcherOWD.postAssignValidationThermostat(new PostOWDAssignValidationThermostat(DataFetcherOWD.APIKEY, serial, DataFetcherOWD.CUSTOMERID), new OWDResponseListener<OWDStatus>() {
                // Shared by both outcomes to hide the progress view and allow a new check.
                private void onFinished() {
                    progress_container.setVisibility(View.GONE);
                    checking = false;
                }

                @Override
                public void onError() {
                    onFinished();
                    // A failed request restarts the camera so the user can scan again.
                    startCamera();
                }

                @Override
                public void onResponse(OWDStatus response) {
                    onFinished();
                    // If the fragment is no longer attached, nothing more is done after clearing
                    // the progress state.
                    if (getActivity() == null) return;
                    switch (response.getErrorCode()) {
                        case 0:
                            // Here the GROUP_ID extra is read as an int, so a value of 0 counts as
                            // absent: GROUP_ID 0 leads to FrgCreateThermostatAndGroup, GROUP_ID 7
                            // to FrgCreateThermostat.
                            if (getActivity() == null || getActivity().getIntent() == null || getActivity().getIntent().getIntExtra("GROUP_ID", 0) == 0) {
                                go(new FrgCreateThermostatAndGroup().addArg("SERIAL", serial));
                            } else {
                                go(new FrgCreateThermostat().addArg("SERIAL", serial));
                            }
                            break;
                        // Codes 1 to 4 each map to their own message and any other nonzero code to
                        // a general one; every one of them restarts the camera.
                        case 1:
                            showError(getString(R.string.err_already_assigned));
                            startCamera();
                            break;
                        case 2:
                            showError(getString(R.string.err_thermostat_not_online));
                            startCamera();
                            break;
                        case 3:
                            showError(getString(R.string.err_incorrect_customerid));
                            startCamera();
                            break;
                        case 4:
                            showError(getString(R.string.err_thermostatid_not_valid));
                            startCamera();
                            break;
                        default:
                            showError(getString(R.string.err_error));
                            startCamera();
                            break;
                    }
                }
            });
        }
    }

    //shows an error dialog
    private void showError(String error) {
        // The dialog is shown with the app's dialog style and then passed to ViewHelper.dim; its
        // OK button has no listener, so it only closes the dialog.
        ViewHelper.dim(new AlertDialog.Builder(getContext(), R.style.Dialog)
                .setTitle(R.string.scan_error_title)
                .setMessage(error)
                .setPositiveButton(R.string.ok, null)
                .show());
    }
}
