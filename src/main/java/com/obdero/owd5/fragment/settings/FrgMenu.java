/*
 * Settings menu built from two parallel resource arrays, one of label string ids and one of icon
 * drawable ids. The list rows hold indexes into those arrays. A tap switches on the row's string
 * id to open the matching settings screen, and starting the menu makes the activity's back button
 * visible.
 */
package com.obdero.owd5.fragment.settings;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdero.owd5.R;
import com.obdero.owd5.fragment.BaseFragment;
import com.obdero.owd5.helpers.FirstLastItemSpaceDecoration;
import com.obdero.owd5.helpers.ViewHelper;

import java.util.ArrayList;
import java.util.List;

import valdalia.ui.IDHolder;
import valdalia.ui.Layout;
import valdalia.ui.RecyclerAdapter;

@Layout.InitAllViews
public class FrgMenu extends BaseFragment {
    RecyclerView list;

    /**
     * strings and drawables line up by position; drawables needs at least as many entries as
     * strings, or ArrayList.get throws when a later row binds.
     */
    ArrayList<Integer> strings;
    ArrayList<Integer> drawables;
    ArrayList<Integer> index;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        strings = getArray(R.array.menu_strings);
        drawables = getArray(R.array.menu_drawables);
        // The adapter's items are the indexes 0..n-1, and each row looks up its own label and icon
        // by that index.
        index = new ArrayList<>(strings.size());
        for (int i = 0; i < strings.size(); i++)
            index.add(i);
        list.setAdapter(new RecyclerAdapter<FrgMenu.MenuHolder,Integer>(){
            @Override
            public MenuHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new MenuHolder(View.inflate(parent.getContext(), R.layout.item_menu, null));
            }

            @Override
            protected List<Integer> getList() {
                return index;
            }
        });
        list.addItemDecoration(new FirstLastItemSpaceDecoration(getContext()));
        ViewHelper.setupRecyclerList(list);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Requires the hosting activity's layout to contain R.id.back.
        getActivity().findViewById(R.id.back).setVisibility(View.VISIBLE);
    }

    @Layout.InitAllViews
    public class MenuHolder extends IDHolder<Integer> implements View.OnClickListener{
        TextView name;

        ImageView icon;

        /**
         * The row's position in the strings and drawables lists.
         */
        int index;

        public MenuHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void bindObject(Integer index) {
            this.index = index;
            icon.setImageResource(drawables.get(this.index));
            name.setText(getContext().getString(strings.get(this.index)));
        }

        @Override
        public void onClick(View v) {
            // Dispatching on the string id rather than the position lets the array order change
            // without breaking navigation; ids not listed here do nothing.
            switch (strings.get(index)) {
                case R.string.menu_about:
                    go(new FrgAbout());
                    break;
                case R.string.menu_schedule:
                    go(new FrgScheduleChoice());
                    break;
                case R.string.menu_frost:
                    go(new FrgFrostChoice());
                    break;
                case R.string.menu_vacation:
                    go(new FrgVacation());
                    break;
                case R.string.menu_info:
                    go(new FrgInfoChoice());
                    break;
                case R.string.menu_energy:
                    go(new FrgEnergyChoice());
                    break;
                case R.string.menu_manage_groups:
                    go(new FrgManageGroups());
                    break;
                case R.string.menu_profile:
                    go(new FrgProfile());
                    break;

            }
        }
    }

    /**
     * Reads each entry of the typed array as a resource id, using 0 for an entry that is not a
     * resource, and recycles the array afterward.
     */
    private ArrayList<Integer> getArray(int i) {
        TypedArray array = getResources().obtainTypedArray(i);
        ArrayList<Integer> list = new ArrayList<>(array.length());
        for (int j = 0; j < array.length(); j++)
            list.add(array.getResourceId(j, 0));
        array.recycle();
        return list;
    }
}
