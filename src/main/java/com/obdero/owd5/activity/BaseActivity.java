package com.obdero.owd5.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.obdero.owd5.R;
import com.obdero.owd5.fragment.BaseFragment;
import com.obdero.owd5.helpers.ViewHelper;

/**
 * The frame shared by the activities: a fragment container, a back control and the dim overlay.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * The screen shown when the activity is first created.
     */
    protected abstract Fragment firstFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_frame);
        findViewById(R.id.back).setOnClickListener(v -> onBackPressed());
        // On recreation the fragment manager restores the screens itself, so adding the first one
        // again would stack a second copy.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, firstFragment()).commit();
    }

    @Override
    protected void onStart() {
        // Before the fragments start, so dialogs dim this activity's overlay and not the one of
        // the activity shown before.
        ViewHelper.setupDim(this);
        super.onStart();
    }

    /**
     * The current screen may handle Back itself; otherwise Back pops the screen or leaves.
     */
    @Override
    public void onBackPressed() {
        // currentFragment is static and shared by every activity. When it is null, no screen
        // handles Back, so the default applies.
        if (BaseFragment.currentFragment == null || !BaseFragment.currentFragment.overrideBackPressed())
            super.onBackPressed();
    }
}
