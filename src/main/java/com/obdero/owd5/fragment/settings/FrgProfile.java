/*
 * Settings screen that shows the signed-in user's name and offers password change, profile
 * deletion and logout. Deletion and logout both clear the cached zone groups, the logged-in flag
 * and the shared static Config.SESSION_ID. Both then start ActStart with a "LOGOUT" extra in a
 * fresh task. In demo mode, deletion is handled on the device with no request. Otherwise it sends
 * a delete request for the stored username and acts only when the callback arrives.
 */
package com.obdero.owd5.fragment.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.obdero.owd5.Config;
import com.obdero.owd5.OWDResponseListener;
import com.obdero.owd5.Prefs;
import com.obdero.owd5.R;
import com.obdero.owd5.ThermostatHelper;
import com.obdero.owd5.activity.ActStart;
import com.obdero.owd5.fragment.BaseFragment;
import com.obdero.owd5.helpers.ViewHelper;

import java.util.ArrayList;

import json.DataFetcherOWD;
import json.fetch.DeleteOWDDeleteProfile;
import json.shared.OWDStatus;

import valdalia.ui.Layout;

@Layout.InitAllViews
public class FrgProfile extends BaseFragment {

    TextView name;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // While demo mode is on, the demo label is shown in place of a stored username.
        name.setText(Prefs.isDemoMode() ? getResources().getString(R.string.demo) : Prefs.getUsername());
    }

    @Layout.OnClick(R.id.change_password)
    private void changePasswordClick() {
        go(new FrgChangePassword());
    }

    @Layout.OnClick(R.id.delete)
    private void deleteClick() {
        // Delete sits on the negative button and Cancel on the neutral one, so the dialog has no
        // positive button; the shown dialog is handed to ViewHelper.dim.
        ViewHelper.dim(new AlertDialog.Builder(getContext(), R.style.Dialog)
                .setTitle(R.string.delete_profile)
                .setMessage(R.string.delete_profile_msg)
                .setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A demo profile is removed on the device, like a logout, without
                        // contacting the server; unlike the server branch, the stored username and
                        // password are left untouched.
                        if (Prefs.isDemoMode()) {
                            ThermostatHelper.initGroups(new ArrayList<>());
                            Prefs.setDemoMode(false);
                            ThermostatHelper.Assets.demoRemove();
                            Prefs.setLoggedIn(false);
                            // SESSION_ID is static state shared with requests, such as the delete
                            // call below, which reads it.
                            Config.SESSION_ID = null;
                            // NEW_TASK together with CLEAR_TASK discards every activity in the
                            // current task, so Back cannot return to these settings.
                            startActivity(new Intent(getActivity(), ActStart.class)
                                    .putExtra("LOGOUT", true)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        } else {
                            // The current session id and the username are sent; nothing local is
                            // cleared until the callback runs.
                            DataFetcherOWD.deleteDeleteProfile(Config.SESSION_ID, new DeleteOWDDeleteProfile(DataFetcherOWD.APIKEY, Prefs.getUsername()), new OWDResponseListener<OWDStatus>() {
                                @Override
                                public void onResponse(OWDStatus json) {
                                    // Groups, credentials and session are cleared only when the
                                    // server reports error code 0; any other code leaves the user
                                    // logged in, with the zones, and is reported.
                                    if (json.getErrorCode() == 0) {
                                        ThermostatHelper.initGroups(new ArrayList<>());
                                        Prefs.setUsernamePassword(null, null);
                                        Prefs.setLoggedIn(false);
                                        Config.SESSION_ID = null;
                                        // The response can arrive after the fragment is detached,
                                        // when getActivity() is null; the stored state is still
                                        // cleared, but no screen is started.
                                        if (getActivity() != null) {
                                            startActivity(new Intent(getActivity(), ActStart.class)
                                                    .putExtra("LOGOUT", true)
                                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                        }
                                    } else onError();
                                }

                                @Override
                                public void onError() {
                                    // Reached from the listener and from any non-zero error code
                                    // above; the dialog is skipped if the fragment is no longer
                                    // attached.
                                    if (getActivity() != null)
                                        ViewHelper.dim(new AlertDialog.Builder(getContext(), R.style.Dialog).setMessage(R.string.err_error).setPositiveButton(R.string.ok, null).show());
                                }
                            });
                        }
                    }
                })
                .setNeutralButton(R.string.cancel, null)
                .show());
    }

    @Layout.OnClick(R.id.log_out)
    private void logOutClick() {
        // Logout keeps the stored username and password and drops only the logged-in flag and the
        // session.
        Prefs.setLoggedIn(false);
        Config.SESSION_ID = null;
        // Demo assets and the demo flag are reset only when demo mode was on.
        if (Prefs.isDemoMode()) {
            ThermostatHelper.Assets.demoRemove();
            Prefs.setDemoMode(false);
        }
        ThermostatHelper.initGroups(new ArrayList<>());
        startActivity(new Intent(getActivity(), ActStart.class)
                .putExtra("LOGOUT", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

}
