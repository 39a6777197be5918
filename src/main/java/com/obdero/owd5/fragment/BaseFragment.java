/*
 * Base for the app's screens. It inflates a layout looked up by a name derived from the concrete
 * class. On each start it hides the keyboard, shows the back button only when the back stack is
 * non-empty, records itself as currentFragment and registers with ThermostatHelper for change
 * notifications. Subclasses either override updateGroups to redraw the whole screen, or register
 * GroupUpdate and ThermostatUpdate handlers keyed by id. When ThermostatHelper reports changed
 * thermostat and group ids, the fragment checks whether any concern it and, if so, replays the
 * matching updates on the UI thread.
 */
package com.obdero.owd5.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.obdero.owd5.Config;
import com.obdero.owd5.R;
import com.obdero.owd5.ThermostatHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

import json.groups.OWDGroupContent;
import json.groups.OWDThermostat;

import valdalia.helpers.Helpers;
import valdalia.ui.Layout;

public abstract class BaseFragment extends Fragment implements ThermostatHelper.UpdateCallback {
    /**
     * Set to this fragment in onStart and set to null in onStop of any BaseFragment.
     */
    public static BaseFragment currentFragment;

    /**
     * Keys for the arguments bundle filled through addArg.
     */
    public static final String VACATION_DATE = "VACATION_DATE";
    public static final String SERIAL = "SERIAL";
    public static final String INITIAL = "INITIAL";
    public static final String SCHEDULE = "SCHEDULE";
    public static final String GROUP_ID = "GROUP_ID";
    public static final String GROUP_NAME = "GROUP_NAME";
    public static final String THERMOSTAT_NAME = "THERMOSTAT_NAME";
    public static final String ID = "ID";
    public static final String LOGOUT = "LOGOUT";
    public static final String MODE = "MODE";
    public static final String FINISH = "FINISH";

    public static final int MODE_ADD_THERMOSTAT = 1;

