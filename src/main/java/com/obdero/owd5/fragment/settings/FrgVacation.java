package com.obdero.owd5.fragment.settings;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.widget.DatePicker;
import android.widget.TextView;

import com.obdero.owd5.Config;
import com.obdero.owd5.R;
import com.obdero.owd5.ThermostatHelper;
import com.obdero.owd5.fragment.BaseGroupListFragment;
import com.obdero.owd5.helpers.ViewHelper;

import json.groups.OWDBase;
import json.groups.OWDGroupContent;
import json.groups.OWDThermostat;

import valdalia.ui.Layout;

import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

/**
 * Chosen zones and thermostats get a vacation from the begin day to the end day at the picked
 * temperature; unchosen ones lose theirs. The picked days are kept in the VACATION_DATE argument.
 */
@Layout.InitAllViews
public class FrgVacation extends BaseGroupListFragment {
    // The schedule's temperature span, in half-degree steps.
    static final int MIN_TEMP = 500;
    static final int MAX_TEMP = 4000;
    static final int STEP = 50;
    static final int DEFAULT_TEMP = 1500;

    TextView begin_day;
    TextView end_day;
    TextView temperature;

    // Begin and end day and temperature; the old* values are what the screen started with.
    LocalDate[] days;
    LocalDate[] oldDays;
    int vacationTemperature;
    int oldTemperature;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts from the first vacation already set, otherwise a week from today.
        OWDBase current = firstVacation();
        // DEFAULT_TEMP applies only when no zone or thermostat has a vacation.
        oldTemperature = DEFAULT_TEMP;
        oldDays = new LocalDate[]{LocalDate.now(), LocalDate.now().plusDays(7)};
        if (current != null) {
            oldDays[0] = ThermostatHelper.getCalendar(current, current.getVacationBeginDay()).toLocalDate();
            oldDays[1] = ThermostatHelper.getCalendar(current, current.getVacationEndDay()).toLocalDate();
            oldTemperature = current.getVacationTemperature();
        }
        // Days picked before the screen was recreated come back from the arguments. The
        // temperature isn't stored there, so it restarts from the stored vacation.
        days = getArguments() != null && getArguments().containsKey(VACATION_DATE)
                ? (LocalDate[]) getArguments().getSerializable(VACATION_DATE) : oldDays.clone();
        vacationTemperature = oldTemperature;
        showValues();
        // After recreation, restored picks that differ from the stored values keep OK enabled.
        if (valueChanged()) ok.setEnabled(true);
    }

    /**
     * Groups are searched in order, and a group's own vacation is found before its thermostats'.
     * Returns null when none has one.
     */
    private OWDBase firstVacation() {
        for (OWDGroupContent group : ThermostatHelper.getGroups()) {
            if (group.getVacationEnabled()) return group;
            for (OWDThermostat thermostat : group.getThermostats())
                if (thermostat.getVacationEnabled()) return thermostat;
        }
        return null;
    }

    private static String degrees(int value) {
        return ThermostatHelper.getTemperature(value) + (Config.FAHRENHEIT ? "°F" : "°C");
    }

    private void showValues() {
        DateTimeFormatter format = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM);
        begin_day.setText(days[0].format(format));
        end_day.setText(days[1].format(format));
        temperature.setText(degrees(vacationTemperature));
    }

    private void valuesPicked() {
        // Kept in the arguments so the picked days survive recreation.
        addArg(VACATION_DATE, days);
        showValues();
        // Any pick enables OK, even one that restores the starting values.
        ok.setEnabled(true);
    }

    @Layout.OnClick(R.id.temperature)
    private void temperatureClick() {
        // (4000 - 500) / 50 + 1 = 71 choices, both ends included.
        String[] values = new String[(MAX_TEMP - MIN_TEMP) / STEP + 1];
        for (int i = 0; i < values.length; i++)
            values[i] = degrees(MIN_TEMP + i * STEP);
        // A stored temperature off the steps marks the step below it.
        ViewHelper.dim(new AlertDialog.Builder(getContext(), R.style.Dialog).setTitle(R.string.vacation_temperature)
                .setSingleChoiceItems(values, (vacationTemperature - MIN_TEMP) / STEP, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index back to value: for example, which 20 gives 500 + 20 * 50 = 1500.
                        vacationTemperature = MIN_TEMP + which * STEP;
                        dialog.dismiss();
                        valuesPicked();
                    }
                }).show());
    }

    @Layout.OnClick(R.id.begin_day)
    private void beginClick() {
        pickDay(0);
    }

    @Layout.OnClick(R.id.end_day)
    private void endClick() {
        pickDay(1);
    }

    private void pickDay(final int index) {
        LocalDate day = days[index];
        // DatePicker months count from 0.
        DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                days[index] = LocalDate.of(year, month + 1, dayOfMonth);
                // The end day is never before the begin day: the other day follows the picked one.
                if (days[1].isBefore(days[0])) days[1 - index] = days[index];
                valuesPicked();
            }
        }, day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        // Days before today can't be picked.
        dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        ViewHelper.dim(dialog);
        dialog.show();
    }

    @Override
    protected boolean isChosen(OWDBase object) {
        return object.getVacationEnabled();
    }

    @Override
    protected void setValue(OWDBase object, boolean chosen) {
        // An unchosen object keeps its old days and temperature; only the flag goes off.
        object.setVacationEnabled(chosen);
        if (chosen) {
            object.setVacationBeginDay(day(object, days[0]));
            object.setVacationEndDay(day(object, days[1]));
            object.setVacationTemperature(vacationTemperature);
        } else if (object.getRegulationMode() == 4)
            // Ending a running vacation goes back to mode 1 or 3 depending on the last primary mode.
            object.setRegulationMode(object.getLastPrimaryModeIsAuto() ? 1 : 3);
    }

    /**
     * Midnight of the day in the zone or thermostat's own time zone, in the service's date form.
     */
    private String day(OWDBase object, LocalDate day) {
        return ThermostatHelper.getDate(day.atStartOfDay(ThermostatHelper.getCalendar(object).getZone()));
    }

    @Override
    protected boolean valueChanged() {
        // LocalDate values are compared with equals, not identity.
        return !days[0].equals(oldDays[0]) || !days[1].equals(oldDays[1]) || vacationTemperature != oldTemperature;
    }

    /**
     * Group posts always carry the vacation fields here.
     */
    @Override
    protected boolean excludeVacation() {
        return false;
    }
}
