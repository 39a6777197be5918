/*
 * Shared selection screen that lists every group as a row with a selection mark, and lets one
 * group at a time expand to show its thermostats beneath it. Pending selections are kept apart
 * from the stored model. Subclasses define what selection means through isChosen and setValue, and
 * can report further edited values through valueChanged. Selections start as copies of the model
 * in onActivityCreated, and row taps change only selectedGroups and selectedThermostats. The ok
 * button writes the differences back with setData, posting group and thermostat updates unless
 * demo mode is on, and leaving with unsaved differences asks first.
 */
package com.obdero.owd5.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdero.owd5.Config;
import com.obdero.owd5.OWDResponseListener;
import com.obdero.owd5.Prefs;
import com.obdero.owd5.R;
import com.obdero.owd5.ThermostatHelper;
import com.obdero.owd5.helpers.ViewHelper;

import java.util.ArrayList;

import json.DataFetcherOWD;
import json.fetch.PostOWDUpdateGroup;
import json.fetch.PostOWDUpdateThermostat;
import json.groups.OWDBase;
import json.groups.OWDGroupContent;
import json.groups.OWDThermostat;
import json.shared.OWDStatus;

import valdalia.ui.IDHolder;
import valdalia.ui.Layout;

public abstract class BaseGroupListFragment extends BaseFragment implements BaseFragment.GroupUpdate {
    /**
     * Reloaded from ThermostatHelper in updateGroups; list positions are derived from it.
     */
    ArrayList<OWDGroupContent> groups;

    RecyclerView list;
    protected View ok;

    /**
     * The single expanded group, or null. expandedGroupIndex is its position in groups, and its
     * thermostats occupy the rows right after it.
     */
    OWDGroupContent expandedGroup;
    private View expandedArrow;
    int expandedGroupIndex = -1;
    /**
     * Set by setData so that overrideBackPressed stops asking once the changes have been written.
     */
    boolean changesSaved = false;

    /**
     * Snapshot of the model taken at the start of setData.
     */
    SparseBooleanArray oldSelectedGroups = new SparseBooleanArray();
    SparseBooleanArray oldSelectedThermostats = new SparseBooleanArray();
    /**
     * Pending selections keyed by group id and by thermostat id; a missing key reads as not
     * selected.
     */
    SparseBooleanArray selectedGroups = new SparseBooleanArray();
    SparseBooleanArray selectedThermostats = new SparseBooleanArray();

    /**
     * A thermostat whose pending selection equals its group's is covered by the group update: if
     * changed, it only marks the group changed and is set locally, while an unchanged selected one
     * is posted on its own when valueChanged. A thermostat that differs from its group has its
     * serial listed for the group update, and is posted alone if its own selection changed. E.g. a
     * newly selected group with t1 newly selected and t2 left unselected: t1 is set locally, t2's
     * serial is listed, and one group update is posted.
     */
    protected void setData() {
        changesSaved = true;
        for (OWDGroupContent group : groups) {
            oldSelectedGroups.put(group.getGroupId(), isChosen(group));
            for (OWDThermostat thermostat : group.getThermostats())
                oldSelectedThermostats.put(thermostat.getId(), isChosen(thermostat));
        }

        for (final OWDGroupContent group : groups) {
            // A group counts as changed when its selection flipped, or when it is selected and the
            // subclass reports an edited value that must be sent again.
            boolean groupChanged = selectedGroups.get(group.getGroupId(), false) != isChosen(group) ||
                    (selectedGroups.get(group.getGroupId(), false) && valueChanged());
            ArrayList<String> serials = new ArrayList<>();
            // Check for changes -> post data
            for (OWDThermostat thermostat : group.getThermostats()) {
                boolean newData = selectedThermostats.get(thermostat.getId(), false);
                boolean oldData = isChosen(thermostat);
                if (newData == selectedGroups.get(group.getGroupId(), false)) {
                    if (oldData != newData) {
                        groupChanged = true;
                        setValue(thermostat, newData);
                    } else if (newData && valueChanged()) {
                        setValue(thermostat, newData);
                        // In demo mode only the local model changes; responses to the posts are
                        // ignored in either mode.
                        if (!Prefs.isDemoMode())
                            DataFetcherOWD.postUpdateThermostat(Config.SESSION_ID, new PostOWDUpdateThermostat(DataFetcherOWD.APIKEY,
                                    new ThermostatHelper.SetThermostat(thermostat), thermostat.getSerialNumber()), new OWDResponseListener<OWDStatus>() {
                                @Override
                                public void onError() {}

                                @Override
                                public void onResponse(OWDStatus response) {}
                            });
                    }
                } else {
                    // Thermostats that differ from their group are listed for the group update
                    serials.add(thermostat.getSerialNumber());
                    if (oldData != newData) {
                        setValue(thermostat, newData);
                        if (!Prefs.isDemoMode()) DataFetcherOWD.postUpdateThermostat(Config.SESSION_ID, new PostOWDUpdateThermostat(
                                DataFetcherOWD.APIKEY, new ThermostatHelper.SetThermostat(thermostat), thermostat.getSerialNumber()),
                                new OWDResponseListener<OWDStatus>() {
                                    @Override
                                    public void onError() {}

                                    @Override
                                    public void onResponse(OWDStatus response) {}
                                });
                    }
                }
            }
            if (groupChanged) {
                setValue(group, selectedGroups.get(group.getGroupId(), false));
                // The serials of thermostats that disagree with the group travel with the group
                // update, together with the subclass's excludeVacation choice.
                if (!Prefs.isDemoMode()) DataFetcherOWD.postUpdateGroup(Config.SESSION_ID, new PostOWDUpdateGroup(DataFetcherOWD.APIKEY,
                        new ThermostatHelper.SetGroup(group, serials, excludeVacation())), new OWDResponseListener<OWDStatus>() {
                    @Override
                    public void onError() {}

                    @Override
                    public void onResponse(OWDStatus response) {}
                });
            } else excludeVacation();
        }
    }

