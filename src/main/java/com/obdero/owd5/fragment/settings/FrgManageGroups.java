/*
 * A settings screen that shows heating zones (groups) and their thermostats in a grid, and lets
 * the user rename, regroup and delete them or create a zone by dragging. updateGroups flattens
 * ThermostatHelper's groups into listArray, and the adapter, span lookup and drag callback all
 * index into that one list. The holders' touch listeners start a drag after a 200 ms hold. The
 * ItemTouchHelper callback reorders listArray live while the drag runs and commits the result when
 * the drag goes idle. It updates ThermostatHelper and, outside demo mode, calls the remote service
 * through DataFetcherOWD. While the dragging flag is set, updateGroups will not rebuild the list.
 */
package com.obdero.owd5.fragment.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obdero.owd5.Config;
import com.obdero.owd5.OWDResponseListener;
import com.obdero.owd5.Prefs;
import com.obdero.owd5.R;
import com.obdero.owd5.ThermostatHelper;
import com.obdero.owd5.activity.ActStart;
import com.obdero.owd5.fragment.BaseFragment;
import com.obdero.owd5.helpers.NameValidatorHelper;
import com.obdero.owd5.helpers.ViewHelper;

import java.util.ArrayList;
import java.util.List;

import json.DataFetcherOWD;
import json.fetch.DeleteOWDDeleteGroup;
import json.fetch.DeleteOWDDeleteThermostat;
import json.fetch.PostOWDCreateRegroup;
import json.fetch.PostOWDRegroup;
import json.fetch.PostOWDRenameGroup;
import json.fetch.PostOWDUpdateGroup;
import json.fetch.PostOWDUpdateThermostat;
import json.groups.OWDBase;
import json.groups.OWDGroupContent;
import json.groups.OWDThermostat;
import json.shared.OWDStatus;

import valdalia.ui.IDHolder;
import valdalia.ui.Layout;
import valdalia.ui.RecyclerAdapter;

/**
 * The fields below are shared by the adapter, the delete-strip decoration, the drag callback and
 * the inner holders, so a change to one fragment-level value affects all of them.
 */
@Layout.InitAllViews
public class FrgManageGroups extends BaseFragment {
    /**
     * getItemViewType assigns these types by class. Thermostats get ITEM, groups (including
     * newGroup) get HEADER, and anything else, in practice an AddItem, gets ADD.
     */
    static final int VIEWTYPE_HEADER = 0;
    static final int VIEWTYPE_ITEM = 1;
    static final int VIEWTYPE_ADD = 2;
    /**
     * onMove refuses to move a thermostat into a group whose thermostat list already holds 32 or
     * more entries.
     */
    final int MAX_GROUP_SIZE = 32;

    RecyclerView list;
    /**
     * The flattened rows. Position 0 is newGroup and position 1 is AddItem(0), followed by each
     * group's header, its thermostats and its own add row. updateGroups replaces the whole list
     * rather than editing it.
     */
    ArrayList<OWDBase> listArray;
    /**
     * Header for the top "new zone" row. The holders compare against it by reference to turn off
     * touch and renaming for that row.
     */
    OWDGroupContent newGroup = new OWDGroupContent();
    /**
     * True from the start of a drag until it goes idle. updateGroups returns early while it is
     * set, and ItemHolder leaves the drag scale alone.
     */
    boolean dragging = false;
    /**
     * Movement threshold that cancels a pending press. At density 2 it is 20 px, so the squared
     * distance is compared with 400.
     */
    int dragPixels;
    /**
     * Height in pixels of the bottom delete strip (61 dp). The decoration draws the strip and
     * onChildDrawOver tests against it, so both must use the same value.
     */
    float menuHeight;
    int iconHalfSize, colorPrimary, colorLightGrey, padding;
    /**
     * Snapshot taken by the last updateGroups. Demo mode scans it to pick a free group id.
     */
    ArrayList<OWDGroupContent> groups;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each dp value is multiplied by the display density. At density 3 this gives 30 px, and
        // menuHeight becomes 183 px.
        dragPixels = (int) (10 * getResources().getDisplayMetrics().density);
        newGroup.setGroupName(getString(R.string.new_zone));
        menuHeight = 61 * getResources().getDisplayMetrics().density;
        iconHalfSize = (int) (17 * getResources().getDisplayMetrics().density);
        padding = (int) (14 * getResources().getDisplayMetrics().density);
        colorPrimary = getResources().getColor(R.color.primary);
        colorLightGrey = getResources().getColor(R.color.light_grey);

