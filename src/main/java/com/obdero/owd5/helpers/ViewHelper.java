/*
 * Static helpers for list and dialog screens: one sets up a RecyclerView as a vertical list with a
 * drawable divider, and the others show a shared dim view while a dialog is open. setupDim must
 * run before either dim overload, because both read the static dim field it fills. The field holds
 * the view of whichever activity was set up most recently.
 */
package com.obdero.owd5.helpers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obdero.owd5.R;

public class ViewHelper {

    static View dim;

    /**
     * Standard Divider, add a divider instead of a drawn border
     * @param r recyclerview to use
     */
    public static void setupRecyclerList( RecyclerView r ) {
        // LinearLayoutManager defaults to vertical, which matches the divider's VERTICAL
        // orientation.
        r.setLayoutManager( new LinearLayoutManager( r.getContext() ) );
        DividerItemDecoration localDivider = new DividerItemDecoration( r.getContext(),
                DividerItemDecoration.VERTICAL );
        Drawable divider = ResourcesCompat.getDrawable( r.getResources(), R.drawable.divider, null );

        localDivider.setDrawable( divider );
        r.addItemDecoration( localDivider );
    }

    /**
     * Shows the dim view and hides it again when the dialog is cancelled or dismissed; the
     * listeners set here replace any the dialog already had.
     */
    public static void dim( android.app.AlertDialog dialog ) {
        dim.setVisibility( View.VISIBLE );
        dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
            @Override public void onCancel( DialogInterface dialog ) {
                dim.setVisibility( View.GONE );
            }
        } );
        dialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
            @Override public void onDismiss( DialogInterface dialog ) {
                dim.setVisibility( View.GONE );
            }
        } );
    }

    /**
     * Same behaviour for the support-library AlertDialog, which is a separate type and needs its
     * own overload.
     */
    public static void dim( android.support.v7.app.AlertDialog dialog ) {
        dim.setVisibility( View.VISIBLE );
        dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
            @Override public void onCancel( DialogInterface dialog ) {
                dim.setVisibility( View.GONE );
            }
        } );
        dialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
            @Override public void onDismiss( DialogInterface dialog ) {
                dim.setVisibility( View.GONE );
            }
        } );
    }

    public static void setupDim( AppCompatActivity activity ) {
        dim = activity.findViewById( R.id.dim );
    }
}