    protected boolean valueChanged() {
        return false;
    }

    /**
     * True when any group or thermostat selection differs from the model; otherwise the subclass
     * decides through valueChanged.
     */
    protected boolean hasChanges() {
        for (OWDGroupContent group : groups) {
            if (isChosen(group) != selectedGroups.get(group.getGroupId(), false)) return true;
            for (OWDThermostat thermostat : group.getThermostats()) {
                if (isChosen(thermostat) != selectedThermostats.get(thermostat.getId(), false)) {
                    return true;
                }
            }
        }
        return valueChanged();
    }

    /**
     * Reads and writes the property this screen edits on a group or thermostat; setData calls
     * setValue only for objects it has decided to change.
     */
    protected abstract boolean isChosen(OWDBase object);

    protected abstract void setValue(OWDBase object, boolean value);

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        list = getView().findViewById(R.id.list);
        ok = getView().findViewById(R.id.ok);

        // Stays disabled until a row is tapped.
        ok.setEnabled(false);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first so a second tap cannot run setData again. hasChanges is checked
                // again because later taps can undo earlier ones.
                ok.setEnabled(false);
                // Update data
                if (hasChanges()) setData();
                getActivity().onBackPressed();
            }
        });

        // Pending selections start equal to the model, so hasChanges is false until a tap.
        groups = ThermostatHelper.getGroups();

        for (OWDGroupContent group : groups) {
            selectedGroups.put(group.getGroupId(), isChosen(group));
            for (OWDThermostat t : group.getThermostats()) {
                selectedThermostats.put(t.getId(), isChosen(t));
            }
        }

        list.setAdapter(new RecyclerView.Adapter<IDHolder>() {
            {
                // Stable ids let the list keep track of rows across notifyDataSetChanged.
                setHasStableIds(true);
            }

            @Override
            public IDHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                switch (viewType) {
                    case 0:
                        return new GroupHolder(View.inflate(parent.getContext(), R.layout.item_list_group, null));
                    case 1:
                        return new ThermostatHolder(View.inflate(parent.getContext(), R.layout.item_list_thermostat, null));
                    default:
                        return null;
                }
            }

            @Override
            public void onBindViewHolder(IDHolder holder, int position) {
                holder.bindObject(getObject(position));
            }

            @Override
            public long getItemId(int position) {
                Object obj = getObject(position);
                // Thermostat ids are shifted by Integer.MAX_VALUE in long arithmetic, so a group
                // and a thermostat with the same id get different stable ids, e.g. group 5 stays 5
                // while thermostat 5 becomes 2147483652.
                if (obj instanceof OWDGroupContent) return ((OWDGroupContent) obj).getGroupId();
                else return ((OWDThermostat) obj).getId() + (long) Integer.MAX_VALUE;
            }

            @Override
            public int getItemCount() {
                // Only one group can be expanded, so the count is the groups plus that one group's
                // thermostats.
                return groups.size() + (expandedGroup != null ? expandedGroup.getThermostats().size() : 0);
            }

            public Object getObject(int position) {
                // Rows after the expanded group fall first on its thermostats and then shift back
                // by their count onto the remaining groups. E.g. groups A, B, C with B expanded at
                // index 1 and two thermostats give A, B, t0, t1, C, where position 4 maps to
                // groups.get(2).
                if (position > expandedGroupIndex && expandedGroup != null)
                    if (position - expandedGroupIndex - 1 < expandedGroup.getThermostats().size())
                        return expandedGroup.getThermostats().get(position - expandedGroupIndex - 1);
                    else return groups.get(position - expandedGroup.getThermostats().size());
                else return groups.get(position);
            }

            @Override
            public int getItemViewType(int position) {
                Object obj = getObject(position);
                // 0 and 1 match the cases in onCreateViewHolder.
                if (obj instanceof OWDGroupContent) return 0;
                else return 1;
            }
        });
        ViewHelper.setupRecyclerList(list);
    }

    @Override
    public boolean overrideBackPressed() {
        // Prompts only while changes are unsaved. Leave pops this screen without writing, and save
        // runs the ok handler. Returning true marks the back press as handled here.
        if (!changesSaved && hasChanges()) {
            ViewHelper.dim(new AlertDialog.Builder(getContext(), R.style.Dialog).setTitle(R.string.leave_without_saving).setNegativeButton(R.string.leave, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getFragmentManager().popBackStack();
                }
            }).setPositiveButton(R.string.save_changes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ok.callOnClick();
                }
            }).show());
            return true;
        }
        return false;
    }

    @Override
    protected void updateGroups() {
        // The expanded group is looked up again by id, because the reloaded list may hold new
        // objects; if it is gone, the list collapses.
        groups = ThermostatHelper.getGroups();
        if (expandedGroup != null) {
            expandedGroup = ThermostatHelper.getGroup(expandedGroup.getGroupId());
            if (expandedGroup != null) expandedGroupIndex = groups.indexOf(expandedGroup);
            else expandedGroupIndex = -1;
        }
        list.getAdapter().notifyDataSetChanged();
    }

    @Override
    public int groupId() {
        // 0 while nothing is expanded.
        return expandedGroup != null ? expandedGroup.getGroupId() : 0;
    }

    @Override
    public void updateGroup(OWDGroupContent group) {
        expandedGroup = group;
        list.getAdapter().notifyDataSetChanged();
    }

    protected boolean excludeVacation() {
        return true;
    }

    @Layout.InitAllViews
    public class GroupHolder extends IDHolder<OWDGroupContent> implements View.OnClickListener {
        View arrow;
        TextView name;
        View selected;

        OWDGroupContent group;

        public GroupHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Layout.OnClick(R.id.arrow)
        public void arrowClick() {
            // Turns the previously expanded group's arrow back down before the expansion moves;
            // tapping the expanded group's own arrow only collapses it.
            if (expandedGroup != null && expandedArrow != null)
                expandedArrow.animate().scaleY(-1).setDuration(500).start();
            expandedGroup = expandedGroup == group ? null : group;
            if (expandedGroup != null) {
                expandedArrow = arrow;
                arrow.animate().scaleY(1).setDuration(500).start();
            }
            // Recomputes expandedGroupIndex and redraws the rows.
            updateGroups();
        }

        @Override
        public void bindObject(OWDGroupContent object) {
            // The arrow state is reset only when the holder is reused for another group: up (1)
            // for the expanded group, down (-1) for the others.
            if (group != object) arrow.setScaleY(expandedGroup == object ? 1 : -1);
            if (expandedGroup == object) expandedArrow = arrow;
            group = object;
            name.setText(group.getGroupName());
            // The mark shows fully when the group is selected and all its thermostats agree, at
            // half alpha when they are mixed, and is hidden when the group and all its thermostats
            // are unselected. E.g. an unselected group with one of three thermostats selected
            // shows the mark at 0.5.
            boolean b = selectedGroups.get(group.getGroupId(), false);
            boolean allAgree = true;
            for (OWDThermostat thermostat : group.getThermostats())
                if (b != selectedThermostats.get(thermostat.getId(), false)) {
                    allAgree = false;
                    break;
                }
            selected.setAlpha(allAgree ? 1 : 0.5f);
            selected.setVisibility(b || !allAgree ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View v) {
            // Toggling a group sets all its thermostats to the same value, so the group becomes
            // uniform.
            boolean val = !selectedGroups.get(group.getGroupId());
            selectedGroups.put(group.getGroupId(), val);
            for (OWDThermostat thermostat : group.getThermostats())
                selectedThermostats.put(thermostat.getId(), val);
            list.getAdapter().notifyDataSetChanged();
            ok.setEnabled(true);
        }
    }

    @Layout.InitAllViews
    public class ThermostatHolder extends IDHolder<OWDThermostat> implements View.OnClickListener {
        TextView name;
        View selected;

        OWDThermostat thermostat;

        public ThermostatHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void bindObject(OWDThermostat object) {
            thermostat = object;
            name.setText(thermostat.getThermostatName());
            boolean b = selectedThermostats.get(thermostat.getId(), false);
            selected.setVisibility(b ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View v) {
            boolean value = !selectedThermostats.get(thermostat.getId(), false);
            selectedThermostats.put(thermostat.getId(), value);
            value = selectedThermostats.get(thermostat.getId(), false);
            ok.setEnabled(true);
            // The group's own selection follows only when every thermostat in it now agrees; a
            // mixed group keeps its previous value. E.g. two selected thermostats in a selected
            // group: deselecting one leaves the group selected, and deselecting the second also
            // deselects the group.
            for (OWDThermostat t : ThermostatHelper.getGroup(thermostat.getGroupId()).getThermostats())
                if (selectedThermostats.get(t.getId(), false) != value) {
                    list.getAdapter().notifyDataSetChanged();
                    return;
                }
            selectedGroups.put(thermostat.getGroupId(), value);
            list.getAdapter().notifyDataSetChanged();
        }
    }
}
