/*
 * Shows the version label and opens the web screen for one of three legal documents, chosen by the
 * MODE argument each button passes.
 */
package com.obdero.owd5.fragment.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.TextView;

import com.obdero.owd5.R;
import com.obdero.owd5.fragment.BaseFragment;
import com.obdero.owd5.fragment.start.FrgWeb;

import valdalia.ui.Layout;

@Layout.InitAllViews
public class FrgAbout extends BaseFragment
{
    TextView version;

    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The fixed version text is formatted into the version string resource.
        version.setText(getString(R.string.version, "1.04 (1040)"));
    }

    // MODE 0 = terms and conditions, 1 = privacy policy, 2 = EULA
    @Layout.OnClick(R.id.tac) public void tacClick()
    {
        go(new FrgWeb().addArg("MODE", 0));
    }

    @Layout.OnClick(R.id.pp) public void ppClick()
    {
        go(new FrgWeb().addArg("MODE", 1));
    }

    @Layout.OnClick(R.id.eula) public void eulaClick()
    {
        go(new FrgWeb().addArg("MODE", 2));
    }
}
