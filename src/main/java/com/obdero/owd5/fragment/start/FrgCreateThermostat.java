/*
 * Adds a thermostat to the group whose id comes from the activity intent's GROUP_ID extra. The
 * button is enabled for any non-empty name, and submitting checks the name again. In demo mode a
 * thermostat is built and stored locally with the next free id, which also serves as its serial.
 * Otherwise the server is asked to assign the serial from the arguments to the group. Both paths
 * continue to FrgSync with the serial that was used.
 */
package com.obdero.owd5.fragment.start;

import android.view.View;
import android.widget.EditText;

import com.obdero.owd5.Config;
import com.obdero.owd5.ErrorHandler;
import com.obdero.owd5.OWDResponseListener;
import com.obdero.owd5.Prefs;
import com.obdero.owd5.R;
import com.obdero.owd5.ThermostatHelper;
import com.obdero.owd5.fragment.BaseFragment;
import com.obdero.owd5.helpers.NameValidatorHelper;

import json.DataFetcherOWD;
import json.fetch.PostOWDAssignThermostat;
import json.groups.OWDGroupContent;
import json.groups.OWDThermostat;
import json.shared.OWDStatus;

import valdalia.ui.Layout;

@Layout.InitAllViews public class FrgCreateThermostat extends BaseFragment
{
    View start_btn;
    EditText input_thermostat_name;

    ErrorHandler errorHandler = new ErrorHandler(this);

    @Layout.EditTextChanged(R.id.input_thermostat_name) private void lengthValidation1()
    {
        start_btn.setEnabled(input_thermostat_name.length() > 0);
    }

    @Layout.EditTextDone(R.id.input_thermostat_name)
    @Layout.OnClick(R.id.start_btn) private void nextClick()
    {
        final String thermostatName = input_thermostat_name.getText().toString();
        if (thermostatName.length() < 1)
            errorHandler.error(getString(R.string.err_min_thermostat_name_length), input_thermostat_name);
        else if(!NameValidatorHelper.isZoneOrThermostatNameValid(thermostatName, false))
            errorHandler.error(getString(R.string.err_name_exists), input_thermostat_name);
        else
        {
            // Defaults to 0 when the intent has no GROUP_ID extra.
            final int groupId = getActivity().getIntent().getIntExtra("GROUP_ID", 0);
            final OWDGroupContent group = ThermostatHelper.getGroup(groupId);
            if (Prefs.isDemoMode() && group == null)
                // The error the service gives for a zone it does not know.
                errorHandler.error(getString(R.string.err_error));
            else if (Prefs.isDemoMode())
            {
                // Get new unused thermostat id
                OWDThermostat thermostat = ThermostatHelper.Assets.thermostat();
                // Picks one above the highest id across all groups. Example: ids 1, 4 and 2 give
                // 5, and no thermostats at all give 1.
                int id = 1;
                for (OWDGroupContent grp : ThermostatHelper.getGroups())
                    for (OWDThermostat thermo : grp.getThermostats())
                        if (thermo.getId() >= id)
                            id = thermo.getId() + 1;

                thermostat.setId(id);
                thermostat.setThermostatName(thermostatName);
                thermostat.setGroupId(groupId);
                thermostat.setGroupName(group.getGroupName());
                // The serial is the id as text, so FrgSync receives a serial that matches the
                // local thermostat.
                thermostat.setSerialNumber("" + id);
                ThermostatHelper.updateThermostat(thermostat, ThermostatHelper.ACTION_ADD);
                go(new FrgSync().addArg("SERIAL", thermostat.getSerialNumber()));
            }
            else
            {
                // Sends a null group name when the group is not known locally; the group id from
                // the intent is sent in either case.
                DataFetcherOWD.postAssignThermostat(Config.SESSION_ID, new PostOWDAssignThermostat(DataFetcherOWD.APIKEY, DataFetcherOWD.CUSTOMERID, group != null ? group.getGroupName() : null, groupId, getArguments().getString("SERIAL"), thermostatName), new OWDResponseListener<OWDStatus>()
                {
                    @Override public void onError()
                    {
                        if (getActivity() != null)
                            errorHandler.error(getString(R.string.err_response_error));
                    }

                    @Override public void onResponse(OWDStatus status)
                    {
                        if (getActivity() == null)
                            return;
                        // Any nonzero code gets the same generic message, and the user stays on
                        // this screen.
                        if (status.getErrorCode() != 0)
                            errorHandler.error(getString(R.string.err_error));
                        else
                            go(new FrgSync().addArg("SERIAL", getArguments().getString("SERIAL")));
                    }
                });
            }
        }
    }
}
