/*
 * Shows one of three bundled HTML pages in a WebView with a matching title, chosen by the integer
 * MODE argument. A missing MODE reads as 0 from the Bundle, and any value other than 0, 1 or 2
 * leaves the page and title unchanged.
 */
package com.obdero.owd5.fragment.start;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.webkit.WebView;
import android.widget.TextView;

import com.obdero.owd5.R;
import com.obdero.owd5.ThermostatHelper;
import com.obdero.owd5.fragment.BaseFragment;

import valdalia.ui.Layout;

@Layout.InitAllViews
public class FrgWeb extends BaseFragment {

    WebView webView;
    TextView title;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //loads html asset depending on what section we open
        switch (getArguments().getInt("MODE")) {
            // 0 is sent by tacClick, 1 by ppClick and 2 by eulaClick in FrgTermsConditions.
            case 0:
                webView.loadData(ThermostatHelper.Assets.notificationHtml(), "text/html", null);
                title.setText(R.string.notification_form);
                break;
            case 1:
                webView.loadData(ThermostatHelper.Assets.privacyHtml(), "text/html", null);
                title.setText(R.string.privacy_policy);
                break;
            case 2:
                webView.loadData(ThermostatHelper.Assets.eulaHtml(), "text/html", null);
                title.setText(R.string.end_user_license_agreement);
                break;
        }
    }
}
