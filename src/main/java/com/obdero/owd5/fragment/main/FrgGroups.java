/*
 * Shows all groups as a vertical list in which each group has two rows. One is a summary row that
 * opens the group's mode screen; the other is a bar row with a thermostat count that expands or
 * collapses a grid of that group's thermostats. The expanded group is tracked by id in expanded
 * and by adapter position in expandedIndex. resetExpandedIndex derives the position from the id
 * whenever groups reload or a bar is clicked, and the adapter's view types, item count and object
 * lookup all depend on that position. Attached holders are registered through addUpdateHandler so
 * that group and thermostat updates rebind them by id. When the hosting intent carries INITIAL, a
 * setup panel offers to add a thermostat or to leave that mode.
 */
package com.obdero.owd5.fragment.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdero.owd5.Config;
import com.obdero.owd5.R;
import com.obdero.owd5.ThermostatHelper;
import com.obdero.owd5.activity.ActSettings;
import com.obdero.owd5.activity.ActStart;
import com.obdero.owd5.fragment.BaseFragment;
import com.obdero.owd5.helpers.ViewHelper;

import java.util.ArrayList;
import java.util.List;

import json.groups.OWDGroupContent;
import json.groups.OWDThermostat;

import valdalia.ui.IDHolder;
import valdalia.ui.Layout;
import valdalia.ui.RecyclerAdapter;

@Layout.InitAllViews
public class FrgGroups extends BaseFragment {

