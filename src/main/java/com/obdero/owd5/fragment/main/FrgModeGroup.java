/*
 * Shows the regulation controls for one thermostat group and a grid of its member thermostats. The
 * group is looked up from the "ID" argument. Each mode or setpoint change is written to the group
 * and copied onto each of its thermostats, then sent as one group update unless the app is in demo
 * mode. Refreshed data arrives through updateGroup, while each grid cell subscribes to its own
 * thermostat's updates only while attached to the window.
 */
package com.obdero.owd5.fragment.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdero.owd5.Config;
import com.obdero.owd5.OWDResponseListener;
import com.obdero.owd5.Prefs;
import com.obdero.owd5.R;
import com.obdero.owd5.ThermostatHelper;
import com.obdero.owd5.fragment.BaseFragment;
import com.obdero.owd5.fragment.BaseModeFragment;
import com.obdero.owd5.helpers.ViewHelper;

import java.util.ArrayList;
import java.util.List;

import json.DataFetcherOWD;
import json.fetch.PostOWDUpdateGroup;
import json.groups.OWDBase;
import json.groups.OWDGroupContent;
import json.groups.OWDThermostat;
import json.shared.OWDStatus;

import valdalia.ui.IDHolder;
import valdalia.ui.Layout;
import valdalia.ui.RecyclerAdapter;

import org.threeten.bp.ZonedDateTime;

