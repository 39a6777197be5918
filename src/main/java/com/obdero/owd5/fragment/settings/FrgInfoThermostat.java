/*
 * Detail screen for the thermostat named by the "ID" argument. If no thermostat has that id, the
 * screen pops itself off the back stack. Otherwise it registers itself with addUpdateHandler and
 * fills its fields in updateThermostat, turning codes into readable text. Outside demo mode it
 * also sends a flash request with the thermostat's serial number and 10, and ignores the outcome.
 */
package com.obdero.owd5.fragment.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.TextView;

import com.obdero.owd5.Config;
import com.obdero.owd5.OWDResponseListener;
import com.obdero.owd5.Prefs;
import com.obdero.owd5.R;
import com.obdero.owd5.ThermostatHelper;
import com.obdero.owd5.fragment.BaseFragment;

import json.DataFetcherOWD;
import json.fetch.PostOWDFlashThermostat;
import json.groups.OWDThermostat;
import json.shared.OWDStatus;

import valdalia.ui.Layout;

@Layout.InitAllViews
public class FrgInfoThermostat extends BaseFragment implements BaseFragment.ThermostatUpdate {
    TextView title;
    TextView software_version;
    TextView time_zone;
    TextView open_window;
    TextView adaptive_func;
    TextView sensor_app;
    TextView serial_number;
    TextView customer_id;
    TextView error;

    int id;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        id = getArguments().getInt("ID");
        OWDThermostat thermostat = ThermostatHelper.getThermostat(id);
        // Leaving before addUpdateHandler means no update handler is ever registered for a missing
        // thermostat.
        if (thermostat == null) {
            getFragmentManager().popBackStack();
            return;
        }
        addUpdateHandler(this);
        if(!Prefs.isDemoMode())
            DataFetcherOWD.postFlashThermostat(Config.SESSION_ID, new PostOWDFlashThermostat(DataFetcherOWD.APIKEY, DataFetcherOWD.CUSTOMERID, thermostat.getSerialNumber(), 10), new OWDResponseListener<OWDStatus>() {
                @Override
                public void onError() {

                }

                @Override
                public void onResponse(OWDStatus status) {

                }
            });
    }

    @Override
    public int thermostatId() {
        return id;
    }

    @Override
    public void updateThermostat(OWDThermostat thermostat) {
        // A null update closes the screen the same way as a failed lookup.
        if (thermostat == null) {
            getFragmentManager().popBackStack();
            return;
        }
        title.setText(thermostat.getThermostatName());
        open_window.setText(thermostat.getOpenWindow() ? getString(R.string.enabled) : getString(R.string.disabled));
        adaptive_func.setText(thermostat.getAdaptiveMode() ? getString(R.string.enabled) : getString(R.string.disabled));
        sensor_app.setText(sensorApplicationString(thermostat));
        error.setText(errorString(thermostat));
        software_version.setText(thermostat.getSWversion());
        serial_number.setText(thermostat.getSerialNumber());
        // Appending "" turns the numeric id into text.
        customer_id.setText(thermostat.getCustomerId() + "");
        time_zone.setText(timeZoneString(thermostat.getTimeZone()));
    }

    /**
     * Converts an offset in seconds into "UTC" with a sign and hours. The sign is added separately
     * and the magnitude uses Math.abs, so 7200 gives "UTC+2", -19800 gives "UTC-5.5" and 0 gives
     * just "UTC".
     */
    private String timeZoneString(int seconds) {
        String s = "UTC";
        if (seconds > 0) s += "+";
        if (seconds < 0) s += "-";

        if (seconds % 3600 != 0) // offsets that are not whole hours are shown with decimals
            s += (Math.abs(seconds) / 3600.);
        else if (seconds != 0)
            s += (Math.abs(seconds) / 3600);
        return s;
    }

    private String sensorApplicationString(OWDThermostat thermostat) {
        // Code 2 and any code not listed both show "not defined".
        switch (thermostat.getSensorAppl()) {
            case 1:
                return getString(R.string.room_with_floor_protection);
            case 2:
                return getString(R.string.not_defined);
            case 3:
                return getString(R.string.floor);
            case 4:
                return getString(R.string.room);
            default:
                return getString(R.string.not_defined);
        }
    }

    private String errorString(OWDThermostat thermostat) {
        // Codes not listed show "no error", the same as 0.
        switch (thermostat.getErrorCode()) {
            case 0:
                return getString(R.string.no_error);
            case 1:
                return getString(R.string.internal_sensor_defective);
            case 2:
                return getString(R.string.floor_sensor_disconnected);
            case 3:
                return getString(R.string.internal_overheating);
            case 10:
                return getString(R.string.internal_failure);
            default:
                return getString(R.string.no_error);
        }
    }
}
