/*
 * Shows the activity's back button and, when the start button is tapped, opens FrgSerialQr
 * directly if camera permission is already granted, or asks for it first. The saved flag links the
 * lifecycle to the permission callback: onStart clears it, onSaveInstanceState sets it, and a
 * permission result navigates only while the activity exists and the flag is clear.
 */
package com.obdero.owd5.fragment.start;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v13.app.ActivityCompat;
import android.view.View;

import com.obdero.owd5.R;
import com.obdero.owd5.fragment.BaseFragment;

import valdalia.ui.Layout;

@Layout.InitAllViews public class FrgConnect extends BaseFragment
{
    boolean saved;

    @Override public void onStart()
    {
        super.onStart();
        getActivity().findViewById(R.id.back).setVisibility(View.VISIBLE);
        // Cleared on every start so that a fragment coming back to the foreground can navigate
        // again after an earlier save.
        saved = false;
    }

    @Layout.OnClick(R.id.start_btn) public void startClick()
    {
        // When permission is missing, the answer comes back through onRequestPermissionsResult,
        // which does not look at the request code 0 used here.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            go(new FrgSerialQr());
        else
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
    }

    @Override public void onSaveInstanceState(Bundle outState)
    {
        // Once the state is saved, a later permission result must not navigate
        saved = true;
    }

    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        if(getActivity() != null && !saved)
            go(new FrgSerialQr());
    }
}
