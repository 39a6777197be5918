/*
 * Shows the zone list first and, while started, binds SignalRService, but only outside demo mode
 * and for a logged-in user. The bound flag links onStart to onStop so that only a binding this
 * activity made is undone. The connection callbacks are empty, so the binding only keeps the
 * service created while the activity is started.
 */
package com.obdero.owd5.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.app.Fragment;

import com.obdero.owd5.Prefs;
import com.obdero.owd5.SignalRService;
import com.obdero.owd5.fragment.main.FrgGroups;

/**
 * The zone list. While started, a real user's session keeps SignalRService bound for live updates.
 */
public class ActMain extends BaseActivity implements ServiceConnection {
    private boolean bound;

    @Override
    protected Fragment firstFragment() {
        return new FrgGroups();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // bindService returns false when binding fails, leaving bound false so onStop skips the
        // unbind.
        if (!Prefs.isDemoMode() && Prefs.isLoggedIn())
            bound = bindService(new Intent(this, SignalRService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        if (bound) unbindService(this);
        // Cleared so a later start that skips binding, such as after logging out, does not unbind
        // again, which would throw.
        bound = false;
        super.onStop();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