    private ArrayList<GroupUpdate> groupUpdates = new ArrayList<GroupUpdate>();
    private ArrayList<ThermostatUpdate> thermostatUpdates = new ArrayList<ThermostatUpdate>();
    /**
     * Lock for {@link #groupUpdates} and {@link #thermostatUpdates}.
     */
    private Object listLock = new Object();
    /**
     * True from onCreateView until the base updateGroups runs. It stays true only when a subclass
     * overrides updateGroups without calling super, which is how onStart and the callbacks
     * recognise a screen that redraws itself.
     */
    private boolean updateGroupIsOverwritten = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout resource is found by name at runtime, so each subclass needs a layout whose
        // name matches what Helpers.getIdentifierFromClass gives for its class. Otherwise
        // getIdentifier yields 0 and inflating 0 throws.
        View v = inflater.inflate(
                getResources().getIdentifier(Helpers.getIdentifierFromClass(getClass()), "layout", getActivity().getPackageName()),
                container, false);
        Layout.bindClass(this, v);
        // Re-armed for every new view, so the next onStart probes updateGroups again.
        updateGroupIsOverwritten = true;
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        Config.init(getContext());
        // Hide keyboard
        View v = getActivity().findViewById(android.R.id.content);
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        // Show back button
        getActivity().findViewById(R.id.back).setVisibility(getFragmentManager().getBackStackEntryCount() > 0 ? View.VISIBLE : View.GONE);
        // Set current fragment
        currentFragment = this;
        // Handle callback
        ThermostatHelper.addCallback(this);
        // If updateGroups() is overridden, it refreshes the whole screen and the per-group
        // handlers are skipped; otherwise (the base version has just cleared the flag) each
        // registered group handler gets its current group, and handlers whose group no longer
        // exists are left alone.
        if (updateGroupIsOverwritten)
            updateGroups();
        if (!updateGroupIsOverwritten) {
            for (GroupUpdate g : groupUpdates) {
                OWDGroupContent group = ThermostatHelper.getGroup(g.groupId());
                if (group != null) g.updateGroup(group);
            }
        }
        // Thermostat handlers are refreshed whether or not updateGroups was overridden, and a
        // handler whose thermostat lookup returns null is skipped.
        for (ThermostatUpdate t : thermostatUpdates) {
            OWDThermostat thermostat = ThermostatHelper.getThermostat(t.thermostatId());
            if (thermostat != null) t.updateThermostat(thermostat);
        }
    }

    @Override
    public void onStop() {
        // Pairs with addCallback in onStart, so a stopped fragment gets no further notifications
        // from ThermostatHelper.
        currentFragment = null;
        ThermostatHelper.removeCallback(this);
        super.onStop();
    }

    /**
     * Creates the arguments bundle on first use and returns this, so calls chain, e.g.
     * fragment.addArg(SERIAL, s).addArg(ID, 3) before handing it to go.
     */
    public BaseFragment addArg(String name, Serializable object) {
        if (getArguments() == null) setArguments(new Bundle());
        getArguments().putSerializable(name, object);
        return this;
    }

    protected void go(BaseFragment fragment) {
        // Asking for a screen of the same class as the first fragment the manager lists does
        // nothing. Otherwise the container content is replaced with slide animations and the
        // transaction goes onto the back stack, which makes the next screen's onStart show the
        // back button.
        if (getFragmentManager().getFragments().size() == 0 || !fragment.getClass().equals(getFragmentManager().getFragments().get(0).getClass())) {
            getFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left,
                    R.anim.exit_to_right).replace(R.id.fragment_container, fragment).addToBackStack(null).commit();
        }
    }

    /**
     * Subclasses override this; the base version only records that it was not overridden.
     */
    protected void updateGroups() {
        updateGroupIsOverwritten = false;
    }

    protected void addUpdateHandler(GroupUpdate updater) {
        synchronized (listLock) {
            groupUpdates.add(updater);
        }
    }

    protected void removeUpdateHandler(GroupUpdate updater) {
        synchronized (listLock) {
            groupUpdates.remove(updater);
        }
    }

    protected void addUpdateHandler(ThermostatUpdate updater) {
        synchronized (listLock) {
            thermostatUpdates.add(updater);
        }
    }

    protected void removeUpdateHandler(ThermostatUpdate updater) {
        synchronized (listLock) {
            thermostatUpdates.remove(updater);
        }
    }

    /**
     * Returns true for any group change on a screen that overrides updateGroups, and for
     * everything when alwaysCallUpdateGroup is true. Otherwise some registered handler's id must
     * be among the changed ids. E.g. with handlers for group 4 and thermostat 9, ids {7} and
     * groupIds {2} give false, so nothing is posted.
     */
    private boolean hasVisibleIds(HashSet<Integer> ids, HashSet<Integer> groupIds) {
        if (alwaysCallUpdateGroup() || (updateGroupIsOverwritten && !groupIds.isEmpty())) return true;
        synchronized (listLock) {
            for (GroupUpdate g : groupUpdates)
                if (groupIds.contains(g.groupId()))
                    return true;
            for (ThermostatUpdate t : thermostatUpdates)
                if (ids.contains(t.thermostatId()))
                    return true;
        }
        return false;
    }

    @Override
    public void callback(HashSet<Integer> ids, HashSet<Integer> groupIds) {
        // The filter keeps unrelated notifications from posting work, and the null activity check
        // drops those that arrive while the fragment is detached.
        if (hasVisibleIds(ids, groupIds) && getActivity() != null) getActivity().runOnUiThread(new RunnableCallback(ids, groupIds));
    }

    /**
     * Carries one notification's id sets to the UI thread and applies them there.
     */
    private class RunnableCallback implements Runnable {
        HashSet<Integer> thermostatIds;
        HashSet<Integer> groupIds;

        public RunnableCallback(HashSet<Integer> thermostatIds, HashSet<Integer> groupIds) {
            this.thermostatIds = thermostatIds;
            this.groupIds = groupIds;
        }

        @Override
        public void run() {
            // Holding listLock keeps handlers from being added or removed while they are iterated.
            // The same test as hasVisibleIds chooses between a full updateGroups redraw and the
            // per-group handlers, and thermostat handlers run in either case.
            synchronized (listLock) {
                if (alwaysCallUpdateGroup() || (updateGroupIsOverwritten && !groupIds.isEmpty())) updateGroups();
                else for (GroupUpdate g : groupUpdates)
                    if (groupIds.contains(g.groupId()))
                        g.updateGroup(ThermostatHelper.getGroup(g.groupId()));
                for (ThermostatUpdate t : thermostatUpdates)
                    if (thermostatIds.contains(t.thermostatId())) t.updateThermostat(ThermostatHelper.getThermostat(t.thermostatId()));
            }
        }
    }

    /**
     * Subclasses return true to have updateGroups run on every notification, even one carrying no
     * group ids.
     */
    protected boolean alwaysCallUpdateGroup() {
        return false;
    }

    /**
     * Default of false; BaseGroupListFragment returns true after showing its unsaved-changes
     * dialog.
     */
    public boolean overrideBackPressed() {
        return false;
    }

    /**
     * Handler for one group, matched by groupId against the changed group ids and registered
     * through addUpdateHandler.
     */
    public interface GroupUpdate {
        int groupId();

        void updateGroup(OWDGroupContent group);
    }

    public interface ThermostatUpdate {
        int thermostatId();

        void updateThermostat(OWDThermostat thermostat);
    }
}
