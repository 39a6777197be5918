package com.obdero.owd5.activity;

import android.support.v4.app.Fragment;

import com.obdero.owd5.fragment.BaseFragment;
import com.obdero.owd5.fragment.start.FrgConnect;
import com.obdero.owd5.fragment.start.FrgSplash;
import com.obdero.owd5.fragment.start.FrgWelcome;

/**
 * The launcher: the splash, or the first step of adding a thermostat when started with MODE
 * MODE_ADD_THERMOSTAT. After a log-out (LOGOUT) the welcome screen comes at once. The start
 * screens read the other extras (INITIAL, GROUP_ID, FINISH) from this activity's intent.
 */
public class ActStart extends BaseActivity {

    @Override
    protected Fragment firstFragment() {
        // The add-thermostat mode wins over LOGOUT and opens on the connect step even when both
        // extras are set.
        if (getIntent().getIntExtra(BaseFragment.MODE, 0) == BaseFragment.MODE_ADD_THERMOSTAT) return new FrgConnect();
        // The presence of LOGOUT counts, not its value.
        return getIntent().hasExtra(BaseFragment.LOGOUT) ? new FrgWelcome() : new FrgSplash();
    }
}
