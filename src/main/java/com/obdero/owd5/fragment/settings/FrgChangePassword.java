/*
 * Lets the user set a new password. Spaces are filtered from both fields, and OK is enabled only
 * when the entries match and have at least six characters. A confirmed change is posted to the
 * server. The stored password is replaced only after the server reports success, and then the
 * screen closes; in demo mode it closes without any request.
 */
package com.obdero.owd5.fragment.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.TextView;

import com.obdero.owd5.Config;
import com.obdero.owd5.ErrorHandler;
import com.obdero.owd5.OWDResponseListener;
import com.obdero.owd5.Prefs;
import com.obdero.owd5.R;
import com.obdero.owd5.fragment.BaseFragment;
import com.obdero.owd5.helpers.NoSpaceFilter;

import json.DataFetcherOWD;
import json.fetch.PostOWDChangePassword;
import json.shared.OWDStatus;

import valdalia.ui.Layout;

@Layout.InitAllViews
public class FrgChangePassword extends BaseFragment
{
    TextView   current_password;
    EditText   input_password;
    EditText   input_password_again;
    TextView   ok;

    ErrorHandler errorHandler = new ErrorHandler(this);

    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        current_password.setText(Prefs.isDemoMode() ? getResources().getString(R.string.demo) : Prefs.getPassword());
        // Runs once at start so OK is disabled while both fields are empty.
        lengthValidation1();
        input_password.setFilters(new InputFilter[] { new NoSpaceFilter() });
        input_password_again.setFilters(new InputFilter[] { new NoSpaceFilter() });
    }

    @Layout.EditTextChanged(R.id.input_password)
    private void lengthValidation1()
    {
        ok.setEnabled((input_password.length() >= 6) && (input_password_again.length() >= 6) &&
                input_password.getText().toString().equals(input_password_again.getText().toString()));
    }

    @Layout.EditTextChanged(R.id.input_password_again)
    private void lengthValidation2()
    {
        // A change in either field rechecks the same rule.
        lengthValidation1();
    }

    @Layout.EditTextDone(R.id.input_password_again)
    @Layout.OnClick(R.id.ok)
    private void okClick()
    {
        final String passwordNew = input_password.getText().toString();
        String passwordNew2 = input_password_again.getText().toString();
        // okClick is also reached from the keyboard's done action, so the rules are checked again
        // here rather than relying on the disabled button.
        if (passwordNew.length() < 6)
            errorHandler.error(getString(R.string.err_min_password_length), input_password,input_password_again);
        else if(!passwordNew.equals(passwordNew2))
            errorHandler.error(getString(R.string.err_passwords_equal), input_password,input_password_again);
        else
        {
            errorHandler.error(null);
            if(!Prefs.isDemoMode())
            {
                // The final passwordNew is captured by the callback and saved only on a zero error
                // code.
                DataFetcherOWD.postChangePassword(Config.SESSION_ID, new PostOWDChangePassword(DataFetcherOWD.APIKEY, Prefs.getUsername(), passwordNew),
                        new OWDResponseListener<OWDStatus>()
                {

                    @Override public void onError()
                    {
                        // The fragment may already be detached, and getString would then fail.
                        if (getActivity() != null)
                            errorHandler.error(getString(R.string.err_error));
                    }

                    @Override public void onResponse(OWDStatus response)
                    {
                        if (response.getErrorCode() != 0)
                            onError();
                        else
                        {
                            // The username is kept as stored; only the password part changes.
                            Prefs.setUsernamePassword(Prefs.getUsername(), passwordNew);
                            if (getActivity() != null)
                                getActivity().onBackPressed();
                        }
                    }
                });
            }
            else
            {
                // Demo mode changes nothing and just leaves the screen.
                if (getActivity() != null)
                    getActivity().onBackPressed();
            }
        }
    }
}