    /**
     * Loaded once when the fragment is created and replaced in updateGroups.
     */
    ArrayList<OWDGroupContent> groups = ThermostatHelper.getGroups();
    RecyclerView list;
    /**
     * -1 means no group is expanded.
     */
    int expanded = -1; // id of expanded group
    /**
     * -1 when nothing is expanded or when the expanded group is no longer in groups.
     */
    int expandedIndex = -1; //position in recyclerview
    /**
     * Arrow of the expanded group's bar, kept so the next click can turn it back.
     */
    private View expandedArrow;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The setup panel appears only while the hosting intent carries INITIAL; doneClick removes
        // that extra.
        if(getActivity().getIntent().hasExtra("INITIAL"))
            getView().findViewById(R.id.initial_setup).setVisibility(View.VISIBLE);
        list.setAdapter(new RecyclerView.Adapter<GroupHolder>() {

            {
                // Stable ids let RecyclerView match rows across notifyDataSetChanged; getItemId
                // derives them from the group id and the row type.
                setHasStableIds(true);
            }

            @Override
            public GroupHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Type 0 is a group summary row, 1 its bar row and 2 the expanded thermostat grid,
                // matching getItemViewType.
                switch (viewType) {
                    case 0:
                        return new GroupShowHolder(View.inflate(parent.getContext(), R.layout.item_groups_groupshow, null));
                    case 1:
                        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                        View v = inflater.inflate(R.layout.item_groups_groupbar, parent, false);
                        return new GroupBarHolder(v);
                    case 2:
                        return new GroupListHolder(View.inflate(parent.getContext(), R.layout.item_groups_grouplist, null));
                    default:
                        return new GroupBarHolder(View.inflate(parent.getContext(), R.layout.item_groups_grouplist, null));
                }
            }

            @Override
            public void onBindViewHolder(GroupHolder holder, int position) {
                holder.bindObject(getObject(position));
            }

            @Override
            public int getItemViewType(int position) {

                // Without an expansion, even positions are summaries and odd ones are bars. With
                // groups A, B, C and B expanded, expandedIndex is 3, so positions 0 to 6 get types
                // 0,1,0,2,1,0,1. The grid sits between B's summary and B's bar, and every later
                // position shifts parity by one.
                return (position >= expandedIndex && expandedIndex != -1) ?
                        (position == expandedIndex ? 2 : (position + 1) % 2) :
                        position % 2;
            }

            public OWDGroupContent getObject(int position) {
                try {
                    // Each group covers two positions, and the expanded one covers three. With
                    // expandedIndex 3, positions 3 and 4 both give (position - 1) / 2 = 1, which
                    // is group B. An index outside groups yields null, which
                    // GroupHolder.bindObject skips.
                    if (expandedIndex == -1) return groups.get(position / 2);
                    else
                        return groups.get((position >= expandedIndex ? position - 1 : position) / 2);
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            public int getItemCount() {
                // One extra row for the expanded grid.
                return expandedIndex != -1 ? groups.size() * 2 + 1 : groups.size() * 2;
            }

            @Override
            public void onViewAttachedToWindow(GroupHolder holder) {
                super.onViewAttachedToWindow(holder);
                // Only attached holders receive pushed updates; detaching unregisters them again.
                addUpdateHandler(holder);
            }

            @Override
            public void onViewDetachedFromWindow(GroupHolder holder) {
                removeUpdateHandler(holder);
                super.onViewDetachedFromWindow(holder);
            }

            @Override
            public long getItemId(int position) {
                try {
                    // Multiplying by 3 keeps the summary, bar and grid rows of one group distinct:
                    // group 7 gives ids 21, 22 and 23. A null object falls back to the position.
                    return getObject(position).getGroupId() * 3L + getItemViewType(position);
                } catch (Exception e) {
                    return position;
                }
            }
        });
        list.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    @Layout.OnClick(R.id.btn_addthermostat)
    private void addClick() {
        // Starts thermostat setup in add mode, marked as initial, and forwards this intent's
        // GROUP_ID, or 0 when it is absent.
        startActivity(new Intent(getContext(), ActStart.class).putExtra("MODE", MODE_ADD_THERMOSTAT)
                .putExtra("INITIAL", true)
                .putExtra("GROUP_ID", getActivity().getIntent().getIntExtra("GROUP_ID", 0)));
    }

    @Layout.OnClick(R.id.btn_done)
    private void doneClick() {
        // Leaving is the negative button, colored red below; cancel only dismisses the dialog.
        final AlertDialog ad = new AlertDialog.Builder(getContext(), R.style.Dialog)
                .setTitle(getResources().getString(R.string.leave_mode))
                .setMessage(getResources().getString(R.string.stop_adding_thermostats_message))
                .setNegativeButton(R.string.leave, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removing the extra keeps the panel hidden when onActivityCreated runs
                        // again with this intent.
                        getActivity().getIntent().removeExtra("INITIAL");
                        getView().findViewById(R.id.initial_setup).setVisibility(View.GONE);
                    }
                })
                .setNeutralButton(R.string.cancel, null)
                .create();
        ad.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Colored in the show listener because the dialog's buttons exist only once it is
                // shown.
                ad.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(ad.getContext(), R.color.red));
                ad.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(ad.getContext(), R.color.black));
            }
        });
        ViewHelper.dim(ad);
        ad.show();
    }

    @Override
    public void onStart() {
        super.onStart();
        ThermostatHelper.checkGroups();
    }

    @Layout.OnClick(R.id.btn_menu)
    private void menuClick() {
        startActivity(new Intent(getContext(), ActSettings.class));
    }

    @Override
    protected void updateGroups() {
        // The expanded group is looked up again by id, because a reload can reorder or remove
        // groups.
        groups = ThermostatHelper.getGroups();
        resetExpandedIndex();
        list.getAdapter().notifyDataSetChanged();
    }

    /**
     * Walks groups two positions at a time and counts the summary row before comparing, so the
     * result is the position just after the expanded group's summary. For groups A, B, C with B
     * expanded, the counter reaches 1, 2, then 3 and stops. If the id is not found, expandedIndex
     * becomes -1 while expanded keeps the id, so the group expands again if it returns.
     */
    private void resetExpandedIndex() {
        if (expanded == -1) expandedIndex = -1;
        else {
            expandedIndex = 0;
            for (OWDGroupContent g : groups) {
                expandedIndex++;
                if (g.getGroupId() == expanded) {
                    return;
                }
                expandedIndex++;
            }
            expandedIndex = -1;
        }
    }

    @Layout.InitAllViews
    private class GroupBarHolder extends GroupHolder {

        View arrow;
        TextView count;
        /**
         * Group id last drawn, used to reset the arrow only when the holder is rebound to a
         * different group.
         */
        int lastGroupId;

        public GroupBarHolder(View itemView) {
            super(itemView);
        }

        @Layout.OnClick(R.id.constraint)
        private void expandClick() {

            // Turns the previously expanded group's arrow back; scaleY -1 marks collapsed and 1
            // marks expanded.
            if (expanded != -1 && expandedArrow != null) {
                expandedArrow.animate().scaleY(-1).setDuration(500).start();
            }

            // Clicking another bar moves the expansion to it. Clicking the expanded bar collapses
            // it, and its arrow was already turned back above.
            if (expanded != groupId()) {
                expanded = groupId();
                expandedArrow = arrow;
                arrow.animate().scaleY(1).setDuration(500).start();
            } else
                expanded = -1;

            resetExpandedIndex();
            // A full refresh is used because expansion shifts the type and object of every row
            // after the grid.
            list.getAdapter().notifyDataSetChanged();
        }

        @Override
        public void updateView(OWDGroupContent group) {

            // Setting the arrow only when the group changes keeps a running arrow animation from
            // being cut short when the same group is rebound.
            if (group.getGroupId() != lastGroupId) {
                arrow.setScaleY(expanded == groupId() ? 1 : -1);
                lastGroupId = group.getGroupId();
            }
            // Rebinding refreshes expandedArrow so it points at the view currently showing the
            // expanded group.
            if (expanded == groupId())
                expandedArrow = arrow;
            int count = this.group.getThermostats().size();
            // The singular string is used only for exactly one thermostat; zero uses the plural
            // form.
            String s = count != 1 ? getString(R.string.thermostat_count, "" + count) : getString(R.string.thermostat_count_single, "" + count);
            this.count.setText(s);
        }
    }

    @Layout.InitAllViews
    private class GroupShowHolder extends GroupHolder {

        TextView degrees_primary, degrees_secondary;
        TextView name, description, vacation;
        ImageView state_image;

        public GroupShowHolder(View itemView) {
            super(itemView);
        }

        @Layout.OnClick(R.id.item_group_show)
        private void zoneClick() {
            // Opens the group's mode screen with its id.
            go(new FrgModeGroup().addArg("ID", groupId()));
        }

        @Override
        public void updateView(OWDGroupContent group) {

            name.setText(group.getGroupName());
            state_image.setImageResource(ThermostatHelper.imageRes(group));

            int temp = ThermostatHelper.getSetPoint(group);
            ThermostatHelper.setDegrees(degrees_primary, degrees_secondary, temp);

            description.setText(ThermostatHelper.ModeString.text(group,false));

            Drawable d = AppCompatResources.getDrawable(getContext(), R.drawable.icon_holiday_mode_small);
            vacation.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);

            // The vacation line shows only when ThermostatHelper.futureVacation reports one for
            // the group.
            vacation.setVisibility(ThermostatHelper.futureVacation(group) ? View.VISIBLE : View.GONE);
            vacation.setText(ThermostatHelper.ModeString.textVacation(group.getVacationBeginDay()));
        }
    }

    @Layout.InitAllViews
    private class GroupListHolder extends GroupHolder {

        RecyclerView list;

        public GroupListHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void updateView(OWDGroupContent group) {

            // Each bind creates a new grid manager and adapter, with Config.MAX_SPAN columns, over
            // the bound group's thermostat list.
            GridLayoutManager glm = new GridLayoutManager(getContext(), Config.MAX_SPAN);
            list.setLayoutManager(glm);

            list.setAdapter(new RecyclerAdapter<ThermostatHolder, OWDThermostat>() {

                @Override
                public ThermostatHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    return new ThermostatHolder(View.inflate(parent.getContext(), R.layout.item_groups_thermostat, null));
                }

                @Override
                protected List<OWDThermostat> getList() {
                    // Reads the holder's current group at call time, not the group passed to
                    // updateView.
                    return GroupListHolder.this.group.getThermostats();
                }

                @Override
                public void onViewAttachedToWindow(ThermostatHolder holder) {
                    super.onViewAttachedToWindow(holder);
                    // Thermostat cells register for updates too, so each cell is refreshed on its
                    // own.
                    addUpdateHandler(holder);
                }

                @Override
                public void onViewDetachedFromWindow(ThermostatHolder holder) {
                    removeUpdateHandler(holder);
                    super.onViewDetachedFromWindow(holder);
                }
            });
        }
    }

    @Layout.InitAllViews
    private class ThermostatHolder extends IDHolder<OWDThermostat> implements BaseFragment.ThermostatUpdate {

        TextView degrees_primary, degrees_secondary;
        TextView name;
        ImageView state_image;
        ImageView state_offline;
        View temperature;

        OWDThermostat thermostat;

        public ThermostatHolder(View view) {
            super(view);
        }

        @Layout.OnClick(R.id.item_thermostat)
        private void thermostatClick() {
            // Offline thermostats cannot be opened.
            if (thermostat.getOnline())
                go(new FrgModeThermostat().addArg("ID", thermostatId()));
        }

        @Override
        public void bindObject(OWDThermostat object) {
            this.thermostat = object;

            // A null thermostat leaves the cell as it was last drawn.
            if (this.thermostat == null) return;

            OWDGroupContent g = ThermostatHelper.getGroup(this.thermostat.getGroupId());

            // When the thermostat's mode differs from its group's, its mode icon replaces the
            // temperature. When it is offline, the offline icon replaces both.
            boolean diff = g.getRegulationMode() != this.thermostat.getRegulationMode();

            state_image.setVisibility((diff && this.thermostat.getOnline()) ? View.VISIBLE : View.GONE);
            state_image.setImageResource(ThermostatHelper.imageRes(this.thermostat));

            state_offline.setVisibility(!this.thermostat.getOnline() ? View.VISIBLE : View.GONE);
            temperature.setVisibility((diff || !this.thermostat.getOnline()) ? View.GONE : View.VISIBLE);

            name.setText(this.thermostat.getThermostatName());

            // Uses getTemperature, whereas the group summary rows use getSetPoint.
            int temp = ThermostatHelper.getTemperature(this.thermostat);
            ThermostatHelper.setDegrees(degrees_primary, degrees_secondary, temp);
        }

        @Override
        public int thermostatId() {
            // -1 before a thermostat is bound.
            return thermostat == null ? -1 : thermostat.getId();
        }

        @Override
        public void updateThermostat(OWDThermostat thermostat) {
            bindObject(thermostat);
        }
    }

    /**
     * Base of the three row holders. A null group, as getObject returns outside the list, is
     * stored but not drawn, and groupId then reports -1.
     */
    public abstract class GroupHolder extends IDHolder<OWDGroupContent> implements BaseFragment.GroupUpdate {

        protected OWDGroupContent group;

        public GroupHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindObject(OWDGroupContent object) {
            group = object;
            if (group != null)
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
