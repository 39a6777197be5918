/*
 * Shows a splash screen for one second, then sends a logged-in user to ActMain as a new task and
 * anyone else to FrgWelcome in the same container. Two flags must both be true before start moves
 * on: exists, set while the fragment is started, and run, set when the delay ends; start is called
 * from both places, so whichever happens last does the move. Outside demo mode a logged-in user
 * also has SignalRService bound while the fragment is started, with empty connection callbacks.
 */
package com.obdero.owd5.fragment.start;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.obdero.owd5.Prefs;
import com.obdero.owd5.R;
import com.obdero.owd5.SignalRService;
import com.obdero.owd5.activity.ActMain;
import com.obdero.owd5.fragment.BaseFragment;

import valdalia.ui.Layout;

@Layout.InitAllViews
public class FrgSplash extends BaseFragment implements ServiceConnection {
    //flags: fragment is started, splash delay has elapsed
    boolean exists, run;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Posted on the main looper, so the flag change and start run on the UI thread.
        new Handler(getActivity().getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                run = true;
                start();
            }
        }, 1000);
    }

    //if ready, continue to the main screen or the welcome fragment
    void start() {
        if (exists && run) {
            // Cleared at once so a later onStart cannot move on a second time.
            run = false;
            if (Prefs.isLoggedIn()) {
                // The flags clear the current task, so ActMain starts with nothing behind it.
                startActivity(new Intent(getActivity(), ActMain.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            } else {
                getFragmentManager().beginTransaction().replace(R.id.fragment_container, new FrgWelcome()).commit();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        exists = true;
        if (!Prefs.isDemoMode() && Prefs.isLoggedIn()) {
            // BIND_AUTO_CREATE creates the service if needed for as long as it is bound.
            getActivity().bindService(new Intent(getActivity(), SignalRService.class), this, Context.BIND_AUTO_CREATE);
        }
        start();
    }


    @Override
    public void onStop() {
        super.onStop();
        exists = false;
        if (!Prefs.isDemoMode() && Prefs.isLoggedIn()) {
            // Unbinding uses the same condition as the binding in onStart.
            getActivity().unbindService(this);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }
}
