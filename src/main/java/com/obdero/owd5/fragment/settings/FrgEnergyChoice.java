/*
 * Lists every group as a header row followed by its thermostats, mapping positions onto the group
 * list on the fly, and opens energy statistics for a tapped thermostat. The group list is fetched
 * at start and replaced in updateGroups, after which the adapter is told to rebind.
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
public class FrgEnergyChoice extends BaseFragment
{
    RecyclerView         list;

    /**
     * Shared by the adapter's position mapping and item count, so both must see the same list.
     */
    ArrayList<OWDGroupContent> groups;

    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        groups = ThermostatHelper.getGroups();
        list.setAdapter(new RecyclerView.Adapter<IDHolder>()
        {
            @Override public IDHolder onCreateViewHolder(ViewGroup parent, int type)
            {
                // View type 0 is a group header and 1 a thermostat row, matching getItemViewType.
                return type == 0 ?
                    new GroupHolder(View.inflate(parent.getContext(), R.layout.cell_list_title, null)) :
                    new ThermostatHolder(View.inflate(parent.getContext(), R.layout.cell_list_item, null));
            }

            @Override public void onBindViewHolder(IDHolder holder, int position)
            {
                holder.bindObject(getObject(position));
            }

            @Override public int getItemViewType(int position)
            {
                return (getObject(position) instanceof OWDGroupContent) ? 0 : 1;
            }

            // Flattened list: each group header is followed by its thermostats
            private Object getObject(int position)
            {
                // Example with groups of 2 and 3 thermostats: position 0 is the first group, and 1
                // and 2 are its thermostats. Position 3 becomes 0 after subtracting 3 and is the
                // second group, and 4 is its first thermostat.
                for(OWDGroupContent group : groups)
                {
                    if(position == 0)
                        return group;
                    else if(position <= group.getThermostats().size())
                        return group.getThermostats().get(position - 1);
                    else
                        position -= (group.getThermostats().size() + 1);
                }
                // Only reached for a position past the end, which getItemCount keeps the adapter
                // from requesting.
                return null;
            }

            @Override public int getItemCount()
            {
                // One header row plus one row per thermostat for each group; for the example
                // above, 3 + 4 = 7.
                int result = 0;
                for(OWDGroupContent group : groups)
                    result += (group.getThermostats().size() + 1);
                return result;
            }
        });
        ViewHelper.setupRecyclerList(list);
    }

    @Override protected void updateGroups()
    {
        groups = ThermostatHelper.getGroups();
        list.getAdapter().notifyDataSetChanged();
    }

    @Layout.InitAllViews
    public class GroupHolder extends IDHolder<OWDGroupContent>
    {
        OWDGroupContent group;
        TextView name;

        public GroupHolder(View itemView)
        {
            super(itemView);
        }

        @Override public void bindObject(OWDGroupContent obj)
        {
            group = obj;
            name.setText(group.getGroupName());
        }
    }

    @Layout.InitAllViews
    public class ThermostatHolder extends IDHolder<OWDThermostat> implements View.OnClickListener
    {
        OWDThermostat thermostat;
        TextView name;

        public ThermostatHolder(View itemView)
        {
            super(itemView);
            // The whole row is the tap target.
            itemView.setOnClickListener(this);
        }

        @Override public void bindObject(OWDThermostat obj)
        {
            thermostat = obj;
            name.setText(thermostat.getThermostatName());
        }

        @Override public void onClick(View v)
        {
            // Opens statistics for the thermostat most recently bound to this row.
            go(new FrgEnergyStatistics().addArg("ID", thermostat.getId()));
        }
    }
}
