/*
 * Collects names for a new thermostat and its group. Without a MODE extra on the activity intent,
 * it only passes the serial and both names on to FrgCreateAccount. With MODE, the typed group name
 * is matched case-insensitively against the known groups. Demo mode then builds any missing group
 * and the thermostat locally. Otherwise a new group is first created on the server and the
 * thermostat is assigned afterwards. Each finished path opens FrgSync with the serial.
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
import json.fetch.PostOWDCreateGroup;
import json.groups.OWDGroupContent;
import json.groups.OWDThermostat;
import json.shared.OWDStatus;

import valdalia.ui.Layout;

@Layout.InitAllViews public class FrgCreateThermostatAndGroup extends BaseFragment
{
    View start_btn;
    EditText input_thermostat_name;
    EditText input_group_name;

    ErrorHandler errorHandler = new ErrorHandler(this);

    @Layout.EditTextChanged(R.id.input_thermostat_name) private void lengthValidation1()
    {
        // Both names must be non-empty; the group field's listener reuses this check.
        start_btn.setEnabled(input_thermostat_name.length() > 0 && input_group_name.length() > 0);
    }

    @Layout.EditTextChanged(R.id.input_group_name) private void lengthValidation2()
    {
        lengthValidation1();
    }

    @Layout.EditTextDone(R.id.input_group_name)
    @Layout.OnClick(R.id.start_btn) private void nextClick()
    {
        final String thermostatName = input_thermostat_name.getText().toString();
        String groupName = input_group_name.getText().toString();
        // Emptiness is checked before name rules, and the thermostat before the group, so only the
        // first problem is reported.
        if (thermostatName.length() < 1)
            errorHandler.error(getString(R.string.err_min_thermostat_name_length), input_thermostat_name);
        else if (groupName.length() < 1)
            errorHandler.error(getString(R.string.err_min_zone_name_length), input_group_name);
        else if(!NameValidatorHelper.isZoneOrThermostatNameValid(thermostatName, false))
            errorHandler.error(getString(R.string.err_name_exists), input_thermostat_name);
        else if(!NameValidatorHelper.isZoneOrThermostatNameValid(groupName, true))
            errorHandler.error(getString(R.string.err_name_exists), input_group_name);
        else
        {
            // Only the presence of MODE matters; its value is never read.
            if (getActivity().getIntent() != null && getActivity().getIntent().hasExtra("MODE"))
            {
                // Reuse an existing group with the same name, ignoring case
                int groupId = 0;
                for (OWDGroupContent grp : ThermostatHelper.getGroups())
                    if (grp.getGroupName().equalsIgnoreCase(groupName))
                    {
                        // Takes the stored spelling, so typing "kitchen" when "Kitchen" exists
                        // files the thermostat under "Kitchen".
                        groupName = grp.getGroupName();
                        groupId = grp.getGroupId();
                        break;
                    }

                if (Prefs.isDemoMode())
                {
                    // Create group if needed
                    OWDGroupContent group = ThermostatHelper.getGroup(groupId);
                    // When no matching group was found, a new one gets an id one above the highest
                    // existing id. Example: groups 1 and 3 give 4.
                    if (group == null)
                    {
                        group = ThermostatHelper.Assets.group();
                        int i = 1;
                        for (OWDGroupContent grp : ThermostatHelper.getGroups())
                            if (grp.getGroupId() >= i)
                                i = grp.getGroupId() + 1;
                        groupId = i;
                        group.setGroupId(groupId);
                        group.setGroupName(groupName);
                    }

                    // Get new unused thermostat id
                    OWDThermostat thermostat = ThermostatHelper.Assets.thermostat();
                    // Thermostat ids are unique across all groups, not only within the chosen one.
                    int id = 1;
                    for (OWDGroupContent grp : ThermostatHelper.getGroups())
                        for (OWDThermostat thermo : grp.getThermostats())
                            if (thermo.getId() >= id)
                                id = thermo.getId() + 1;

                    thermostat.setId(id);
                    thermostat.setThermostatName(thermostatName);
                    thermostat.setGroupId(groupId);
                    thermostat.setGroupName(group.getGroupName());
                    thermostat.setSerialNumber("" + id);
                    // Settings are copied from the group into the thermostat before either is
                    // stored.
                    ThermostatHelper.copySettings(group, thermostat);

                    ThermostatHelper.updateGroup(group, ThermostatHelper.ACTION_ADD);
                    ThermostatHelper.updateThermostat(thermostat, ThermostatHelper.ACTION_ADD);
                    go(new FrgSync().addArg("SERIAL", thermostat.getSerialNumber()));
                }
                else
                {
                    // An id of 0 means no group matched the typed name, so the group is created
                    // first.
                    if (groupId == 0)
                    {
                        final String gName = groupName;
                        // gId is always 0 on this path, so the assign request names the new group
                        // by gName with id 0.
                        final int gId = groupId;
                        DataFetcherOWD.postCreateGroup(Config.SESSION_ID, new PostOWDCreateGroup(DataFetcherOWD.APIKEY, groupName), new OWDResponseListener<OWDStatus>()
                        {
                            // The assign request is chained inside this callback, so it starts
                            // only after the server has answered the create request.
                            @Override public void onResponse(OWDStatus status)
                            {
                                DataFetcherOWD.postAssignThermostat(Config.SESSION_ID, new PostOWDAssignThermostat(DataFetcherOWD.APIKEY, DataFetcherOWD.CUSTOMERID, gName, gId, getArguments().getString("SERIAL"), thermostatName), new OWDResponseListener<OWDStatus>()
                                {
                                    @Override public void onError()
                                    {
                                        if (getActivity() != null)
                                            errorHandler.error(getString(R.string.err_response_error));
                                    }

                                    @Override public void onResponse(OWDStatus status)
                                    {
                                        if (getActivity() != null)
                                        {
                                            if (status.getErrorCode() != 0)
                                                errorHandler.error(getString(R.string.err_error));
                                            else
                                                go(new FrgSync().addArg("SERIAL", getArguments().getString("SERIAL")));
                                        }
                                    }
                                });
                            }
                        });
                    }
                    else
                    {
                        // An existing group is assigned directly, using its stored id and
                        // spelling.
                        DataFetcherOWD.postAssignThermostat(Config.SESSION_ID, new PostOWDAssignThermostat(DataFetcherOWD.APIKEY, DataFetcherOWD.CUSTOMERID, groupName, groupId, getArguments().getString("SERIAL"), thermostatName), new OWDResponseListener<OWDStatus>()
                        {
                            @Override public void onError()
                            {
                                if (getActivity() != null)
                                    errorHandler.error(getString(R.string.err_response_error));
                            }

                            @Override public void onResponse(OWDStatus status)
                            {
                                if (getActivity() != null)
                                {
                                    if (status.getErrorCode() != 0)
                                        errorHandler.error(getString(R.string.err_error));
                                    else
                                        go(new FrgSync().addArg("SERIAL", getArguments().getString("SERIAL")));
                                }
                            }
                        });
                    }
                }
            }
            else
            {
                // Without MODE nothing is sent to the server here; the account step later sends
                // these names along with the new profile.
                go(new FrgCreateAccount().addArg("SERIAL", getArguments().getString("SERIAL")).addArg("THERMOSTAT_NAME", thermostatName).addArg("GROUP_NAME", groupName));
            }
        }
    }
}
