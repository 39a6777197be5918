package com.obdero.owd5.activity;

import android.support.v4.app.Fragment;

import com.obdero.owd5.fragment.settings.FrgMenu;

/**
 * The settings menu and the screens it opens.
 */
public class ActSettings extends BaseActivity {

    /**
     * Opens on the settings menu; the screens it opens are added after it.
     */
    @Override
    protected Fragment firstFragment() {
        return new FrgMenu();
    }
}
