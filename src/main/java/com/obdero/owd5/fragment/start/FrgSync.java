/*
 * Waits for a newly added thermostat, named by the SERIAL argument, to show up in the known groups
 * before the user may go on to ActMain. It looks for the serial in ThermostatHelper's groups on
 * each start and again in callback when thermostats are reported as updated; on a match it records
 * the thermostat and group ids and runs updateGroupIfAlone, whose sync happens at most once. The
 * start button is enabled when the thermostat is found, in demo mode, or after a 10-second
 * timeout. Outside demo mode SignalRService is bound while the fragment is started, with empty
 * connection callbacks.
 */
package com.obdero.owd5.fragment.start;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.widget.TextView;

import com.obdero.owd5.Config;
import com.obdero.owd5.OWDResponseListener;
import com.obdero.owd5.Prefs;
import com.obdero.owd5.R;
import com.obdero.owd5.SignalRService;
import com.obdero.owd5.ThermostatHelper;
import com.obdero.owd5.activity.ActMain;
import com.obdero.owd5.fragment.BaseFragment;

import java.util.HashSet;

import json.DataFetcherOWD;
import json.fetch.PostOWDUpdateGroup;
import json.fetch.PostOWDUpdateThermostat;
import json.groups.OWDGroupContent;
import json.groups.OWDThermostat;
import json.shared.OWDStatus;

import valdalia.ui.Layout;

@Layout.InitAllViews
public class FrgSync extends BaseFragment implements ServiceConnection {
    String serial;
    /**
     * Group id of the found thermostat, passed on as GROUP_ID in the initial flow; stays 0 until a
     * match is found.
     */
    int groupid;
    int id;
    /**
     * Guards updateGroupIfAlone so settings are copied and sent only once per fragment instance.
     */
    boolean updateTried;
    boolean found = true;
    /**
     * Set when the 10-second wait has passed; the button then stays enabled on later starts.
     */
    boolean timedOut;
    TextView start_btn;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        serial = getArguments().getString("SERIAL");

        //we don't wait forever for the thermostat
        start_btn.postDelayed(new Runnable() {
            @Override
            public void run() {
                timedOut = true;
                start_btn.setEnabled(true);
            }
        }, 10000);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Disabled on each start until the thermostat is found, demo mode is on, or the timeout
        // passes; once it has passed, it stays enabled.
        start_btn.setEnabled(timedOut);
        if (!Prefs.isDemoMode()) {
            getActivity().bindService(new Intent(getActivity(), SignalRService.class), this, Context.BIND_AUTO_CREATE);
        } else {
            found = true;
            start_btn.setEnabled(true);
        }

        //we look for the thermostat
        for (OWDGroupContent group : ThermostatHelper.getGroups()) {
            for (OWDThermostat thermostat : group.getThermostats()) {
                if (thermostat.getSerialNumber().equals(serial)) {
                    found = true;
                    start_btn.setEnabled(true);
                    id = thermostat.getId();
                    groupid = thermostat.getGroupId();
                    updateGroupIfAlone();
                    // Stops at the first match; serials are compared with equals, so they must
                    // match exactly.
                    return;
                }
            }
        }
    }

    private void updateGroupIfAlone() {
        if (!updateTried && found) {
            // The first match, from onStart or callback, sets this, and later matches skip the
            // sync.
            updateTried = true;
            //sync settings between the thermostat and its group, then send the updated one
            final OWDThermostat thermostat = ThermostatHelper.getThermostat(id);
            OWDGroupContent group = ThermostatHelper.getGroup(thermostat.getGroupId());
            // With at most one thermostat in the group, copySettings gets the group first and the
            // group is sent; with two or more, the argument order is swapped and the thermostat is
            // sent.
            if (group.getThermostats().size() <= 1) {
                ThermostatHelper.copySettings(group, thermostat);
                if (!Prefs.isDemoMode()) {
                    // The reply is ignored, and updateTried keeps the request from being sent
                    // again.
                    DataFetcherOWD.postUpdateGroup(Config.SESSION_ID, new PostOWDUpdateGroup(DataFetcherOWD.APIKEY, new ThermostatHelper.SetGroup(group)), new OWDResponseListener<OWDStatus>() {
                        @Override
                        public void onResponse(OWDStatus response) {
                        }
                    });
                }
            } else {
                ThermostatHelper.copySettings(thermostat, group);
                if (!Prefs.isDemoMode()) {
                    DataFetcherOWD.postUpdateThermostat(Config.SESSION_ID, new PostOWDUpdateThermostat(DataFetcherOWD.APIKEY, new ThermostatHelper.SetThermostat(thermostat, true), thermostat.getSerialNumber()), new OWDResponseListener<OWDStatus>() {
                        @Override
                        public void onResponse(OWDStatus response) {
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (!Prefs.isDemoMode()) {
            getActivity().unbindService(this);
        }
    }

    @Layout.OnClick(R.id.start_btn)
    public void startClick() {
        //starts on main activity
        if (getActivity().getIntent().hasExtra("FINISH")) {
            getActivity().finish();
        } else if (getArguments().containsKey("INITIAL") || getActivity().getIntent().hasExtra("INITIAL")) {
            getActivity().startActivity(new Intent(getContext(), ActMain.class).putExtra("SERIAL", serial).putExtra("INITIAL", true).putExtra("GROUP_ID", groupid).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        } else {
            getActivity().startActivity(new Intent(getContext(), ActMain.class).putExtra("SERIAL", serial).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
    }

    @Override
    public void callback(HashSet<Integer> updatedThermostats, HashSet<Integer> updatedGroups) {
        super.callback(updatedThermostats, updatedGroups);

        //if an updated thermostat is the one we wait for, enable continuing
        for (int id : updatedThermostats) {
            OWDThermostat thermostat = ThermostatHelper.getThermostat(id);
            if (thermostat != null && thermostat.getSerialNumber().equals(serial)) {
                found = true;
                // Enabling is posted to the button's view so it runs on the UI thread.
                start_btn.post(new Runnable() {
                    @Override
                    public void run() {
                        start_btn.setEnabled(true);
                    }
                });
                // this.id is needed because the loop variable shares the field's name.
                this.id = id;
                groupid = thermostat.getGroupId();
                updateGroupIfAlone();
                break;
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }
}