@Layout.InitAllViews
public class FrgModeGroup extends BaseModeFragment implements BaseFragment.GroupUpdate
{
    /**
     * Looked up by ID and replaced on each updateGroup; only getList tolerates null, so the mode
     * setters rely on the lookup having found the group.
     */
    OWDGroupContent group;
    RecyclerView           list;
    /**
     * Sent with every group post; recomputed from the group mode in updateGroup and false until
     * the first refresh.
     */
    boolean      isHoliday = false;

    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        group = ThermostatHelper.getGroup(getArguments().getInt("ID"));
        // Registers this fragment as a group update handler, so refreshed group data arrives
        // through updateGroup.
        addUpdateHandler(this);
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), Config.MAX_SPAN);
        list.setLayoutManager(layoutManager);
        list.setAdapter(new RecyclerAdapter<ThermostatHolder,OWDThermostat>()
        {
            @Override public ThermostatHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                return new ThermostatHolder(View.inflate(parent.getContext(), R.layout.item_groups_thermostat, null));
            }

            @Override protected List<OWDThermostat> getList()
            {
                // An empty list keeps the grid empty, instead of failing, when no group was found
                // for the ID.
                return (group != null) ? group.getThermostats() : new ArrayList<OWDThermostat>();
            }

            @Override public void onViewAttachedToWindow(ThermostatHolder holder)
            {
                super.onViewAttachedToWindow(holder);
                // Cells subscribe on attach and unsubscribe on detach, before the super call, so a
                // recycled holder stops receiving updates for a thermostat it no longer shows and
                // only visible cells are refreshed.
                addUpdateHandler(holder);
            }

            @Override public void onViewDetachedFromWindow(ThermostatHolder holder)
            {
                removeUpdateHandler(holder);
                super.onViewDetachedFromWindow(holder);
            }
        });
        updateLayout();
    }

    @Override public void onStart()
    {
        super.onStart();
        ThermostatHelper.checkGroups();
    }

    @Override protected void manualSet(int degrees)
    {
        // A value equal to the current setpoint is ignored, so no post is sent. Example: in
        // comfort mode with setpoint 20 and degrees 21, the group and each thermostat get comfort
        // setpoint 21. In any other mode everything first switches to manual and then gets manual
        // setpoint 21.
        if(degrees != ThermostatHelper.getSetPoint(group))
        {
            // 2 = comfort mode, 3 = manual mode
            if(group.getRegulationMode() == 2)
            {
                group.setComfortSetpoint(degrees);
                for(OWDThermostat thermostat : group.getThermostats())
                    thermostat.setComfortSetpoint(degrees);
            }
            else
            {
                setRegulationMode(3);
                group.setManualModeSetpoint(degrees);
                for(OWDThermostat thermostat : group.getThermostats())
                    thermostat.setManualModeSetpoint(degrees);
            }
            postIfNeeded();
            updateLayout();
        }
    }

    @Override protected void setBoost()
    {
        // 8 = boost mode, lasting one hour
        setRegulationMode(8);
        // The end time is one hour after the helper's calendar time with the seconds dropped, e.g.
        // 14:05:37 becomes 15:05:00. Unlike manualSet, this method neither posts nor redraws.
        ZonedDateTime selected = ThermostatHelper.getCalendar(group);
        String boost = ThermostatHelper.getDate(selected.plusHours(1).minusSeconds(selected.getSecond()));
        group.setBoostEndTime(boost);
        for(OWDThermostat thermostat : group.getThermostats())
            thermostat.setBoostEndTime(boost);
    }

    @Override protected void setRegulationMode(int mode)
    {
        // 4 = vacation mode
        if(group.getRegulationMode() == 4)
            group.setVacationEnabled(false);
        // Each thermostat is checked on its own, since its mode may differ from the group's, and
        // loses its vacation flag only if it was itself in vacation mode.
        group.setRegulationMode(mode);
        for(OWDThermostat thermostat : group.getThermostats())
        {
            if(thermostat.getRegulationMode() == 4)
                thermostat.setVacationEnabled(false);
            thermostat.setRegulationMode(mode);
        }
    }

    @Override protected void setComfort(int hours)
    {
        ZonedDateTime selected = ThermostatHelper.getCalendar(group);
        String comfort = ThermostatHelper.getDate(selected.plusHours(hours).minusSeconds(selected.getSecond()));
        // currentSetPoint comes from the base fragment. Setpoint and end time are written before
        // setRegulationMode(2) runs; with hours 3 at 09:10:45 the end time is 12:10:00.
        group.setComfortSetpoint(currentSetPoint);
        group.setComfortEndTime(comfort);
        for(OWDThermostat thermostat : group.getThermostats())
        {
            thermostat.setComfortSetpoint(currentSetPoint);
            thermostat.setComfortEndTime(comfort);
        }
        setRegulationMode(2);
    }

    @Override protected void postIfNeeded()
    {
        if(!Prefs.isDemoMode())
        {
            // In demo mode nothing is sent and changes stay in the local objects. The payload
            // wraps the whole group together with isHoliday; the response only signals success or
            // failure.
            DataFetcherOWD.postUpdateGroup(Config.SESSION_ID, new PostOWDUpdateGroup(DataFetcherOWD.APIKEY, new ThermostatHelper.SetGroup(group, null, isHoliday)),
                    new OWDResponseListener<OWDStatus>()
                    {
                        @Override public void onResponse(OWDStatus response) { if(response.getErrorCode() != 0) onError(); }
                        @Override public void onError()
                        {
                            // The reply can arrive after the fragment has left its activity;
                            // without a context no dialog is shown.
                            if(getActivity() != null)
                                ViewHelper.dim(new AlertDialog.Builder(getContext(), R.style.Dialog).setMessage(R.string.err_error).setPositiveButton(R.string.ok, null).show());
                        }
                    });
        }
    }

    @Override protected OWDBase getObject()
    {
        return group;
    }

    @Override public int groupId()
    {
        return group.getGroupId();
    }

    @Override public void updateGroup(OWDGroupContent group)
    {
        this.group = group;
        // Vacation mode 4 on the refreshed group sets the holiday flag for later posts.
        isHoliday = (group.getRegulationMode() == 4) ;
        list.getAdapter().notifyDataSetChanged();
        updateLayout();
    }

    @Layout.InitAllViews
    private class ThermostatHolder extends IDHolder<OWDThermostat> implements BaseFragment.ThermostatUpdate
    {
        ImageView state_image;
        ImageView state_offline;
        View      temperature;

        TextView    name;
        TextView    degrees_primary;
        TextView    degrees_secondary;

        OWDThermostat thermostat;

        public ThermostatHolder(View itemView)
        {
            super(itemView);
        }

        @Layout.OnClick(R.id.button) private void thermostatClick()
        {
            // Offline thermostats ignore taps; online ones open the single-thermostat screen with
            // their ID.
            if(thermostat.getOnline())
                go(new FrgModeThermostat().addArg("ID", thermostatId()));
        }

        @Override public void bindObject(OWDThermostat obj)
        {
            thermostat = obj;
            if(thermostat == null)
                return;

            // The thermostat's group is fetched from the helper again rather than taken from the
            // fragment.
            OWDGroupContent groupTh = ThermostatHelper.getGroup(thermostat.getGroupId());

            // Online with a mode different from its group: show the mode icon and hide the
            // temperature. Online with the same mode: show only the temperature. Offline: show
            // only the offline marker.
            boolean diff = (groupTh.getRegulationMode() != thermostat.getRegulationMode());
            state_image.setVisibility(diff && thermostat.getOnline() ? View.VISIBLE : View.GONE);
            state_image.setImageResource(ThermostatHelper.imageRes(thermostat));

            state_offline.setVisibility(!thermostat.getOnline() ? View.VISIBLE : View.GONE);
            temperature.setVisibility(diff || !thermostat.getOnline() ? View.GONE : View.VISIBLE);
            name.setText(thermostat.getThermostatName());
            int degrees = ThermostatHelper.getTemperature(thermostat);
            ThermostatHelper.setDegrees(degrees_primary, degrees_secondary, degrees);
        }

        @Override public int thermostatId()
        {
            return (thermostat == null) ? -1 : thermostat.getId();
        }

        @Override public void updateThermostat(OWDThermostat thermostat)
        {
            bindObject(thermostat);
        }
    }
}
