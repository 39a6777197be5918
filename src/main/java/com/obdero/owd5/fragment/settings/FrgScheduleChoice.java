/*
 * Lists the zone groups held by ThermostatHelper and opens FrgScheduleSetup for the tapped group,
 * passing its group id as the "ID" argument. The adapter reads the groups field assigned in
 * onActivityCreated. Each row holder keeps the group it last bound, so a tap acts on whatever that
 * recycled row currently shows.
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

import valdalia.ui.IDHolder;
import valdalia.ui.Layout;

@Layout.InitAllViews
public class FrgScheduleChoice extends BaseFragment {

    RecyclerView list;
    /**
     * The adapter's only data source; it is assigned before the adapter is set, so getItemCount is
     * not reached while it is null.
     */
    ArrayList<OWDGroupContent> groups;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        groups = ThermostatHelper.getGroups();

        list.setAdapter(new RecyclerView.Adapter<IDHolder>() {
            {
                // Stable ids let RecyclerView match rows across rebinds; they come from getItemId
                // below.
                setHasStableIds(true);
            }

            @Override
            public IDHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new GroupHolder(View.inflate(parent.getContext(), R.layout.cell_list_item, null));
            }

            @Override
            public void onBindViewHolder(IDHolder holder, int pos) {
                holder.bindObject(getObject(pos));
            }

            @Override
            public long getItemId(int pos) {
                // The list is typed as OWDGroupContent, so -1 is returned only for a null entry.
                Object o = getObject(pos);
                if (o instanceof OWDGroupContent)
                    return ((OWDGroupContent) o).getGroupId();
                return -1;
            }

            @Override
            public int getItemCount() {
                return groups.size();
            }

            public Object getObject(int pos) {
                return groups.get(pos);
            }
        });
        ViewHelper.setupRecyclerList(list);
    }

    @Layout.InitAllViews
    public class GroupHolder extends IDHolder<OWDGroupContent> implements View.OnClickListener {

        /**
         * Set in bindObject and read in onClick; because holders are recycled, it always refers to
         * the row's current group.
         */
        OWDGroupContent group;
        TextView name;

        public GroupHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
        }

        @Override
        public void bindObject(OWDGroupContent group) {
            this.group = group;
            name.setText(this.group.getGroupName());
        }

        @Override
        public void onClick(View v) {
            // The new FrgScheduleSetup receives the tapped group's id under the "ID" argument.
            go(new FrgScheduleSetup().addArg("ID", group.getGroupId()));
        }
    }
}