        // The adapter reads listArray through getList, so reassigning the field in updateGroups is
        // enough for new data to be picked up.
        list.setAdapter(new RecyclerAdapter<IDHolder<OWDBase>, OWDBase>() {
            {
                // Stable ids let RecyclerView match rows across the full notifyDataSetChanged
                // calls in updateGroups.
                setHasStableIds(true);
            }

            // Header and item types get their own holders, and every other type falls through to
            // AddHolder.
            @Override
            public IDHolder<OWDBase> onCreateViewHolder(ViewGroup parent, int viewType) {
                switch (viewType) {
                    case VIEWTYPE_HEADER:
                        return new HeaderHolder(View.inflate(parent.getContext(), R.layout.manage_zones_group, null));
                    case VIEWTYPE_ITEM:
                        return new ItemHolder(View.inflate(parent.getContext(), R.layout.manage_zones_item, null));
                }
                return new AddHolder(View.inflate(parent.getContext(), R.layout.manage_zones_add, null));
            }

            @Override
            public long getItemId(int position) {
                // Offsets keep header and add-item ids apart from thermostat ids
                switch (getItemViewType(position)) {
                    case VIEWTYPE_HEADER:
                        // Header ids sit above 2·MAX_VALUE, so group 5 gives 4294967294 + 5 =
                        // 4294967299. Thermostat ids are ints, so they stay at or below MAX_VALUE.
                        return listArray.get(position).getGroupId() + Integer.MAX_VALUE * 2L;
                    case VIEWTYPE_ITEM:
                        return ((OWDThermostat) listArray.get(position)).getId();
                }
                // Add rows take the middle band. The add row of group 5 gets 2147483647 + 5 =
                // 2147483652, which lies between the thermostat and header bands.
                return listArray.get(position).getGroupId() + (long) Integer.MAX_VALUE;
            }

            // A holder that implements ThermostatUpdate or GroupUpdate is registered through
            // addUpdateHandler while its view is attached. For ItemHolder, a pushed update then
            // rebinds the row.
            @Override
            public void onViewAttachedToWindow(IDHolder<OWDBase> holder) {
                super.onViewAttachedToWindow(holder);
                if (holder instanceof ThermostatUpdate) {
                    addUpdateHandler((ThermostatUpdate) holder);
                } else if (holder instanceof GroupUpdate) {
                    addUpdateHandler((GroupUpdate) holder);
                }
            }

            @Override
            public void onViewDetachedFromWindow(IDHolder<OWDBase> holder) {
                // Unregistering happens before super, which mirrors the order used on attach.
                if (holder instanceof ThermostatUpdate) {
                    removeUpdateHandler((ThermostatUpdate) holder);
                } else if (holder instanceof GroupUpdate) {
                    removeUpdateHandler((GroupUpdate) holder);
                }
                super.onViewDetachedFromWindow(holder);
            }

            @Override
            public int getItemViewType(int position) {
                // The type depends only on the runtime class of the element at that position, so
                // any other OWDBase subclass is treated as an add row.
                if (listArray.get(position) instanceof OWDThermostat)
                    return VIEWTYPE_ITEM;
                if (listArray.get(position) instanceof OWDGroupContent)
                    return VIEWTYPE_HEADER;
                return VIEWTYPE_ADD;
            }

            @Override
            protected List<OWDBase> getList() {
                return listArray;
            }
        });

