/*
 * Lets the user edit a group's weekly schedule of timed temperature events, with one swipeable
 * page per day, and sends the result to the server on confirm. onActivityCreated copies the
 * group's days into the static schedule list. Every page, editor row and the cascade in
 * modifyToSeconds then read and write that list, which outlives the view and is set back to null
 * when the screen is left here. Tapping an event's time or temperature inserts an editor row under
 * it. Picker and slider edits write into the event, shift neighbouring active events and set
 * changes, which enables OK and makes back press ask before discarding. okClick writes schedule
 * into a freshly fetched group and its thermostats and posts it unless in demo mode.
 */
package com.obdero.owd5.fragment.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.transition.TransitionManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obdero.owd5.Config;
import com.obdero.owd5.OWDResponseListener;
import com.obdero.owd5.Prefs;
import com.obdero.owd5.R;
import com.obdero.owd5.ThermostatHelper;
import com.obdero.owd5.fragment.BaseFragment;
import com.obdero.owd5.helpers.ViewHelper;
import com.obdero.owd5.view.PercentSlider;

import java.util.ArrayList;
import java.util.Calendar;

import json.DataFetcherOWD;
import json.fetch.PostOWDUpdateGroup;
import json.groups.OWDDay;
import json.groups.OWDEvent;
import json.groups.OWDGroupContent;
import json.groups.OWDThermostat;
import json.shared.OWDStatus;

import valdalia.helpers.Helpers;
import valdalia.ui.IDHolder;
import valdalia.ui.Layout;
import valdalia.views.IDSwipeView;
import valdalia.views.IDSwipeViewAdapter;
import valdalia.views.IDSwitchView;

@Layout.InitAllViews
public class FrgScheduleSetup extends BaseFragment implements View.OnClickListener {

    /**
     * Temperature range the slider spans: percent 0 maps to minTemp and percent 1 to maxTemp, in
     * the same units as OWDEvent temperatures.
     */
    int minTemp = 500;
    int maxTemp = 4000;

    TextView lastSelected;
    /**
     * One tab per page, filled in onActivityCreated from views d0 to d6 and indexed like pager
     * positions, where 0 is Monday (see currentDay).
     */
    TextView[] tabs = new TextView[7];
    View ok;
    /**
     * True once anything was edited and not yet saved; it drives the OK button and the
     * leave-without-saving dialog.
     */
    boolean changes = false;

    /**
     * Every event list a page has created so far, without duplicates; modifyToSeconds refreshes
     * them all because one edit can move events on the previous or next day's page.
     */
    ArrayList<RecyclerView> visibleLists = new ArrayList<>();

    TextView title_group;

    IDSwipeView view_pager;

    @SuppressWarnings("WeakerAccess")
    IDSwipeViewAdapter<OWDDay> adapter;

    OWDGroupContent group;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The "ID" argument selects which group's schedule is edited.
        group = ThermostatHelper.getGroup(getArguments().getInt("ID"));

        title_group.setText(group.getGroupName());

        // Runs on every view creation, so the button matches the changes flag kept in the
        // fragment's field.
        setOKButtonEnabled(changes);

        // The static schedule is rebuilt only when null, so edits survive this view being
        // recreated.
        if (schedule == null) {
            schedule = new ArrayList<>();
            // Each day and event is copied field by field into new objects, so edits touch only
            // the copy until okClick stores it; days get weekDayGrpNo 1, 2, 3 and so on in source
            // order.
            for (OWDDay wkDay : group.getSchedule().getDays()) {
                OWDDay day = new OWDDay();
                day.setWeekDayGrpNo(schedule.size() + 1);
                day.setEvents(new ArrayList<>());

                for (OWDEvent evt : wkDay.getEvents()) {
                    OWDEvent newEvent = new OWDEvent();
                    newEvent.setTime(evt.getTime());
                    newEvent.setActive(evt.getActive());
                    newEvent.setScheduleType(evt.getScheduleType());
                    newEvent.setTemperature(evt.getTemperature());
                    day.getEvents().add(newEvent);
                }

                //the first event of a day is always active
                day.getEvents().get(0).setActive(true);

                schedule.add(day);
            }
        }

