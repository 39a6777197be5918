/*
 * Sign-in screen, prefilled with the stored username and password. The button is enabled once the
 * username has 2 characters and the password 6. A sign-in result of 0 stores the session, clears
 * demo mode, resets the group list and restarts ActMain in a fresh task. A result of 1 clears both
 * fields and the stored credentials and reopens the keyboard on the username. The demo button
 * enters ActMain without contacting the server, and the new-account button opens
 * FrgTermsConditions.
 */
package com.obdero.owd5.fragment.start;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.obdero.owd5.Config;
import com.obdero.owd5.ErrorHandler;
import com.obdero.owd5.OWDResponseListener;
import com.obdero.owd5.Prefs;
import com.obdero.owd5.R;
import com.obdero.owd5.ThermostatHelper;
import com.obdero.owd5.activity.ActMain;
import com.obdero.owd5.fragment.BaseFragment;
import com.obdero.owd5.helpers.NoSpaceFilter;

import java.util.ArrayList;

import json.DataFetcherOWD;
import json.fetch.PostOWDSignIn;
import json.signIn.OWDSignIn;

import valdalia.ui.Layout;

@Layout.InitAllViews public class FrgLogin extends BaseFragment
{
    TextView start_btn;
    EditText input_username;
    EditText input_password;
    ErrorHandler errorHandler = new ErrorHandler(this);

    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        input_username.setText(Prefs.getUsername());
        input_password.setText(Prefs.getPassword());
        input_username.setFilters(new InputFilter[]{new NoSpaceFilter()});
        input_password.setFilters(new InputFilter[]{new NoSpaceFilter()});
        // Sets the button state for the prefilled values before the user types anything.
        lengthValidation1();
    }

    @Layout.EditTextChanged(R.id.input_username) private void lengthValidation1()
    {
        start_btn.setEnabled(input_username.length() >= 2 && input_password.length() >= 6);
    }

    @Layout.EditTextChanged(R.id.input_password) private void lengthValidation2()
    {
        lengthValidation1();
    }

    @Layout.OnClick(R.id.demo_mode_btn) public void demoModeClick()
    {
        Prefs.setDemoMode(true);
        // Demo mode starts with an empty group list.
        ThermostatHelper.initGroups(new ArrayList<>());
        Prefs.setLoggedIn(true);
        // Clearing the task keeps Back from returning to the start screens after entering the app.
        startActivity(new Intent(getContext(), ActMain.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Layout.EditTextDone(R.id.input_password)
    @Layout.OnClick(R.id.start_btn) public boolean loginClick()
    {
        final String username = input_username.getText().toString();
        final String password = input_password.getText().toString();
        // Repeats the button's limits, because the keyboard Done action can submit while the
        // button is disabled.
        if (username.length() < 2)
            errorHandler.error(getString(R.string.err_min_username_length), input_username);
        else if (password.length() < 6)
            errorHandler.error(getString(R.string.err_min_password_length), input_password);
        else
        {
            errorHandler.error(null);
            DataFetcherOWD.postSignIn(new PostOWDSignIn(DataFetcherOWD.APIKEY, username, password, DataFetcherOWD.CUSTOMERID, 1040), new OWDResponseListener<OWDSignIn>()
            {
                @Override public void onError()
                {
                    if (getActivity() != null)
                        errorHandler.error(getString(R.string.err_response_error));
                }

                @Override public void onResponse(OWDSignIn signIn)
                {
                    if (getActivity() != null)
                    {
                        switch (signIn.getErrorCode())
                        {
                            case 1:
                                input_username.setText("");
                                input_password.setText("");
                                input_username.requestFocus();
                                // Clearing the stored credentials keeps the rejected pair from
                                // being prefilled next time.
                                Prefs.setUsernamePassword(null, null);
                                ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(input_username, InputMethodManager.SHOW_IMPLICIT);
                                errorHandler.error(getString(R.string.err_incorrect_username_or_password), input_username, input_password);
                                break;
                            case 0:
                                // Stores the user name the server returns, not the typed one,
                                // together with the typed password.
                                Prefs.setUsernamePassword(signIn.getUserName(), password);
                                Config.SESSION_ID = signIn.getSessionId();
                                Prefs.setDemoMode(false);
                                Prefs.setLoggedIn(true);
                                // The group list is reset so nothing from an earlier demo or
                                // account session carries over into ActMain.
                                ThermostatHelper.initGroups(new ArrayList<>());
                                startActivity(new Intent(getContext(), ActMain.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                break;
                            // Codes other than 0, 1 and 2 leave the screen unchanged and show no
                            // message.
                            case 2:
                                errorHandler.error(getString(R.string.err_unknown_error));
                                break;
                        }
                    }
                }
            });
        }
        return false;
    }

    @Layout.OnClick(R.id.start_btn_new_acc) public void startClick()
    {
        go(new FrgTermsConditions());
    }
}
