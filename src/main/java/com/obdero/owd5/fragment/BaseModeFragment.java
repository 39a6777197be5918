/*
 * Provides the shared screen logic for controlling one thermostat or one group. Subclasses supply
 * the object through getObject and carry out the mode changes, while this class wires the mode
 * icons, slider and hour picker and redraws everything in updateLayout. User actions flow from
 * onClick or the slider callback into the abstract setters, after which postIfNeeded and
 * updateLayout refresh the display from getObject. updateLayout animates currentSetPoint toward
 * the object's set point, and onAnimationUpdate moves the slider and degree text with it. A
 * CountDownTimer shows the remaining time in regulation modes 2 and 8 and requests mode 1 or 3
 * when it ends.
 */
package com.obdero.owd5.fragment;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obdero.owd5.R;
import com.obdero.owd5.ThermostatHelper;
import com.obdero.owd5.view.PercentSlider;

import json.groups.OWDBase;
import json.groups.OWDGroupContent;
import json.groups.OWDThermostat;

import valdalia.ui.IDHolder;
import valdalia.ui.Layout;

import org.threeten.bp.Instant;
import org.threeten.bp.ZonedDateTime;

@Layout.InitAllViews
public abstract class BaseModeFragment extends BaseFragment implements ValueAnimator.AnimatorUpdateListener, View.OnClickListener {
    ScrollView scrollView;
    TextView description, sub_description;
    TextView timer_text;

    PercentSlider slider;
    ImageView icon_image;
    View group_mode_bar;
    View resume_btn;
    View start_btn;
    View numberPickers;
    NumberPicker numberPicker;
    TextView degrees, degrees_primary, degrees_secondary;
    protected TextView name;
    RecyclerView list;

    /**
     * Set point currently on screen. The slider callback writes it while dragging,
     * onAnimationUpdate writes it while animating, and updateLayout starts its next animation from
     * it.
     */
    protected int currentSetPoint;
    /**
     * Null until the first updateLayout, which uses that null to start from the object's set point
     * instead of from zero.
     */
    ValueAnimator anim;
    /**
     * Countdown for modes 2 and 8. It is replaced on every updateLayout and cancelled in onStop.
     */
    private CountDownTimer timer;

