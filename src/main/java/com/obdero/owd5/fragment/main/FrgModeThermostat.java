/*
 * Shows the regulation controls for one thermostat, found from the "ID" argument, and applies mode
 * and setpoint changes to that object alone. Changes are sent as a thermostat update with its
 * serial number unless in demo mode. Refreshed data arrives through updateThermostat, which also
 * fills the current temperature and heating indicator.
 */
package com.obdero.owd5.fragment.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.obdero.owd5.Config;
import com.obdero.owd5.OWDResponseListener;
import com.obdero.owd5.Prefs;
import com.obdero.owd5.R;
import com.obdero.owd5.ThermostatHelper;
import com.obdero.owd5.fragment.BaseFragment;
import com.obdero.owd5.fragment.BaseModeFragment;
import com.obdero.owd5.helpers.ViewHelper;

import json.DataFetcherOWD;
import json.fetch.PostOWDUpdateThermostat;
import json.groups.OWDBase;
import json.groups.OWDThermostat;
import json.shared.OWDStatus;

import valdalia.ui.Layout;

import org.threeten.bp.ZonedDateTime;

@Layout.InitAllViews
public class FrgModeThermostat extends BaseModeFragment implements BaseFragment.ThermostatUpdate
{
    TextView             current_temp;
    View                 fire;
    OWDThermostat thermostat;

    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        this.thermostat = ThermostatHelper.getThermostat(getArguments().getInt("ID"));
        addUpdateHandler(this);
        updateLayout();
    }

    @Override protected void manualSet(int degrees)
    {
        // Only a changed value is applied and posted. Comfort mode keeps its mode and updates the
        // comfort setpoint; any other mode switches to manual before the manual setpoint is set.
        if(degrees != ThermostatHelper.getSetPoint(thermostat))
        {
            // 2 = comfort mode, 3 = manual mode
            if(thermostat.getRegulationMode() == 2)
                thermostat.setComfortSetpoint(degrees);
            else
            {
                setRegulationMode(3);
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
        ZonedDateTime selected = ThermostatHelper.getCalendar(thermostat);
        // Boost ends one hour after the helper's calendar time with seconds dropped, e.g. 08:30:12
        // becomes 09:30:00; nothing is posted here.
        String boost = ThermostatHelper.getDate(selected.plusHours(1).minusSeconds(selected.getSecond()));
        thermostat.setBoostEndTime(boost);
    }

    @Override protected void setRegulationMode(int mode)
    {
        // 4 = vacation mode
        if(thermostat.getRegulationMode() == 4)
            thermostat.setVacationEnabled(false);
        thermostat.setRegulationMode(mode);
    }

    @Override protected void setComfort(int hours)
    {
        ZonedDateTime selected = ThermostatHelper.getCalendar(thermostat);
        String comfort = ThermostatHelper.getDate(selected.plusHours(hours).minusSeconds(selected.getSecond()));
        // Uses the base fragment's currentSetPoint; the end time is that many hours later with
        // seconds dropped, and the switch to comfort mode comes last.
        thermostat.setComfortSetpoint(currentSetPoint);
        thermostat.setComfortEndTime(comfort);
        setRegulationMode(2);
    }

    @Override protected void postIfNeeded()
    {
        if(!Prefs.isDemoMode())
        {
            // Demo mode skips the request, leaving changes local; a non-zero error code or a
            // failure shows the error dialog only while an activity is attached.
            DataFetcherOWD.postUpdateThermostat(Config.SESSION_ID, new PostOWDUpdateThermostat(
                    DataFetcherOWD.APIKEY, new ThermostatHelper.SetThermostat(thermostat),
                    thermostat.getSerialNumber()), new OWDResponseListener<OWDStatus>()
            {
                @Override public void onResponse(OWDStatus response) { if(response.getErrorCode() != 0) onError(); }
                @Override public void onError()
                {
                    if(getActivity() != null)
                        ViewHelper.dim(new AlertDialog.Builder(getContext(), R.style.Dialog).setMessage(R.string.err_error).setPositiveButton(R.string.ok, null).show());
                }
            });
        }
    }

    @Override protected OWDBase getObject()
    {
        return thermostat;
    }

    @Override public int thermostatId()
    {
        return (thermostat != null) ? thermostat.getId(): -1;
    }

    @Override public void updateThermostat(OWDThermostat thermostat)
    {
        this.thermostat = thermostat;
        updateLayout();
        // current_temp and fire are set only here, so they keep their layout state until the first
        // update. The reading is passed through the helper again for display, with the unit chosen
        // by Config.FAHRENHEIT.
        current_temp.setText(ThermostatHelper.getTemperature(ThermostatHelper.getTemperature(thermostat)) + (Config.FAHRENHEIT ? "°F" : "°C"));
        fire.setVisibility(((thermostat != null) && thermostat.getHeating()) ? View.VISIBLE : View.GONE);
    }
}
