/*
 * Offers three ways in: begin signup through FrgTermsConditions, log in by replacing the container
 * with FrgLogin, or enter demo mode.
 */
package com.obdero.owd5.fragment.start;

import android.content.Intent;

import com.obdero.owd5.Prefs;
import com.obdero.owd5.R;
import com.obdero.owd5.activity.ActMain;
import com.obdero.owd5.fragment.BaseFragment;

import valdalia.ui.Layout;

@Layout.InitAllViews
public class FrgWelcome extends BaseFragment {

    @Layout.OnClick(R.id.start_btn)
    public void startClick() {
        go(new FrgTermsConditions());
    }

    @Layout.OnClick(R.id.login_btn)
    public void loginClick() {
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, new FrgLogin()).commit();
    }

    @Layout.OnClick(R.id.demo_mode_btn)
    public void demoModeClick() {
        // Demo mode marks the user as logged in with null credentials and opens ActMain as a fresh
        // task, so no login screen is needed.
        Prefs.setDemoMode(true);
        Prefs.setLoggedIn(true);
        Prefs.setUsernamePassword(null, null);
        startActivity(new Intent(getContext(), ActMain.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}
