/*
 * Group-list choice in which a thermostat counts as chosen when its regulation mode is 6. Choosing
 * sets mode 6, and unchoosing restores mode 1 or 3 depending on getLastPrimaryModeIsAuto.
 */
package com.obdero.owd5.fragment.settings;

import com.obdero.owd5.fragment.BaseGroupListFragment;

import json.groups.OWDBase;

import valdalia.ui.Layout;

@Layout.InitAllViews
public class FrgFrostChoice extends BaseGroupListFragment {
    @Override
    protected boolean isChosen(OWDBase object) {
        return object.getRegulationMode() == 6;
    }

    boolean includeVacation = false;

    @Override
    protected boolean excludeVacation() {
        // Vacation items are excluded except on the first call after setValue has taken one out of
        // mode 4; that call also resets the flag.
        if(includeVacation) {
            includeVacation = false;
            return false;
        } else
            return true;
    }

    @Override
    protected void setValue(OWDBase object, boolean chosen) {
        // Choosing a thermostat in mode 4 also disables its vacation.
        if(chosen && object.getRegulationMode() == 4) {
            includeVacation = true;
            object.setVacationEnabled(false);
        }
        object.setRegulationMode(chosen ? 6 : (object.getLastPrimaryModeIsAuto() ? 1 : 3));
    }
}
