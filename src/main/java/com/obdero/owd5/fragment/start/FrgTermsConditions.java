/*
 * Gates the start button behind three items, tac, pp and eula. Each has a flag that is set true
 * when its button opens a page in FrgWeb, or toggled by tapping its text; check copies the flags
 * onto the buttons' activated state and check icons, and enables start only when all three are
 * set. The flags live in fields, and check runs again on every start so the views match them after
 * returning from FrgWeb.
 */
package com.obdero.owd5.fragment.start;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.ImageView;

import com.obdero.owd5.R;
import com.obdero.owd5.fragment.BaseFragment;

import valdalia.ui.Layout;

@Layout.InitAllViews
public class FrgTermsConditions extends BaseFragment {

    boolean tacActivated, ppActivated, eulaActivated;
    View tac_text, pp_text, eula_text, tac_btn, pp_btn, eula_btn, start_btn;
    ImageView tac_check, pp_check, eula_check;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        check();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reapplies the flags to the views each time the fragment starts again, such as after
        // returning from FrgWeb.
        check();
    }

    @Layout.OnClick(R.id.start_btn)
    public void startClick() {
        // Reachable only when check has enabled the button, with all three flags set.
        go(new FrgConnect());
    }

    @Layout.OnClick(R.id.end_btn)
    public void endClick() {
        // Leaves through the activity's back handling.
        getActivity().onBackPressed();
    }

    @Layout.OnClick(R.id.tac_text)
    public void tacText(View v) {
        // Toggles by reading the button's activated state, which check keeps equal to the flag; an
        // activated tac_btn gives false and clears the tick.
        tacActivated = !tac_btn.isActivated();
        check();
    }

    @Layout.OnClick(R.id.eula_text)
    public void eulaText(View v) {
        eulaActivated = !eula_btn.isActivated();
        check();
    }

    @Layout.OnClick(R.id.pp_text)
    public void ppText(View v) {
        ppActivated = !pp_btn.isActivated();
        check();
    }

    @Layout.OnClick(R.id.tac_btn)
    public void tacClick() {
        // Set before the page opens, so the item counts as accepted once opened; MODE 0, 1 and 2
        // pick the page shown by FrgWeb.
        tacActivated = true;
        check();
        go(new FrgWeb().addArg("MODE", 0));
    }

    @Layout.OnClick(R.id.pp_btn)
    public void ppClick() {
        ppActivated = true;
        check();
        go(new FrgWeb().addArg("MODE", 1));
    }

    @Layout.OnClick(R.id.eula_btn)
    public void eulaClick() {
        eulaActivated = true;
        check();
        go(new FrgWeb().addArg("MODE", 2));
    }

    private void check() {
        start_btn.setEnabled(tacActivated && eulaActivated && ppActivated);
        pp_btn.setActivated(ppActivated);
        eula_btn.setActivated(eulaActivated);
        tac_btn.setActivated(tacActivated);
        // A null drawable removes the tick.
        tac_check.setImageDrawable(tacActivated ? ResourcesCompat.getDrawable(getResources(), R.drawable.icon_check, null) : null);
        eula_check.setImageDrawable(eulaActivated ? ResourcesCompat.getDrawable(getResources(), R.drawable.icon_check, null) : null);
        pp_check.setImageDrawable(ppActivated ? ResourcesCompat.getDrawable(getResources(), R.drawable.icon_check, null) : null);
    }
}