    @Override
    public void onClick(View v) {
        // Only the comfort icon returns early: the picker stays open, and postIfNeeded and
        // updateLayout wait until start_btn confirms a value.
        switch (v.getId()) {
            case R.id.icon_comfort:
                numberPickers.setVisibility(View.VISIBLE);
                group_mode_bar.setVisibility(View.GONE);
                degrees_primary.setTextColor(getResources().getColor(R.color.colorPrimary));
                degrees_secondary.setTextColor(getResources().getColor(R.color.colorPrimary));
                description.setText(R.string.hint_comfort_mode);
                setEditing(true);
                return;
            case R.id.resume_btn:
                // Resumes mode 1 when the last primary mode was automatic and mode 3 otherwise;
                // the timer's onFinish uses the same mapping.
                setRegulationMode(!getObject().getLastPrimaryModeIsAuto() ? 3 : 1);
                break;
            case R.id.icon_boost:
                setBoost();
                break;
            case R.id.icon_eco:
                setRegulationMode(9);
                break;
            case R.id.start_btn:
                degrees_primary.setTextColor(getResources().getColor(R.color.black));
                degrees_secondary.setTextColor(getResources().getColor(R.color.black));
                // The picker is hidden before setComfort and updateLayout, because updateLayout
                // skips all mode and set point drawing while the picker is visible.
                numberPickers.setVisibility(View.GONE);
                setComfort(numberPicker.getValue());
                break;
        }
        // Every case except the comfort icon reaches here, so postIfNeeded and a full redraw
        // follow each mode change.
        postIfNeeded();
        updateLayout();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        name = getView().findViewById(R.id.name);
        list = getView().findViewById(R.id.list);
        group_mode_bar = getView().findViewById(R.id.group_mode_bar);
        resume_btn = getView().findViewById(R.id.resume_btn);
        start_btn = getView().findViewById(R.id.start_btn);

        numberPickers = getView().findViewById(R.id.numberPickers);
        description = getView().findViewById(R.id.description);
        timer_text = getView().findViewById(R.id.timer_text);
        sub_description = getView().findViewById(R.id.sub_description);
        icon_image = getView().findViewById(R.id.icon_image);

        scrollView = getView().findViewById(R.id.scrollView);
        numberPicker = getView().findViewById(R.id.numberPicker);
        degrees_primary = getView().findViewById(R.id.degrees_primary);
        degrees_secondary = getView().findViewById(R.id.degrees_secondary);
        degrees = getView().findViewById(R.id.degrees);
        slider = getView().findViewById(R.id.slider);

        getView().findViewById(R.id.icon_boost).setOnClickListener(this);
        getView().findViewById(R.id.icon_comfort).setOnClickListener(this);
        getView().findViewById(R.id.icon_eco).setOnClickListener(this);
        start_btn.setOnClickListener(this);
        resume_btn.setOnClickListener(this);


        /* initialise numberpickers*/
        initNumberPickers();

        /* initialize slider*/
        slider.setCallback(new PercentSlider.PercentSliderCallback() {
            // True from the first onChange of a drag until the lift, so the setup runs once per
            // drag and a lift without movement sends nothing.
            boolean change = false;

            @Override
            public boolean onChange(float percent) {
                if (!change) {
                    // Stops the ScrollView from intercepting the touch stream, so a drag on the
                    // slider is not taken over as a scroll.
                    scrollView.requestDisallowInterceptTouchEvent(true);
                    change = true;
                    setEditing(true);
                }
                // Maps the slider fraction linearly onto the object's range. With min 50, max 300
                // and percent 0.5 this gives 50 + (int)(0.5 * 250) = 175, and the cast truncates
                // toward the minimum.
                currentSetPoint = minSetPoint() + (int) (percent * (maxSetPoint() - minSetPoint()));
                ThermostatHelper.setDegrees(degrees_primary, degrees_secondary, currentSetPoint);
                return true;
            }

            @Override
            public boolean onLift(float percent) {

                scrollView.requestDisallowInterceptTouchEvent(false);
                if (change) {
                    change = false;
                    // Only the final value reaches the subclass, once per drag, rather than on
                    // every movement.
                    manualSet(currentSetPoint);
                }
                return false;
            }
        });
    }

    /**
     * Colors the set point digits to mark an edit that is not yet committed; updateLayout resets
     * them with false.
     */
    private void setEditing(boolean edit) {
        degrees_primary.setTextColor(ContextCompat.getColor(getContext(),
                edit ? R.color.primary : R.color.black));
        degrees_secondary.setTextColor(ContextCompat.getColor(getContext(),
                edit ? R.color.primary : R.color.black));
    }

    protected abstract void postIfNeeded();

    protected abstract void manualSet(int setPoint);

    protected abstract void setBoost();

    protected abstract void setComfort(int setPoint);

    protected abstract void setRegulationMode(int mode);

    protected abstract OWDBase getObject();

    public int minSetPoint() {
        return ThermostatHelper.minSetPoint(getObject());
    }

    public int maxSetPoint() {
        return ThermostatHelper.maxSetPoint(getObject());
    }