        for (int i = 0; i < tabs.length; i++) {
            final String day = ThermostatHelper.getSingleDayOfWeek(i);
            // Tab views are found by resource name, so the layout must define ids d0 to d6; each
            // tab's click lands in onClick below.
            tabs[i] = getView().findViewById(getResources().getIdentifier("d" + i, "id", getContext().getPackageName()));
            tabs[i].setText(day);
            tabs[i].setOnClickListener(this);
        }

        // Each pager page shows one OWDDay; a given page view is reused, but its list gets a fresh
        // adapter on every call.
        view_pager.setAdapter(adapter = new IDSwipeViewAdapter<OWDDay>(R.layout.page_schedule) {

            @Override
            @SuppressWarnings("unchecked")
            public View getView(View view, int position, final OWDDay item) {

                if (view == null) {
                    view = View.inflate(getContext(), R.layout.page_schedule, null);
                }

                ((TextView)view.findViewById(R.id.schedule_hint)).setText(getResources().getString(R.string.start_time_and_temperature_for, ThermostatHelper.getDayOfWeek(position)));

                final RecyclerView list = view.findViewById(R.id.list);
                final NestedScrollView scrollview = view.findViewById(R.id.scrollview);

                if (!visibleLists.contains(list)) {
                    visibleLists.add(list);
                }

                // Adapter state: expanded is the schedule type of the event whose editor row is
                // open (-1 for none) and is also used as that event's row position; showTemp picks
                // whether the editor shows the temperature slider or the time pickers.
                list.setAdapter(new RecyclerView.Adapter<IDHolder<OWDEvent>>() {

                    private boolean showTemp = false;
                    int expanded = -1;

                    {
                        // Stable IDs come from getItemId below, letting the list keep rows matched
                        // across notifyDataSetChanged.
                        setHasStableIds(true);
                    }

                    @Override
                    public IDHolder<OWDEvent> onCreateViewHolder(ViewGroup parent, int viewType) {
                        IDHolder<OWDEvent> holder = null;
                        // getItemViewType only produces 0 (event row) and 1 (editor row).
                        switch (viewType) {
                            case 0:
                                holder = new EventHolder(View.inflate(parent.getContext(), R.layout.item_schedule_event, null));
                                break;
                            case 1:
                                holder = new ModifyHolder(View.inflate(parent.getContext(), R.layout.item_schedule_modify, null));
                                break;
                        }
                        return holder;
                    }

                    @Override
                    public void onBindViewHolder(IDHolder<OWDEvent> holder, int position) {
                        holder.bindObject(getObject(position));
                    }

                    @Override
                    public int getItemCount() {
                        // The open editor adds one row; for example, six events with one expanded
                        // give seven rows.
                        return expanded == -1 ? item.getEvents().size() : item.getEvents().size() + 1;
                    }

                    OWDEvent getObject(int position){
                        int index = position;
                        // Rows after the editor shift back by one; with expanded 2, position 3 is
                        // the editor and maps to event 2, and position 4 maps to event 3.
                        index = expanded != -1 && index > expanded ? index - 1 : index;
                        return item.getEvents().get(index);
                    }

                    @Override
                    public int getItemViewType(int position) {
                        // The editor row sits directly below the expanded event, at position
                        // expanded + 1.
                        return expanded != -1 && position == expanded + 1 ? 1 : 0;
                    }

                    @Override
                    public long getItemId(int position) {
                        OWDEvent object = getObject(position);
                        // The ID is the schedule type, and -1 minus it for the editor row, which
                        // keeps it stable and unique, with setHasStableIds.
                        return getItemViewType(position) == 1 ? -1 - object.getScheduleType() : object.getScheduleType();
                    }

                    @Layout.InitAllViews
                    class ModifyHolder extends IDHolder<OWDEvent> implements NumberPicker.OnValueChangeListener, PercentSlider.PercentSliderCallback {

                        NumberPicker picker_hour;

                        NumberPicker picker_min;

                        NumberPicker picker_ampm;

                        PercentSlider slider;

                        TextView degrees_primary;

                        TextView degrees_secondary;

                        View temp_layout;

                        View time_layout;

                        OWDEvent event;
                        /**
                         * Candidate event time in seconds from the start of the day; minSeconds
                         * and maxSeconds are the allowed window for the event's schedule type,
                         * taken from ThermostatHelper's tables.
                         */
                        int seconds = -1;
                        int minSeconds;
                        int maxSeconds;
                        /**
                         * False while the pickers are being set in code, so onValueChange ignores
                         * those changes.
                         */
                        boolean initialized = false;

                        public ModifyHolder(View itemView) {
                            super(itemView);

                            initialized = false;

                            picker_hour.setMinValue(0);
                            // In 12-hour mode the hour wheel runs 0 to 11 and the formatter shows
                            // 0 as 12; the half of the day comes from picker_ampm.
                            picker_hour.setMaxValue(Config.AMPM ? 11 : 23);
                            picker_hour.setWrapSelectorWheel(true);
                            picker_hour.setFormatter(new NumberPicker.Formatter() {
                                @Override
                                public String format(int value) {
                                    return Config.AMPM && value == 0 ? "12" : "" + value;
                                }
                            });
                            picker_min.setMinValue(0);
                            // Minutes are picked as quarter-hour steps: value v means v * 15
                            // minutes.
                            picker_min.setMaxValue(3);
                            picker_min.setDisplayedValues(new String[]{"00","15","30","45"});
                            picker_min.setWrapSelectorWheel(true);

                            picker_min.setOnValueChangedListener(this);
                            picker_hour.setOnValueChangedListener(this);

                            if (Config.AMPM) {
                                picker_ampm.setVisibility(View.VISIBLE);
                                picker_ampm.setDisplayedValues(new String[]{"AM","PM"});
                                picker_ampm.setMinValue(0);
                                picker_ampm.setMaxValue(1);
                                picker_ampm.setOnValueChangedListener(this);
                            }
                            slider.setCallback(this);

                            degrees_primary.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
                            degrees_secondary.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
                        }

                        @Override
                        public void bindObject(OWDEvent event) {
                            this.event = event;
                            initialized = false;

                            degrees_primary.setTextColor(getResources().getColor(R.color.colorPrimary));
                            degrees_secondary.setTextColor(getResources().getColor(R.color.colorPrimary));

                            // Only one half of the editor is shown, chosen by the adapter's
                            // showTemp.
                            temp_layout.setVisibility(showTemp ? View.VISIBLE : View.GONE);
                            time_layout.setVisibility(!showTemp ? View.VISIBLE : View.GONE);

                            ThermostatHelper.setDegrees(degrees_primary, degrees_secondary, event.getTemperature());
                            // The time splits into the pickers; 49500 s (13:45) gives AM/PM 1,
                            // hour 1 in 12-hour mode or 13 in 24-hour mode, and minute index 825 %
                            // 60 / 15 = 3. Times past 24 h fold onto the clock face, so 90000 s
                            // shows as hour 1.
                            picker_ampm.setValue(event.getTime() % (3600*24) / 3600 >= 12 ? 1 : 0);
                            picker_hour.setValue((event.getTime()/3600) % (Config.AMPM ? 12 : 24));
                            picker_min.setValue((event.getTime()/60) % 60 / 15);

                            // The limit tables are indexed by schedule type, so the type must be a
                            // valid index into them.
                            minSeconds = ThermostatHelper.MinTimeLimits[event.getScheduleType()];
                            maxSeconds = ThermostatHelper.MaxTimeLimits[event.getScheduleType()];

                            // Maps temperature onto 0..1; for example, 2000 gives (2000 - 500) /
                            // 3500, about 0.43.
                            slider.setPercent((event.getTemperature() - minTemp) / (float) (maxTemp - minTemp));

                            initialized = true;
                        }

                        @Override
                        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                            if (!initialized) return;

                            boolean hourChanged = false;
                            boolean increase = false;

                            int hour = picker_hour.getValue();

                            if (picker.getId() == R.id.picker_min) {
                                // The minute wheel wraps between 45 and 00, and a jump of more
                                // than two steps means it wrapped: 3 to 0 is an increase, since (3
                                // + 1) % 4 == 0, while 0 to 3 is a decrease.
                                increase = (oldVal + 1) % 4 == newVal;

                                boolean wrapped = Math.abs(oldVal - newVal) > 2;
                                if (wrapped) {
                                    // Moves the hour one step along with the wrap; in 24-hour
                                    // mode, hour 5 increasing gives (5 + 1 + 23) % 24 = 5, then ++
                                    // makes 6, while decreasing gives 3, then 4.
                                    hour = (hour + (increase ? 1 : -1) + (Config.AMPM ? 11 : 23)) % (Config.AMPM ? 12 : 24);
                                    hour++;
                                    picker_hour.setValue(hour);
                                    hourChanged = true;
                                }
                            }

                            // In 12-hour mode, stepping from 11 to 0 or back from 0 to 11 crosses
                            // noon or midnight, so AM/PM is flipped; initialized is cleared around
                            // the flip so onValueChange ignores the picker's own update.
                            if (hourChanged || picker.getId() == R.id.picker_hour) {         //check if it was wrapped

                                if (Config.AMPM) {
                                    if (!hourChanged) {
                                        // For a direct hour turn, 11 to 0 counts as an increase
                                        // because (11 + 1) % 12 == 0.
                                        increase = (oldVal + 1) % 12 == newVal;
                                    }

                                    if (increase && picker_hour.getValue() == 0 || !increase && picker_hour.getValue() == 11) {
                                        initialized = false;
                                        picker_ampm.setValue(1 - picker_ampm.getValue());
                                        initialized = true;
                                    }
                                }
                            }

                            // Rebuilds seconds from the wheels; in 12-hour mode, hour 1, minute
                            // index 3 and PM give 3600 + 2700 + 43200 = 49500.
                            seconds = (picker_hour.getValue() * 3600) + picker_min.getValue() * 15 * 60;
                            if (Config.AMPM) {
                                seconds += 12 * 3600 * (picker_ampm.getValue());
                            }

                            // A time before the type's window is read as belonging to the next
                            // day, 24 h later, so an event may run past midnight; the edit is kept
                            // only if it then fits under maxSeconds, otherwise the event is left
                            // unchanged.
                            if (seconds < minSeconds) {
                                seconds += 3600 * 24;
                            }

                            if (seconds <= maxSeconds) {
                                // Qualified because this class's own onChange(float) hides the
                                // fragment's onChange() by name.
                                FrgScheduleSetup.this.onChange();
                                // Writes the time and pushes neighbouring active events;
                                // items.indexOf(item) gives this page's day index into schedule.
                                modifyToSeconds(seconds, event.getScheduleType(), items.indexOf(item));
                                list.getAdapter().notifyDataSetChanged();
                            }
                        }

                        @Override
                        public boolean onChange(float percent) {
                            // Inverse of the mapping in bindObject; percent 0.5 gives 500 + 1750 =
                            // 2250.
                            event.setTemperature((int)(minTemp + percent * (maxTemp - minTemp)));
                            // While dragging, the list and pager are told not to intercept touches
                            // so the slider gets the whole gesture; onLift releases them.
                            list.requestDisallowInterceptTouchEvent(true);
                            view_pager.requestDisallowInterceptTouchEvent(true);
                            list.getAdapter().notifyDataSetChanged();
                            return true;
                        }

                        @Override
                        public boolean onLift(float percent) {
                            list.requestDisallowInterceptTouchEvent(false);
                            view_pager.requestDisallowInterceptTouchEvent(false);
                            // Changes are flagged only when the finger lifts, not on each drag
                            // step.
                            FrgScheduleSetup.this.onChange();
                            return false;
                        }

                    }

                    @Layout.InitAllViews
                    class EventHolder extends IDHolder<OWDEvent> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

                        TextView event_hint;

                        IDSwitchView switch_view;

                        TextView time;

                        View time_container;
                        TextView time_hint;
                        TextView temp;
                        View temp_container;
                        TextView temp_hint;

                        OWDEvent event;

                        public EventHolder(View view) {
                            super(view);
                        }

                        @Override
                        public void bindObject(OWDEvent object) {
                            this.event = object;

                            // For event rows getItemId() is the schedule type, so type 0 is
                            // labelled "1.".
                            String event_text = (getItemId() + 1) + ". " + getResources().getString(R.string.event);

                            event_hint.setText(event_text);

                            if (object.getScheduleType() == 0) {
                                time_hint.setText(R.string.start_time);
                                temp_hint.setText(R.string.temperature);
                            }

                            // Type 0 rows hide the switch, so only the other types can be turned
                            // on or off here.
                            switch_view.setVisibility(object.getScheduleType() == 0 ? View.INVISIBLE : View.VISIBLE);

                            // Unhooked first, so rebinding a recycled row does not count as a switch.
                            switch_view.setOnCheckedChangeListener(null);
                            switch_view.setChecked(object.getActive());
                            switch_view.setOnCheckedChangeListener(this);

                            time.setText(ThermostatHelper.clock(object));
                            time_container.setOnClickListener(this);

                            temp.setText(ThermostatHelper.getTemperature(object.getTemperature()) + (Config.FAHRENHEIT ? "°F" : "°C"));
                            temp_container.setOnClickListener(this);

                        }

                        @Override
                        public void onClick(View v) {
                            int scheduleType = event.getScheduleType();

                            switch (v.getId()) {
                                case R.id.time_container:
                                    // Tapping the same field of the already open event closes the
                                    // editor; tapping the other field, or another event, keeps it
                                    // open and moves it to that field and event.
                                    if (scheduleType != expanded || showTemp) { //open modify mode
                                        showTemp = false;
                                        expanded = scheduleType;
                                    }
                                    else {      //close modify mode
                                        expanded = -1;
                                    }
                                    break;
                                case R.id.temp_container:
                                    if (scheduleType != expanded || !showTemp) { //open modify mode
                                        showTemp = true;
                                        expanded = scheduleType;
                                    }
                                    else {      //close modify mode
                                        expanded = -1;
                                    }
                                    break;
                            }

                            list.getAdapter().notifyDataSetChanged();

                            // Scrolling is posted so it runs after the list has laid out the new
                            // editor row; the target is the row's y minus the list's y minus half
                            // the scroll view's height.
                            if (expanded != -1) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        View view = list.getChildAt(expanded);
                                        if (view != null) {
                                            scrollview.smoothScrollTo(0, (int) view.getY() - (int) list.getY() - scrollview.getHeight()/2);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Toggling the switch also pulls the time back into the window for its
                            // schedule type, then reruns the neighbour shift so an event that just
                            // became active keeps its spacing from the others.
                            event.setActive(isChecked);

                            if (event.getTime() < ThermostatHelper.MinTimeLimits[event.getScheduleType()]) {
                                event.setTime(ThermostatHelper.MinTimeLimits[event.getScheduleType()]);
                            }
                            else if (event.getTime() > ThermostatHelper.MaxTimeLimits[event.getScheduleType()]) {
                                event.setTime(ThermostatHelper.MaxTimeLimits[event.getScheduleType()]);
                            }

                            modifyToSeconds(event.getTime(), event.getScheduleType(), items.indexOf(item));

                            // Resolves to the fragment's onChange(), since this holder declares
                            // none.
                            onChange();
                        }

                    }


                });

                ViewHelper.setupRecyclerList(list);

                return view;
            }

            @Override
            public void onEnterView(int position, OWDDay item) {
                // Keeps the highlighted tab in step with swiping.
                setDay(position);
            }
        });

        adapter.setItems(schedule);

        // Calendar counts Sunday as 1 and Saturday as 7; adding 5 and taking mod 7 makes Monday 0
        // and Sunday 6, so Wednesday (4) gives 9 % 7 = 2.
        int currentDay = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        view_pager.setCurrentItem(currentDay, true);
        setDay(currentDay);

    }

    @Layout.OnClick(R.id.ok)
    private void okClick(){
        // Disabled first, so further taps do nothing while the screen closes.
        setOKButtonEnabled(false);
        if (changes) {
            // Cleared before leaving, so overrideBackPressed finds no unsaved changes and does not
            // open the dialog again.
            changes = false;

            // The group is fetched again by id instead of reusing the one from onActivityCreated,
            // and the same schedule list is given to the group and to each of its thermostats.
            group = ThermostatHelper.getGroup(group.getGroupId());
            if (group != null) {
                group.getSchedule().setDays(schedule);
                group.getSchedule().setModifiedDueToVerification(false);
                for (OWDThermostat thermostat : group.getThermostats()) {
                    thermostat.getSchedule().setDays(schedule);
                }

                if (!Prefs.isDemoMode()) {
                    // The screen is closed before the answer comes, so a failure is shown as a
                    // toast through the activity.
                    final Activity activity = getActivity();
                    PostOWDUpdateGroup postUpdateGroup = new PostOWDUpdateGroup(DataFetcherOWD.APIKEY, new ThermostatHelper.SetGroup(group));
                    DataFetcherOWD.postUpdateGroup(Config.SESSION_ID, postUpdateGroup, new OWDResponseListener<OWDStatus>() {
                        @Override
                        public void onResponse(OWDStatus objects) {
                            // A non-zero error code counts as a failure and shows the same message
                            // as a network error.
                            if (objects.getErrorCode() != 0)
                                Helpers.showMessage(activity.getString(R.string.err_error), activity);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Helpers.showMessage(activity.getString(R.string.err_error), activity);
                        }
                    });
                }
            }
        }

        // Reset so the next opening rebuilds the schedule from the stored group.
        schedule = null;
        getActivity().onBackPressed();
    }

    @Override
    public boolean overrideBackPressed() {
        // With unsaved changes, back is consumed and a dialog offers to leave and drop the edits
        // or to save through okClick; without changes the schedule is dropped and normal back
        // handling proceeds.
        if (changes) {
            AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.Dialog)
                    .setTitle(R.string.leave_without_saving)
                    .setNegativeButton(R.string.leave, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            schedule = null;
                            getFragmentManager().popBackStack();
                        }
                    })
                    .setPositiveButton(R.string.save_changes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            okClick();
                        }
                    })
                    .show();
            ViewHelper.dim(dialog);
            return true;
        }

        schedule = null;
        return false;
    }

    /**
     * Marks the screen as edited; only the first call enables OK, and later calls do nothing.
     */
    void onChange(){
        if (!changes) {
            changes = true;
            setOKButtonEnabled(true);
        }
    }

    /**
     * Sets event index of schedule day to seconds and, if that event is active, pushes other
     * active events so each stays at least 15 minutes from its neighbour, spilling into the
     * previous and next day; inactive events are neither moved nor stop the push.
     */
    private void modifyToSeconds(int seconds, int index, int day) {
        final OWDDay modifyDay = schedule.get(day);
        modifyDay.getEvents().get(index).setTime(seconds);

        // An inactive event keeps its new time but pushes nothing.
        if (!modifyDay.getEvents().get(index).getActive())
            return;

        // seconds now holds the latest time allowed for the nearest earlier active event.
        seconds -= 15*60;
        int topSeconds = seconds;

        //modify top end of modified day
        for (int i = index - 1; i >= 0; i--) {
            if (modifyDay.getEvents().get(i).getActive()) {
                if (modifyDay.getEvents().get(i).getTime() > topSeconds) {
                    modifyDay.getEvents().get(i).setTime(topSeconds);
                    topSeconds -= 15*60;
                }
                else {
                    topSeconds = -1;
                    break;
                }
            }
        }

        //modify rest of top end
        if (topSeconds != -1) {
            topSeconds += 24 * 60 * 60;
            final OWDDay topDay = schedule.get((day + 6) % 7);

            // get(5) is called here, so each day must hold at least six events.
            for (int i = 5; i >= 0; i--) {
                if (topDay.getEvents().get(i).getActive()) {
                    if (topDay.getEvents().get(i).getTime() > topSeconds) {
                        topDay.getEvents().get(i).setTime(topSeconds);
                        topSeconds -= 15*60;
                    }
                    else {
                        break;
                    }
                }
            }
        }

        // Earliest time allowed for the next later active event: the new time plus 15 minutes.
        int bottomSeconds = seconds + 2*15*60;
        //modify bot end of modified day
        for (int i = index + 1; i < 6; i++) {
            if (modifyDay.getEvents().get(i).getActive()) {
                if (modifyDay.getEvents().get(i).getTime() < bottomSeconds) {
                    modifyDay.getEvents().get(i).setTime(bottomSeconds);
                    bottomSeconds += 15*60;
                }
                else {
                    bottomSeconds = -1;
                    break;
                }
            }
        }

        //modify rest of bot end
        if (bottomSeconds != -1 && bottomSeconds >= 24*60*60) {
            bottomSeconds -= 24*60*60;
            final OWDDay nextDay = schedule.get((day + 1) % 7);
            for (int i = 0; i < 6; i++) {
                if (nextDay.getEvents().get(i).getActive()) {
                    if (nextDay.getEvents().get(i).getTime() < bottomSeconds) {
                        nextDay.getEvents().get(i).setTime(bottomSeconds);
                        bottomSeconds += 15*60;
                    }
                    else {
                        break;
                    }
                }
            }
        }

        // Refreshes every page's list, since up to three days may have changed; lists in the
        // middle of a layout pass are skipped because RecyclerView does not accept data change
        // notifications then.
        for (RecyclerView list : visibleLists) {
            if (!list.isComputingLayout()) {
                list.getAdapter().notifyDataSetChanged();
            }
        }

    }

    private void setDay(int num) {
        // Moves the activated highlight from the previous tab to tab num.
        if (lastSelected != null) {
            lastSelected.setActivated(false);
        }
        lastSelected = tabs[num];
        lastSelected.setActivated(true);
    }

    private void setOKButtonEnabled(boolean enabled) {
        // Animates the button's state change within its parent.
        TransitionManager.beginDelayedTransition((ViewGroup)ok.getParent());
        ok.setEnabled(enabled);
    }

    @Layout.OnClick(R.id.copy)
    private void copyScheduleClick(){
        FrgScheduleCopy fragment = new FrgScheduleCopy();
        // The request code must match the one checked in onActivityResult.
        fragment.setTargetFragment(this, FrgScheduleCopy.COPY_REQUEST_CODE);
        go(fragment.addArg("ID", view_pager.getCurrentItem()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Coming back from the copy screen with this request code marks the schedule as changed,
        // whatever the result code.
        if (requestCode == FrgScheduleCopy.COPY_REQUEST_CODE) {
            changes = true;
        }
    }

    @Override
    public void onClick(View view) {
        // Each tab selects its day: it highlights the tab and swipes the pager to that page.
        switch (view.getId()) {
            case R.id.d0:
                setDay(0);
                view_pager.setCurrentItem(0, true);
                break;
            case R.id.d1:
                setDay(1);
                view_pager.setCurrentItem(1, true);
                break;
            case R.id.d2:
                setDay(2);
                view_pager.setCurrentItem(2, true);
                break;
            case R.id.d3:
                setDay(3);
                view_pager.setCurrentItem(3, true);
                break;
            case R.id.d4:
                setDay(4);
                view_pager.setCurrentItem(4, true);
                break;
            case R.id.d5:
                setDay(5);
                view_pager.setCurrentItem(5, true);
                break;
            case R.id.d6:
                setDay(6);
                view_pager.setCurrentItem(6, true);
                break;
        }
    }

    /**
     * Shared working copy of the week being edited, one OWDDay per pager page; being static, it
     * outlives this fragment's views, and the exit paths here set it to null.
     */
    public static ArrayList<OWDDay> schedule;
}
