/*
 * Copies one day's schedule onto other chosen days of the week. It edits the static
 * FrgScheduleSetup.schedule directly and closes itself at once if that schedule is null. The
 * source day index comes from the "ID" argument. Tapping rows toggles target days. OK overwrites
 * each selected day's events with the source day's, reports COPY_REQUEST_CODE with RESULT_OK to
 * the target fragment, and pops back. Pressing Back after any toggle asks whether to leave or
 * save.
 */
package com.obdero.owd5.fragment.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdero.owd5.R;
import com.obdero.owd5.ThermostatHelper;
import com.obdero.owd5.fragment.BaseFragment;
import com.obdero.owd5.helpers.ViewHelper;

import java.util.ArrayList;
import java.util.List;

import json.groups.OWDDay;

import valdalia.ui.IDHolder;
import valdalia.ui.Layout;
import valdalia.ui.RecyclerAdapter;

@Layout.InitAllViews
public class FrgScheduleCopy extends BaseFragment {

    /**
     * Request code passed to the target fragment's onActivityResult when the copy is saved.
     */
    public static final int COPY_REQUEST_CODE = 1337;

    /**
     * Weekday index 0–6, used both as the days index and as the schedule index; its row cannot be
     * selected.
     */
    int sourceDay;
    /**
     * Set by the first toggle and never cleared, so toggling a day off again still counts as a
     * change.
     */
    boolean changes;

    TextView title, copy_schedule_hint;
    RecyclerView list;
    View ok;

    List<Day> days = new ArrayList<>();

    public FrgScheduleCopy() {
        // Seven entries, each with id equal to its list index; okClick relies on this by using one
        // loop index for both days and schedule.
        for (int i = 0; i < 7; i++)
            days.add(new Day(firstUpperCase(ThermostatHelper.getDayOfWeek(i)), i, false));
    }

    private String firstUpperCase(String s) {
        // Capitalises only the first letter, e.g. "MONDAY" becomes "Monday".
        return Character.toUpperCase(s.charAt(0)) + s.substring(1).toLowerCase();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without the shared schedule there is nothing to copy from, so the screen leaves before
        // any view is set up.
        if (FrgScheduleSetup.schedule == null) {
            getFragmentManager().popBackStack();
            return;
        }

        // OK stays disabled until at least one day has been toggled.
        ok.setEnabled(changes);
        sourceDay = getArguments().getInt("ID");
        String dayOfWeek = ThermostatHelper.getDayOfWeek(sourceDay);
        title.setText(getString(R.string.copy_schedule));
        copy_schedule_hint.setText(getResources().getString(R.string.hint_copy_schedule, dayOfWeek));
        list.setAdapter(new RecyclerAdapter<DayHolder, Day>() {
            @Override
            public DayHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new DayHolder(View.inflate(parent.getContext(), R.layout.item_list_day, null));
            }

            @Override
            protected List<Day> getList() {
                return days;
            }

            @Override
            protected long getId(Day obj) {
                return obj.id;
            }
        });
        ViewHelper.setupRecyclerList(list);
    }

    @Layout.InitAllViews
    public class DayHolder extends IDHolder<Day> implements View.OnClickListener {

        Day day;
        TextView name;
        View selected;

        public DayHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
        }

        @Override
        public void bindObject(Day day) {
            this.day = day;
            name.setText(day.name);
            // The source day is shown in the primary colour, and every other day in black.
            name.setTextColor(getResources().getColor(day.id == sourceDay ? R.color.colorPrimary : R.color.black));
            selected.setVisibility(day.selected ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View view) {
            // The source row ignores taps, so it never becomes a target; okClick also skips it.
            if (day.id == sourceDay)
                return;
            day.selected = !day.selected;
            changes = true;
            ok.setEnabled(changes);
            // The whole list is rebound so that the row's selection mark is refreshed.
            list.getAdapter().notifyDataSetChanged();
        }
    }

    @Layout.OnClick(R.id.ok)
    private void okClick() {
        if (FrgScheduleSetup.schedule != null) {
            OWDDay sourceSchedule = FrgScheduleSetup.schedule.get(sourceDay);

            for (int i = 0; i < days.size(); i++) {
                if (!days.get(i).selected || i == sourceDay)
                    continue;

                OWDDay otherDay = FrgScheduleSetup.schedule.get(i);

                // Events are copied by position: the loop runs over the target day's event count
                // and reads the same position from the source. The source must therefore have at
                // least as many events as the target.
                for (int j = 0; j < otherDay.getEvents().size(); j++) {
                    otherDay.getEvents().get(j).setActive(sourceSchedule.getEvents().get(j).getActive());
                    otherDay.getEvents().get(j).setTime(sourceSchedule.getEvents().get(j).getTime());
                    otherDay.getEvents().get(j).setTemperature(sourceSchedule.getEvents().get(j).getTemperature());
                }
            }
        }
        // The empty Intent carries nothing; the copied data reaches the target only through the
        // shared schedule.
        getTargetFragment().onActivityResult(COPY_REQUEST_CODE, Activity.RESULT_OK, new Intent());

        getFragmentManager().popBackStack();
    }

    @Override
    public boolean overrideBackPressed() {
        // Leave pops without copying, while Save changes runs okClick; returning true consumes the
        // back press.
        if (changes) {
            ViewHelper.dim(new AlertDialog.Builder(getContext(), R.style.Dialog)
                    .setTitle(R.string.leave_without_saving)
                    .setNegativeButton(R.string.leave, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getFragmentManager().popBackStack();
                        }
                    })
                    .setPositiveButton(R.string.save_changes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            okClick();
                        }
                    })
                    .show());
            return true;
        }
        // With no toggles, the default back handling proceeds.
        return false;
    }

    /**
     * One row of the list: a display name, a weekday index and whether the day is chosen as a copy
     * target.
     */
    class Day {
        String name;
        int id;
        boolean selected;

        public Day(String name, int id, boolean selected) {
            this.name = name;
            this.id = id;
            this.selected = selected;
        }
    }
}
