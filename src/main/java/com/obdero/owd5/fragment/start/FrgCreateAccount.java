/*
 * Account-creation step of the start flow. Three space-filtered fields drive a live check of the
 * username with the server, and the start button is enabled only when that check passed and the
 * password rules hold. Submitting posts a profile request that also carries the group, serial and
 * thermostat name from the fragment arguments. The five response codes are reduced to one and
 * shown as a message. On success, a non-cancelable dialog stores credentials and session before
 * moving to FrgSync with INITIAL set. The newName, checkingName and validatedName flags keep at
 * most one name request in flight and discard answers for text that has since changed.
 */
package com.obdero.owd5.fragment.start;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obdero.owd5.Config;
import com.obdero.owd5.ErrorHandler;
import com.obdero.owd5.OWDResponseListener;
import com.obdero.owd5.Prefs;
import com.obdero.owd5.R;
import com.obdero.owd5.fragment.BaseFragment;
import com.obdero.owd5.helpers.NoSpaceFilter;
import com.obdero.owd5.helpers.ViewHelper;

import json.DataFetcherOWD;
import json.createProfile.OWDCreateProfile;
import json.fetch.PostOWDCreateProfile;
import json.fetch.PostOWDValidateUserName;
import json.shared.OWDStatus;

import valdalia.ui.Layout;