    /**
     * Redraws the screen from getObject and does nothing when there is no object or the fragment
     * is detached from its activity.
     */
    public void updateLayout() {
        OWDBase object = getObject();
        if (object == null || getActivity() == null)
            return;
        // Groups get the zone title as a prefix; any other object is cast to OWDThermostat.
        name.setText(object instanceof OWDGroupContent ? getString(R.string.zone_title)
                + " " + object.getGroupName() : ((OWDThermostat) object).getThermostatName());

        // While the comfort picker is open only the name is refreshed, so a background update
        // cannot overwrite the user's pending choice.
        if (numberPickers.getVisibility() == View.VISIBLE)
            return;
        setEditing(false);
        // The slider can only be dragged in modes 3 and 1.
        slider.thumbEnabled((numberPickers.getVisibility() != View.VISIBLE) && (object.getRegulationMode() == 3 || object.getRegulationMode() == 1));
        group_mode_bar.setVisibility(object.getRegulationMode() == 1 ? View.VISIBLE : View.GONE);
        resume_btn.setVisibility(object.getRegulationMode() == 1 ? View.GONE : View.VISIBLE);

        description.setText(ThermostatHelper.ModeString.text(object, true));
        sub_description.setVisibility(ThermostatHelper.ModeString.subDescription(object) != null ? View.VISIBLE : View.GONE);
        sub_description.setText(ThermostatHelper.ModeString.subDescription(object));
        icon_image.setImageResource(ThermostatHelper.imageRes(object));

        int setPoint = ThermostatHelper.getSetPoint(object);

        // On the first call currentSetPoint is set to the target, so the animation runs from the
        // value to itself and the slider simply jumps. Later calls cancel a running animation,
        // which leaves currentSetPoint at the value it last showed, and the new animation
        // continues from there.
        if (anim == null)
            currentSetPoint = setPoint;
        else if (anim.isRunning())
            anim.cancel();

        // The old countdown is discarded first, so at most one timer writes timer_text.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (object.getRegulationMode() == 2 || object.getRegulationMode() == 8)
            setupTimer(object);
        else timer_text.setVisibility(View.GONE);

        // A 300 ms eased animation; onAnimationUpdate receives each intermediate integer.
        anim = ValueAnimator.ofInt(currentSetPoint, setPoint).setDuration(300);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.addUpdateListener(this);

        anim.start();
    }

    /**
     * Counts down from now to the comfort end time in mode 2, or to the boost end time otherwise,
     * ticking each second.
     */
    private void setupTimer(OWDBase object) {
        timer_text.setVisibility(View.VISIBLE);
        Instant instant = Instant.now();
        ZonedDateTime dateTime = ThermostatHelper
                .getCalendar(object, object.getRegulationMode() == 2
                        ? object.getComfortEndTime()
                        : object.getBoostEndTime());

        long difference = dateTime.toInstant().toEpochMilli() - instant.toEpochMilli();

        timer = new CountDownTimer(difference, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Converted to whole seconds before formatting, so 3,725,000 ms becomes 3725 s and
                // shows as 01:02:05.
                millisUntilFinished /= 1000;
                timer_text.setText(String.format("%02d:%02d:%02d", millisUntilFinished / 3600, (millisUntilFinished / 60) % 60, millisUntilFinished % 60));
            }

            @Override
            public void onFinish() {
                timer_text.setText("00:00:00");
                // When time runs out, requests mode 1 if the last primary mode was automatic and
                // mode 3 otherwise, then redraws.
                setRegulationMode(getObject().getLastPrimaryModeIsAuto() ? 1 : 3);
                updateLayout();
            }
        };
        timer.start();
    }

    @Override
    public void onStop() {
        // Cancelling here keeps the ticks and onFinish, which changes the mode, from running while
        // the fragment is stopped; the next updateLayout creates a new timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onStop();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        currentSetPoint = (Integer) animation.getAnimatedValue();
        // The inverse of the slider mapping: with min 50 and max 300, a value of 175 gives 125 /
        // 250 = 0.5.
        slider.setPercent((float) (currentSetPoint - minSetPoint()) / (maxSetPoint() - minSetPoint()));
        ThermostatHelper.setDegrees(degrees_primary, degrees_secondary, currentSetPoint);
    }

    private void initNumberPickers() {
        // Offers 1 to 23 without wrapping; the chosen value goes unchanged to setComfort.
        numberPicker.setMinValue(1);
        numberPicker.setMaxValue(23);
        numberPicker.setValue(1);
        numberPicker.setWrapSelectorWheel(false);
    }

    /**
     * Row holder that exposes the bound group's id through groupId, or -1 before any bind.
     * updateGroup simply rebinds, so a pushed group update redraws through updateView.
     */
    public abstract class GroupHolder extends IDHolder<OWDGroupContent> implements BaseFragment.GroupUpdate {
        protected OWDGroupContent group;

        public GroupHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindObject(OWDGroupContent object) {
            this.group = object;
            updateView(group);
        }

        abstract void updateView(OWDGroupContent group);

        @Override
        public int groupId() {
            return group == null ? -1 : group.getGroupId();
        }

        @Override
        public void updateGroup(OWDGroupContent group) {
            bindObject(group);
        }
    }
}