        // Draws a light-grey strip across the bottom of the list with a trash icon tinted in the
        // primary colour. It is the drop target that onChildDrawOver tests to set
        // deleteThermostat.
        list.addItemDecoration(new RecyclerView.ItemDecoration() {
            Drawable trash;
            Paint paint = new Paint();

            {
                // The drawable is loaded once, when the decoration is created, and reused on every
                // frame.
                trash = AppCompatResources.getDrawable(getContext(), R.drawable.icon_trash);
                paint.setColor(colorLightGrey);
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

            }

            // Drawing in onDrawOver puts the strip on top of every row, so rows scrolled under it
            // are hidden.
            @Override
            public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
                int right = c.getWidth();
                int bottom = c.getHeight();

                c.drawRect(0, bottom - menuHeight, right, bottom, paint);
                // The icon centre sits iconHalfSize plus padding above the bottom edge. At density
                // 2 on a 1000 px canvas: 1000 − 34 − 28 = 938, so the icon spans 904–972 inside a
                // strip that starts at 878.
                int cy = bottom - iconHalfSize - padding;
                trash.setBounds(right / 2 - iconHalfSize, cy - iconHalfSize, right / 2 + iconHalfSize, cy + iconHalfSize);
                // The tint is applied before each draw, so the shared drawable is always drawn in
                // the primary colour.
                trash.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_ATOP);
                trash.draw(c);
            }
        });

        // A grid with Config.MAX_SPAN columns. Thermostats and add rows each take one cell.
        GridLayoutManager manager = new GridLayoutManager(getContext(), Config.MAX_SPAN);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Positions 0–2 span the full width: the new-zone header, its add row and, when a
                // group exists, the first group header. Every other header also spans the full
                // width.
                if (position <= 2 || list.getAdapter().getItemViewType(position) == VIEWTYPE_HEADER)
                    return Config.MAX_SPAN;
                return 1;
            }
        });
        list.setLayoutManager(manager);

        // Long-press dragging is turned off in the callback, so drags start only when a holder
        // calls dragHelper.startDrag.
        dragHelper.attachToRecyclerView(list);

        // Fills listArray for the first time. The adapter and layout manager must already be
        // attached, because updateGroups calls notifyDataSetChanged on the adapter.
        updateGroups();
    }

    /**
     * Drag state carried from drag start to idle. id is the dragged thermostat. groupId is the
     * group it currently sits in within listArray. moveGroup holds the header's group id during a
     * group drag and is −1 otherwise. addGroup and deleteThermostat record the drop target.
     */
    ItemTouchHelper dragHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
        // Recomputed on every frame in onChildDrawOver, so its value when the drag goes idle
        // reflects the last drawn position.
        boolean deleteThermostat = false;
        int id, groupId;
        RecyclerView.ViewHolder vh;
        int moveGroup = -1;
        boolean addGroup;
        int lastGroup;

        // Returning false leaves the start of a drag entirely to the holders' 200 ms press timers.
        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        // ItemTouchHelper is itself a decoration added after the trash strip, so this runs after
        // the strip is painted. The dragged view is drawn again, clipped to the strip, so it stays
        // visible above it.
        @Override
        public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                    float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDrawOver(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

            c.save();
            int width = c.getWidth();
            float height = c.getHeight();
            c.clipRect(0, height - menuHeight, width, height);
            // Translating by the view's position plus the drag offset, then scaling around its
            // pivot, matches the 1.15× enlargement started in onSelectedChanged.
            c.translate(viewHolder.itemView.getLeft() + dX, viewHolder.itemView.getTop() + dY);
            c.scale(viewHolder.itemView.getScaleX(), viewHolder.itemView.getScaleY(), viewHolder.itemView.getPivotX(), viewHolder.itemView.getPivotY());
            viewHolder.itemView.draw(c);
            c.restore();

            // The drop counts as a delete when the view's vertical centre lies below the strip's
            // top. Example: top 800, dY 50, height 120 gives centre 910, and on a 1000 px canvas
            // with menuHeight 122 the strip starts at 878, so 910 > 878 sets it.
            deleteThermostat = viewHolder.itemView.getTop() + dY + viewHolder.itemView.getHeight() / 2 > height - menuHeight;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Positions 0 and 1 (the new-zone header and its add row) can never be dragged.
            // Headers move only vertically, thermostats move in any direction, and add rows do not
            // move. The swipe flags are always 0.
            if (viewHolder.getAdapterPosition() < 2)
                return 0;
            if (viewHolder.getItemViewType() == VIEWTYPE_HEADER)
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            if (viewHolder.getItemViewType() == VIEWTYPE_ITEM)
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
            return 0;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
            // A group drag never reorders listArray. Only the final deleteThermostat value matters
            // for it.
            if (moveGroup != -1)
                return false;

            // Hovering over any header, including newGroup at position 0, leaves the list
            // unchanged.
            if (listArray.get(target.getAdapterPosition()) instanceof OWDGroupContent)
                return false;

            // Because position 0 returned above, only the AddItem(0) row reaches this branch.
            // addGroup is cleared again only when a later onMove gets past this check.
            if (target.getAdapterPosition() < 2) {
                addGroup = true;
                return false;
            }
            addGroup = false;
            // The size limit is checked against the stored group of the target row, before the
            // item is moved.
            OWDGroupContent group = ThermostatHelper.getGroup(listArray.get(target.getAdapterPosition()).getGroupId());
            if (group.getThermostats().size() >= MAX_GROUP_SIZE)
                return false;

            int targetPosition = target.getAdapterPosition();

            // Dropping onto the add row of the group the item already sits in would not change
            // anything, so it is ignored.
            if (listArray.get(targetPosition) instanceof AddItem && listArray.get(targetPosition).getGroupId() == groupId)
                return false;

            // Removing the current item first shifts later indices down by one, so a downward
            // move takes the target thermostat's slot (the target moves up); onto a downward add
            // row the index is decremented, so the item lands above it, in that row's group.
            if (target.getAdapterPosition() > current.getAdapterPosition() && listArray.get(targetPosition) instanceof AddItem)
                targetPosition--;

            // Example with [new, add0, G1, T1, add1, G2, T2, add2], dragging T1 (index 3) onto T2
            // (index 6). After the removal T2 is at 5 and add2 is at 6. Inserting at 6 gives …,
            // G2, T2, T1, add2.
            listArray.add(targetPosition, listArray.remove(current.getAdapterPosition()));
            // The row above the new position is always a header or a thermostat of the same group,
            // so groupId follows the group the item now sits in. In the example above that is G2.
            groupId = listArray.get(targetPosition - 1).getGroupId();

            // current.getAdapterPosition() is evaluated before the notification, so it still gives
            // the old index.
            list.getAdapter().notifyItemMoved(current.getAdapterPosition(), targetPosition);
            return true;
        }

        // Never reached, because swiping is turned off and every swipe flag is 0.
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        // A drag start records what is being dragged. Idle then commits the drop, using the saved
        // vh, because ItemTouchHelper passes a null holder when the drag clears.
        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            switch (actionState) {
                case ItemTouchHelper.ACTION_STATE_DRAG:
                    vh = viewHolder;
                    // The enlargement here is undone at idle and, for recycled thermostat rows, in
                    // ItemHolder.bindObject.
                    viewHolder.itemView.animate().scaleX(1.15f).scaleY(1.15f).setDuration(300).start();

                    // Both flags are reset here so that no result from the previous drag carries
                    // over.
                    deleteThermostat = false;
                    addGroup = false;

                    // Only HeaderHolder and ItemHolder start drags, so any holder that is not an
                    // ITEM here is a group header.
                    if (vh.getItemViewType() == VIEWTYPE_ITEM) {
                        id = ((OWDThermostat) listArray.get(viewHolder.getAdapterPosition())).getId();
                        groupId = lastGroup = listArray.get(viewHolder.getAdapterPosition()).getGroupId();
                        moveGroup = -1;
                    } else
                        moveGroup = listArray.get(viewHolder.getAdapterPosition()).getGroupId();

                    // Set last in this branch so that updateGroups cannot replace listArray while
                    // onMove is working on it.
                    dragging = true;
                    break;
                case ItemTouchHelper.ACTION_STATE_IDLE:
                    // A group drag ends here. It can only delete the group, and only when the
                    // header was dropped on the strip.
                    if (moveGroup != -1) {
                        dragging = false;
                        vh.itemView.animate().scaleX(1).scaleY(1).setDuration(300).start();
                        if (deleteThermostat) {
                            OWDGroupContent group = ThermostatHelper.getGroup(moveGroup);
                            // Groups that still contain thermostats cannot be deleted; an
                            // explanation is shown instead.
                            if (!group.getThermostats().isEmpty()) {
                                ViewHelper.dim(new AlertDialog.Builder(getContext(), R.style.Dialog).setMessage(getString(R.string.delete_zone_unable1) + "\n\n" + getString(R.string.delete_zone_unable2)).setPositiveButton(R.string.ok, null).show());
                            } else
                                ViewHelper.dim(new AlertDialog.Builder(getContext(), R.style.Dialog)
                                        .setTitle(getString(R.string.delete_thermostat, group.getGroupName()))
                                        .setMessage(R.string.are_you_sure)
                                        .setNeutralButton(R.string.cancel, null)
                                        .setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (vh != null)
                                                    vh.itemView.setVisibility(View.GONE);
                                                // The group is removed from the helper before the
                                                // service request, so the local list changes even if
                                                // the request later fails.
                                                ThermostatHelper.updateGroup(group, ThermostatHelper.ACTION_DELETE);
                                                if (!Prefs.isDemoMode())
                                                    DataFetcherOWD.deleteDeleteGroup(
                                                            Config.SESSION_ID,
                                                            new DeleteOWDDeleteGroup(DataFetcherOWD.APIKEY, group.getGroupId()),
                                                            new OWDResponseListener<OWDStatus>() {
                                                                @Override
                                                                public void onResponse(OWDStatus response) {

                                                                }
                                                            });
                                            }
                                        })
                                        .show());
                        }
                        // Both values are reset so that the next drag starts in thermostat mode
                        // with no leftover holder.
                        moveGroup = -1;
                        vh = null;
                        break;
                    }
                    vh.itemView.animate().scaleX(1).scaleY(1).setDuration(300).start();
                    vh = null;


                    // The thermostat is looked up by the id saved at drag start. onMove changed
                    // only listArray, not the thermostat's stored group id.
                    OWDThermostat thermostat = ThermostatHelper.getThermostat(id);
                    dragging = false;

                    if (addGroup) {
                        // If onMove had already shown the thermostat under another group, its
                        // stored group is passed to updateGroup with action 2. The same step comes
                        // before the delete dialog and before the time-zone refusal, which are the
                        // other drops that do not become a move.
                        if (thermostat.getGroupId() != groupId)
                            ThermostatHelper.updateGroup(ThermostatHelper.getGroup(thermostat.getGroupId()), 2);
                        final AppCompatEditText editText = new AppCompatEditText(getContext());
                        // Names are capped at 25 characters and typed with capitalised words. The
                        // rename dialogs use the same limits.
                        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

                        ViewHelper.dim(new AlertDialog.Builder(getContext(), R.style.Dialog)
                                .setTitle(getResources().getString(R.string.add_heating_zone))
                                .setView(editText)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Empty input and names the validator rejects close the
                                        // dialog and change nothing. Passing true selects the zone
                                        // rules, while thermostat renames pass false.
                                        if (editText.getText().length() > 0 && NameValidatorHelper.isZoneOrThermostatNameValid(editText.getText().toString(), true)) {
                                            if (Prefs.isDemoMode()) {
                                                OWDGroupContent group = new OWDGroupContent();
                                                // The new id is one more than the largest id in the
                                                // groups snapshot. With ids 1, 4, 2 it becomes 5,
                                                // and with no groups it is 1.
                                                int id = 1;
                                                for (OWDGroupContent g : groups) {
                                                    if (g.getGroupId() >= id)
                                                        id = g.getGroupId() + 1;
                                                }
                                                group.setGroupId(id);
                                                group.setThermostats(new ArrayList<OWDThermostat>());
                                                group.setGroupName(editText.getText().toString());
                                                // copySettings takes the group first and the
                                                // thermostat second. This is the same order used
                                                // when a moved thermostat ends up alone in its new
                                                // group.
                                                ThermostatHelper.copySettings(group, thermostat);
                                                ThermostatHelper.updateGroup(group, ThermostatHelper.ACTION_ADD);
                                                // The thermostat is passed with ACTION_DELETE under its
                                                // old group id, then with ACTION_ADD after its group id is
                                                // changed; this order must stay.
                                                ThermostatHelper.updateThermostat(thermostat, ThermostatHelper.ACTION_DELETE);
                                                thermostat.setGroupId(group.getGroupId());
                                                ThermostatHelper.updateThermostat(thermostat, ThermostatHelper.ACTION_ADD);
                                            } else
                                                DataFetcherOWD.postCreateRegroup(
                                                        Config.SESSION_ID,
                                                        new PostOWDCreateRegroup(DataFetcherOWD.APIKEY, editText.getText().toString(), thermostat.getSerialNumber()),
                                                        new OWDResponseListener<OWDStatus>() {
                                                            @Override
                                                            public void onResponse(OWDStatus response) {
                                                                // The service made the zone; load it.
                                                                ThermostatHelper.checkGroups();
                                                            }
                                                        });
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .show());
                    } else if (deleteThermostat) {
                        // DELETE
                        if (thermostat.getGroupId() != groupId)
                            ThermostatHelper.updateGroup(ThermostatHelper.getGroup(thermostat.getGroupId()), 2);
                        // The thermostat is removed only when the delete button is pressed.
                        // Cancelling leaves the model unchanged.
                        ViewHelper.dim(new AlertDialog.Builder(getContext(), R.style.Dialog)
                                .setTitle(getString(R.string.delete_thermostat, thermostat.getThermostatName()))
                                .setMessage(R.string.are_you_sure)
                                .setNegativeButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The local removal happens first. A failed request only
                                        // shows an error and does not put the thermostat back.
                                        ThermostatHelper.updateThermostat(thermostat, ThermostatHelper.ACTION_DELETE);
                                        if (!Prefs.isDemoMode())
                                            DataFetcherOWD.deleteDeleteThermostat(
                                                    Config.SESSION_ID,
                                                    new DeleteOWDDeleteThermostat(DataFetcherOWD.APIKEY, DataFetcherOWD.CUSTOMERID, thermostat.getSerialNumber()),
                                                    new OWDResponseListener<OWDStatus>() {
                                                        @Override
                                                        public void onResponse(OWDStatus response) {

                                                        }

                                                        @Override
                                                        public void onErrorResponse(VolleyError error) {
                                                            // The response can arrive after the fragment has
                                                            // left its activity, so the dialog is shown only
                                                            // while getActivity is non-null.
                                                            if (getActivity() != null)
                                                                ViewHelper.dim(new AlertDialog.Builder(getContext(), R.style.Dialog).setMessage(R.string.err_error).setPositiveButton(R.string.ok, null).show());
                                                        }
                                                    });
                                    }
                                })
                                .setNeutralButton(R.string.cancel, null)
                                .show());
                    } else if (thermostat.getGroupId() != groupId) {
                        OWDGroupContent group = ThermostatHelper.getGroup(groupId);
                        // Only the first thermostat of the target group is compared, so a move
                        // into an empty group is never refused here.
                        if (group.getThermostats().size() > 0 && group.getThermostats().get(0).getTimeZone() != thermostat.getTimeZone()) {
                            ThermostatHelper.updateGroup(ThermostatHelper.getGroup(thermostat.getGroupId()), 2);
                            ViewHelper.dim(new AlertDialog.Builder(getContext(), R.style.Dialog)
                                    .setTitle(R.string.manage_timezone_error_title)
                                    .setMessage(R.string.manage_timezone_error_text)
                                    .setPositiveButton(R.string.ok, null)
                                    .show());
                            // Breaking out of the switch skips the move, so the thermostat stays
                            // in its stored group.
                            break;
                        }

                        // MOVE
                        // The model is moved in three ordered steps: remove from the old group,
                        // change the id, add to the new group. Changing the id first would make
                        // getGroup return the new group for the removal.
                        ThermostatHelper.getGroup(thermostat.getGroupId()).getThermostats().remove(thermostat);
                        thermostat.setGroupId(groupId);
                        ThermostatHelper.getGroup(thermostat.getGroupId()).getThermostats().add(thermostat);

                        // Evaluated after the add. Size 1 means the thermostat is the only member
                        // of its new group, and this value is captured for the response callback.
                        boolean alone = ThermostatHelper.getGroup(thermostat.getGroupId()).getThermostats().size() <= 1;

                        ThermostatHelper.updateThermostat(thermostat, 2);
                        // After the service confirms the regroup, either the group or the
                        // thermostat is sent back with updated settings, depending on alone.
                        if (!Prefs.isDemoMode())
                            DataFetcherOWD.postRegroup(
                                    Config.SESSION_ID,
                                    new PostOWDRegroup(DataFetcherOWD.APIKEY, thermostat.getGroupId(), thermostat.getSerialNumber()),
                                    new OWDResponseListener<OWDStatus>() {

                                        @Override
                                        public void onResponse(OWDStatus response) {
                                            // When the thermostat is alone, its settings go to the
                                            // group (copySettings(g, thermostat)) and the group is
                                            // pushed. Otherwise the group's settings go to the
                                            // thermostat and the thermostat is pushed.
                                            if (alone) {
                                                OWDGroupContent g = ThermostatHelper.getGroup(groupId);
                                                ThermostatHelper.copySettings(g, thermostat);
                                                DataFetcherOWD.postUpdateGroup(
                                                        Config.SESSION_ID,
                                                        new PostOWDUpdateGroup(DataFetcherOWD.APIKEY, new ThermostatHelper.SetGroup(g, null, false)),
                                                        new OWDResponseListener<OWDStatus>() {
                                                            @Override
                                                            public void onResponse(OWDStatus response) {

                                                            }

                                                            @Override
                                                            public void onErrorResponse(VolleyError error) {
                                                            }
                                                        });
                                            } else {
                                                // th is fetched again from the helper by id, and
                                                // that instance is what the update request
                                                // serialises.
                                                OWDThermostat th = ThermostatHelper.getThermostat(thermostat.getId());
                                                ThermostatHelper.copySettings(thermostat, ThermostatHelper.getGroup(groupId));
                                                DataFetcherOWD.postUpdateThermostat(
                                                        Config.SESSION_ID,
                                                        new PostOWDUpdateThermostat(DataFetcherOWD.APIKEY, new ThermostatHelper.SetThermostat(th, true), th.getSerialNumber()),
                                                        new OWDResponseListener<OWDStatus>() {
                                                            @Override
                                                            public void onResponse(OWDStatus response) {
                                                            }

                                                            @Override
                                                            public void onErrorResponse(VolleyError error) {
                                                            }
                                                        });
                                            }
                                        }

                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // Same guard as the delete path, so no dialog is shown
                                            // after the fragment has left its activity.
                                            if (getActivity() != null)
                                                ViewHelper.dim(new AlertDialog.Builder(getContext(), R.style.Dialog).setMessage(R.string.err_error).setPositiveButton(R.string.ok, null).show());
                                        }
                                    });
                        else {
                            // Demo mode makes the same copySettings pairing as the online
                            // response, but locally and straight away.
                            if (alone)
                                ThermostatHelper.copySettings(ThermostatHelper.getGroup(groupId), thermostat);
                            else
                                ThermostatHelper.copySettings(thermostat, ThermostatHelper.getGroup(groupId));
                        }
                    }
                    break;
            }
        }
    });


    /**
     * Rebuilding while dragging would replace the list onMove is editing and leave the helper's
     * positions stale, so the call does nothing until the drag ends. Groups G1[T1, T2] and G2[]
     * give [newGroup, Add(0), G1, T1, T2, Add(G1), G2, Add(G2)].
     */
    @Override
    protected void updateGroups() {
        if (dragging)
            return;
        // The snapshot is kept in groups for the demo-mode id search.
        groups = ThermostatHelper.getGroups();
        ArrayList<OWDBase> list = new ArrayList<>();
        list.add(newGroup);
        list.add(new AddItem(0));
        for (OWDGroupContent group : groups) {
            list.add(group);
            for (OWDThermostat thermostat : group.getThermostats())
                list.add(thermostat);
            list.add(new AddItem(group.getGroupId()));
        }
        listArray = list;
        // A full refresh. The stable ids from getItemId let RecyclerView keep matching rows to
        // their holders.
        this.list.getAdapter().notifyDataSetChanged();
    }

    /**
     * A row marker that carries only a group id. Id 0 marks the top row, which adds a thermostat
     * without a group.
     */
    class AddItem extends OWDBase {
        public AddItem(int id) {
            setGroupId(id);
        }
    }

    /**
     * Header row of a group. A short tap opens the rename dialog, and a 200 ms hold without
     * movement starts a group drag.
     */
    @Layout.InitAllViews
    class HeaderHolder extends IDHolder<OWDBase> implements View.OnTouchListener, View.OnClickListener {
        TextView group;
        OWDGroupContent object;

        /**
         * Coordinates of the press. pressed stays non-zero only while the press may still become a
         * click or a drag.
         */
        float x, y;
        long pressed;

        public HeaderHolder(View itemView) {
            super(itemView);
            // A touch listener is used instead of a click listener so a single gesture can be told
            // apart as a tap, a hold or a move. onClick is called from ACTION_UP.
            itemView.setOnTouchListener(this);
        }

        @Override
        public void bindObject(OWDBase b) {
            this.object = (OWDGroupContent) b;
            // Visibility is reset on every bind because the delete path hides a header's view and
            // holders are recycled.
            itemView.setVisibility(View.VISIBLE);
            group.setText(b.getGroupName());
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The newGroup header declines every touch, so it can be neither dragged nor renamed.
            if (object == newGroup)
                return false;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    x = event.getX();
                    y = event.getY();
                    pressed = System.currentTimeMillis();
                    // If the press is still pending after 200 ms, it is consumed and a drag
                    // starts. An earlier release or a larger move clears pressed first, so nothing
                    // happens.
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (pressed != 0) {
                                pressed = 0;
                                dragHelper.startDrag(HeaderHolder.this);
                            }
                        }
                    }, 200);
                    // Returning true on ACTION_DOWN is required to receive the UP and MOVE events
                    // that follow.
                    return true;
                // A release before the 200 ms delay (and without moving) counts as a click and
                // opens the rename dialog.
                case MotionEvent.ACTION_UP:
                    if (pressed != 0)
                        onClick(v);
                    pressed = 0;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // d is the squared distance, so it is compared with dragPixels squared.
                    double d = Math.pow(x - event.getX(), 2) + Math.pow(y - event.getY(), 2);
                    // Once the press has turned into a drag or been cancelled, moves are no longer
                    // consumed.
                    if (pressed == 0)
                        return false;
                    // With dragPixels 20, a move of (15, 15) gives 450 > 400, so the pending press
                    // is dropped and the gesture becomes neither a click nor a drag.
                    if (d > dragPixels * dragPixels) {
                        pressed = 0;
                        return false;
                    }
                    return true;
            }
            return false;
        }

        @Override
        public void onClick(final View v) {
            if (object == newGroup)
                return;

            // The bound group is captured now because the holder may be rebound before OK is
            // pressed.
            final OWDGroupContent clickedGroup = object;
            final AppCompatEditText editText = new AppCompatEditText(getContext());
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            editText.setText(clickedGroup.getGroupName());

            ViewHelper.dim(new AlertDialog.Builder(getContext(), R.style.Dialog)
                    .setTitle(getResources().getString(R.string.rename_heating_zone))
                    .setView(editText)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The group is looked up again by id so the new name is written to the
                            // helper's current instance, not a stale bound copy.
                            OWDGroupContent group = ThermostatHelper.getGroup(clickedGroup.getGroupId());
                            if (!NameValidatorHelper.isZoneOrThermostatNameValid(editText.getText().toString(), true))
                                return;
                            group.setGroupName(editText.getText().toString());
                            // The model is renamed before the request, and a failed request does
                            // not undo it.
                            ThermostatHelper.updateGroup(group, 2);
                            if (!Prefs.isDemoMode())
                                DataFetcherOWD.postRenameGroup(Config.SESSION_ID, new PostOWDRenameGroup(DataFetcherOWD.APIKEY, group.getGroupId(), group.getGroupName()),
                                        new OWDResponseListener<OWDStatus>() {
                                            @Override
                                            public void onResponse(OWDStatus response) {

                                            }

                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                            }
                                        });
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            );
        }
    }

    /**
     * Add row. The top row (group 0) reads as "add thermostat", and each group's row reads as "add
     * new".
     */
    @Layout.InitAllViews
    class AddHolder extends IDHolder<OWDBase> implements View.OnClickListener {
        TextView name;
        OWDBase object;

        public AddHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void bindObject(OWDBase b) {
            object = b;
            name.setText(b.getGroupId() == 0 ? getResources().getString(R.string.add_thermostat) : getResources().getString(R.string.add_new));
        }

        @Override
        public void onClick(View v) {
            // Both branches open ActStart in thermostat-adding mode with FINISH set. A group's row
            // also passes its id as GROUP_ID.
            if (object.getGroupId() == 0)
                startActivity(new Intent(getContext(), ActStart.class).putExtra("MODE", MODE_ADD_THERMOSTAT).putExtra("FINISH", true));
            else
                startActivity(new Intent(getContext(), ActStart.class).putExtra("MODE", MODE_ADD_THERMOSTAT).putExtra("GROUP_ID", object.getGroupId()).putExtra("FINISH", true));
        }
    }

    /**
     * Thermostat cell. Its touch handling matches HeaderHolder, it has no newGroup case, and it
     * receives pushed updates through ThermostatUpdate.
     */
    @Layout.InitAllViews
    class ItemHolder extends IDHolder<OWDBase> implements View.OnTouchListener, View.OnClickListener, ThermostatUpdate {
        TextView name;
        TextView degrees_primary;
        TextView degrees_secondary;

        OWDThermostat object;
        float x, y;
        long pressed;

        public ItemHolder(View itemView) {
            super(itemView);
            itemView.setOnTouchListener(this);
        }

        /**
         * Returns 0 while no thermostat is bound.
         */
        @Override
        public int thermostatId() {
            return object != null ? object.getId() : 0;
        }

        /**
         * A pushed update simply rebinds the row with the new thermostat.
         */
        @Override
        public void updateThermostat(OWDThermostat thermostat) {
            bindObject(thermostat);
        }

        @Override
        public void bindObject(OWDBase b) {
            object = (OWDThermostat) b;
            // The null check comes after the cast, which is allowed because casting null succeeds.
            // The holder is then left with no thermostat.
            if (b == null)
                return;
            ThermostatHelper.setDegrees(degrees_primary, degrees_secondary, ThermostatHelper.getTemperature(object));

            // A recycled view may still carry the 1.15× drag scale, so it is reset instantly.
            // During a drag it is left alone so the running enlargement is not cancelled.
            if (!dragging)
                itemView.animate().scaleX(1).scaleY(1).setDuration(0).start();

            name.setText(object.getThermostatName());
        }


        /**
         * Same press, hold and move logic as HeaderHolder: a release before 200 ms renames, a hold
         * drags, and a move beyond dragPixels cancels.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    x = event.getX();
                    y = event.getY();
                    pressed = System.currentTimeMillis();
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (pressed != 0) {
                                pressed = 0;
                                dragHelper.startDrag(ItemHolder.this);
                            }
                        }
                    }, 200);
                    return true;
                case MotionEvent.ACTION_UP:
                    if (pressed != 0)
                        onClick(v);
                    pressed = 0;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    double d = Math.pow(x - event.getX(), 2) + Math.pow(y - event.getY(), 2);
                    if (pressed == 0)
                        return false;
                    if (d > dragPixels * dragPixels) {
                        pressed = 0;
                        return false;
                    }
                    return true;
            }
            return false;
        }

        @Override
        public void onClick(final View v) {
            // The thermostat is captured because the holder may be rebound while the dialog is
            // open.
            final OWDThermostat thermostat = object;
            final AppCompatEditText editText = new AppCompatEditText(getContext());
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            editText.setText(thermostat.getThermostatName());
            ViewHelper.dim(new AlertDialog.Builder(getContext(), R.style.Dialog)
                    .setTitle(getResources().getString(R.string.rename_thermostat))
                    .setView(editText)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The thermostat is looked up again by id, and false selects the
                            // thermostat name rules instead of the zone rules.
                            OWDThermostat t = ThermostatHelper.getThermostat(thermostat.getId());
                            if (!NameValidatorHelper.isZoneOrThermostatNameValid(editText.getText().toString(), false))
                                return;
                            t.setThermostatName(editText.getText().toString());
                            // The local rename happens before the request, and the request sends a
                            // SetThermostat built from the renamed instance.
                            ThermostatHelper.updateThermostat(t, 2);
                            if (!Prefs.isDemoMode())
                                DataFetcherOWD.postUpdateThermostat(Config.SESSION_ID,
                                        new PostOWDUpdateThermostat(DataFetcherOWD.APIKEY, new ThermostatHelper.SetThermostat(t), t.getSerialNumber()),
                                        new OWDResponseListener<OWDStatus>() {
                                            @Override
                                            public void onResponse(OWDStatus response) {

                                            }

                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                            }
                                        });
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            );
        }
    }
}
