/*
 * Lists thermostats under their group titles in one RecyclerView. Each non-empty group occupies
 * one title row followed by one row per thermostat, and empty groups are left out. Tapping a
 * thermostat opens FrgInfoThermostat with its id, and updateGroups reloads the groups and
 * refreshes the list.
 */
package com.obdero.owd5.fragment.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdero.owd5.R;
import com.obdero.owd5.ThermostatHelper;
import com.obdero.owd5.fragment.BaseFragment;
import com.obdero.owd5.helpers.ViewHelper;

import java.util.ArrayList;

import json.groups.OWDGroupContent;
import json.groups.OWDThermostat;

import valdalia.ui.IDHolder;
import valdalia.ui.Layout;

@Layout.InitAllViews
public class FrgInfoChoice extends BaseFragment {
    ArrayList<OWDGroupContent> groups;

    RecyclerView list;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        groups = ThermostatHelper.getGroups();
        list.setAdapter(new RecyclerView.Adapter<IDHolder>() {
            @Override
            public IDHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Type 0 inflates a title row and type 1 a thermostat row; any other type returns
                // null.
                switch (viewType) {
                    case 0:
                        return new GroupHolder(View.inflate(parent.getContext(), R.layout.cell_list_title, null));
                    case 1:
                        return new ThermostatHolder(View.inflate(parent.getContext(), R.layout.cell_list_item, null));
                }
                return null;
            }

            @Override
            public void onBindViewHolder(IDHolder holder, int position) {
                holder.bindObject(getObject(position));
            }

            @Override
            public int getItemViewType(int position) {
                // The type follows the object found at the position, and a null result (a position
                // out of range) counts as type 1.
                return getObject(position) instanceof OWDGroupContent ? 0 : 1;
            }

            // Walks the groups, skipping empty ones, and subtracts each group's 1 + n rows until
            // the position falls inside one. With A (2 thermostats), B (empty) and C (1): position
            // 3 skips A's 3 rows, reaches 0 at C, and returns C's title.
            private Object getObject(int position) {
                for (OWDGroupContent group : groups) {
                    if (group.getThermostats().isEmpty()) continue;
                    if (position == 0) {
                        return group;
                    } else if (position <= group.getThermostats().size()) {
                        return group.getThermostats().get(position - 1);
                    }
                    position -= group.getThermostats().size() + 1;
                }
                return null;
            }

            @Override
            public int getItemCount() {
                // Uses the same skipping rule as getObject so that counts and positions agree; the
                // example above gives 5.
                int count = 0;
                for (OWDGroupContent group : groups) {
                    if (group.getThermostats().isEmpty()) continue;
                    count += group.getThermostats().size() + 1;
                }
                return count;
            }
        });
        ViewHelper.setupRecyclerList(list);
    }

    @Override
    protected void updateGroups() {
        // The list is replaced before the adapter is notified, because the adapter reads the
        // groups field on every call.
        groups = ThermostatHelper.getGroups();
        list.getAdapter().notifyDataSetChanged();
    }

    @Layout.InitAllViews
    public class GroupHolder extends IDHolder<OWDGroupContent> {
        TextView name;

        OWDGroupContent group;

        public GroupHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindObject(OWDGroupContent object) {
            group = object;
            name.setText(group.getGroupName());
        }
    }

    @Layout.InitAllViews
    public class ThermostatHolder extends IDHolder<OWDThermostat> implements View.OnClickListener {
        OWDThermostat thermostat;

        TextView name;

        public ThermostatHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void bindObject(OWDThermostat object) {
            thermostat = object;
            name.setText(thermostat.getThermostatName());
        }

        @Override
        public void onClick(View v) {
            // The id goes under the "ID" key that FrgInfoThermostat reads in onActivityCreated.
            FrgInfoChoice.this.go(new FrgInfoThermostat().addArg("ID", thermostat.getId()));
        }
    }
}