@Layout.InitAllViews public class FrgCreateAccount extends BaseFragment
{
    TextView start_btn;
    EditText input_username;
    EditText input_password;
    EditText input_password_again;
    ErrorHandler errorHandler = new ErrorHandler(this);

    /**
     * Set when the username changes while a check is in flight; the callback then throws away the
     * stale answer and checks the current text instead.
     */
    boolean newName = false;
    /**
     * True while a validate-username request is outstanding; a second request is never started
     * while it is set.
     */
    boolean checkingName = false;
    /**
     * True only when the last finished check, made for the text still in the field, returned error
     * code 0.
     */
    boolean validatedName = false;

    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        input_username.setFilters(new InputFilter[]{new NoSpaceFilter()});
        input_password.setFilters(new InputFilter[]{new NoSpaceFilter()});
        input_password_again.setFilters(new InputFilter[]{new NoSpaceFilter()});
        // Runs the username logic once so the button and error line match whatever text the fields
        // hold at creation.
        lengthValidation1();
    }

    /**
     * Maps a server error code to a message, and codes 3 and 4 also mark the related fields. Code
     * 0 and any unlisted code show nothing, so navigation is decided by the caller's own check for
     * 0.
     */
    private void errorCodes(int errorCode)
    {
        switch (errorCode)
        {
            case 1:
                errorHandler.error(getString(R.string.err_no_rights));
                break;
            case 2:
                errorHandler.error(getString(R.string.err_data_not_valid));
                break;
            case 3:
                errorHandler.error(getString(R.string.err_name_exists), input_username);
                break;
            case 4:
                errorHandler.error(getString(R.string.err_username_password_validation), input_username, input_password, input_password_again);
                break;
            case 5:
                errorHandler.error(getString(R.string.err_thermostatid_not_valid));
                break;
            case 6:
                errorHandler.error(getString(R.string.err_thermostat_not_online));
                break;
            case 7:
                errorHandler.error(getString(R.string.err_already_assigned));
                break;
            case 8:
                errorHandler.error(getString(R.string.err_signin_error));
                break;
            case 9:
                errorHandler.error(getString(R.string.err_name_validation));
                break;
            case 16:
                errorHandler.error(getString(R.string.err_internal_server));
                break;
            case 17:
                errorHandler.error(getString(R.string.err_not_processed));
                break;
        }
    }

    /**
     * Runs on each username edit. Under two characters no request is sent. Example: typing "ab"
     * starts a check; typing "abc" before it answers only sets newName; when the "ab" answer
     * arrives, it is dropped and "abc" is checked.
     */
    @Layout.EditTextChanged(R.id.input_username) private void lengthValidation1()
    {
        if (input_username.length() >= 2)
        {
            if (checkingName)
            {
                newName = true;
                validatedName = false;
                // Updates the button and error line at once, which keeps the button disabled while
                // the recheck is pending.
                lengthValidation2();
            }
            else
            {
                checkingName = true;
                DataFetcherOWD.postValidateUserName(new PostOWDValidateUserName(DataFetcherOWD.APIKEY, input_username.getText().toString()), new OWDResponseListener<OWDStatus>()
                {
                    @Override public void onErrorResponse(VolleyError e)
                    {
                        // Once the fragment is detached, getString and the views can no longer be
                        // used, so late answers are ignored.
                        if (getActivity() == null)
                            return;
                        checkingName = false;
                        validatedName = false;
                        // After a failed request the name stays unvalidated, and if the text
                        // changed in the meantime the current text is checked again.
                        if (newName)
                        {
                            newName = false;
                            lengthValidation1();
                        }
                        else
                        {
                            lengthValidation2();
                        }
                    }

                    @Override public void onResponse(OWDStatus status)
                    {
                        if (getActivity() == null)
                            return;
                        checkingName = false;
                        if (newName)
                        {
                            newName = false;
                            validatedName = false;
                            lengthValidation1();
                        }
                        else
                        {
                            // Only error code 0 counts as an available name; any other code leaves
                            // the button disabled.
                            validatedName = status.getErrorCode() == 0;
                            lengthValidation2();
                        }
                    }
                });
            }
        }
        else
        {
            validatedName = false;
            lengthValidation2();
        }
    }

    /**
     * Shows the "name exists" message whenever no check is running, the name is at least two
     * characters and not validated. A request that failed therefore also shows this message.
     */
    @Layout.EditTextChanged(R.id.input_password) private void lengthValidation2()
    {
        boolean duplicateUser = !checkingName && !validatedName && input_username.length() >= 2;
        if (duplicateUser)
            errorHandler.error(getString(R.string.err_name_exists), input_username);
        else
            errorHandler.error(null);

        // Enabled only when the name is validated, the username has at least 2 characters, both
        // passwords have at least 6 and they match exactly. Example: "secret1" and "secret2" keep
        // it disabled.
        start_btn.setEnabled(!(!validatedName || input_username.length() < 2 || input_password.length() < 6 ||
                input_password_again.length() < 6 || !input_password.getText().toString().equals(input_password_again.getText().toString())));
    }

    @Layout.EditTextChanged(R.id.input_password_again) private void lengthValidation3()
    {
        lengthValidation2();
    }

    /**
     * The keyboard Done action can reach this even while the button is disabled, so lengths and
     * equality are checked again here. validatedName is not checked; a taken name comes back as
     * error code 3, which errorCodes maps to the same message.
     */
    @Layout.EditTextDone(R.id.input_password_again)
    @Layout.OnClick(R.id.start_btn) public boolean loginClick()
    {
        final String username = input_username.getText().toString();
        final String password = input_password.getText().toString();
        final String password_again = input_password_again.getText().toString();
        if (username.length() < 2)
            errorHandler.error(getString(R.string.err_min_username_length));
        else if (password.length() < 6)
            errorHandler.error(getString(R.string.err_min_password_length));
        else if (!password.equals(password_again))
            errorHandler.error(getString(R.string.err_passwords_equal));
        else
        {
            errorHandler.error(null);
            // GROUP_NAME, SERIAL and THERMOSTAT_NAME are the arguments FrgCreateThermostatAndGroup
            // adds before opening this screen.
            DataFetcherOWD.postCreateProfile(
                    new PostOWDCreateProfile(DataFetcherOWD.APIKEY, username, password, DataFetcherOWD.CUSTOMERID, getArguments().getString("GROUP_NAME"), getArguments().getString("SERIAL"), getArguments().getString("THERMOSTAT_NAME"), ""),
                    new OWDResponseListener<OWDCreateProfile>()
                    {
                        @Override public void onError()
                        {
                            if (getActivity() != null)
                                errorHandler.error(getString(R.string.err_response_error));
                        }

                        @Override public void onResponse(final OWDCreateProfile response)
                        {
                            if (getActivity() == null)
                                return;
                            // Combines the profile, sign-in, assign, validate and zone results
                            // into the smallest positive code, so one failing step is enough to
                            // block success.
                            int errorCode = min(response.getResponse_Profile(), response.getResponse_SignIn(), response.getResponse_ThermostatAssignRequest(), response.getResponse_ThermostatValidate(), response.getResponse_Zone());
                            errorCodes(errorCode);
                            if (errorCode == 0)
                            {
                                // The dialog cannot be cancelled, so the only way forward is OK,
                                // which saves the session before leaving.
                                ViewHelper.dim(new AlertDialog.Builder(getContext(), R.style.Dialog)
                                        .setTitle(R.string.be_aware)
                                        .setMessage(R.string.please_remember_password)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                                        {
                                            @Override public void onClick(DialogInterface dialog, int which)
                                            {
                                                // The stored state is written before go, so FrgSync
                                                // starts with a live session and demo mode off.
                                                Prefs.setUsernamePassword(username, password);
                                                Config.SESSION_ID = response.getSessionId();
                                                Prefs.setDemoMode(false);
                                                Prefs.setLoggedIn(true);
                                                go(new FrgSync().addArg("SERIAL", getArguments().getString("SERIAL")).addArg("INITIAL", true));
                                            }
                                        })
                                        .show()
                                );
                            }
                        }
                    }
            );
        }
        return false;
    }

    /**
     * Returns the smallest positive value, and treats 0 as "no error" that any later value
     * replaces. Trace for min(0, 3, 0, 5, 0): 0 becomes 3, the next 0 is skipped because it is not
     * positive, 5 is not below 3, and the result is 3. All zeros give 0.
     */
    int min(int min, int... elements)
    {
        for (int i : elements)
            if (min == 0 || (i < min && i > 0))
                min = i;
        return min;
    }
}
