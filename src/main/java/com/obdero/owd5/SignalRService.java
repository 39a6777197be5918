package com.obdero.owd5;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.microsoft.signalr.HubConnection;
import com.microsoft.signalr.HubConnectionBuilder;
import com.microsoft.signalr.TransportEnum;

import io.reactivex.Completable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;

import json.DataFetcherOWD;
import json.fetch.PostOWDSignIn;
import json.groups.OWDGroupContent;
import json.signIn.OWDSignIn;

/**
 * The live connection to the service's SignalR hub (DataFetcherOWD.BASEURL + "/hub") while bound.
 * After a restart there is no session, so it signs in again with the stored credentials first; then
 * it loads the zones and connects. Each "GroupContents" the hub pushes (the profile's zones after a
 * change) goes into ThermostatHelper on the main thread, which calls back the started screens with
 * the changed ids. Unbinding closes the connection.
 */
public class SignalRService extends Service {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private HubConnection hub;
    private Completable started;
    private boolean bound;

    @Override
    public IBinder onBind(Intent intent) {
        // Set before signing in, so a sign-in reply that comes after unbinding finds bound false
        // and does not connect.
        bound = true;
        if (Config.SESSION_ID == null || Config.SESSION_ID.isEmpty()) {
            DataFetcherOWD.postSignIn(new PostOWDSignIn(DataFetcherOWD.APIKEY, Prefs.getUsername(), Prefs.getPassword(), DataFetcherOWD.CUSTOMERID, 1040),
                    new OWDResponseListener<OWDSignIn>() {
                        @Override
                        public void onResponse(OWDSignIn signIn) {
                            // A reply with an error code leaves the service unconnected; a failed
                            // request only reaches onError, which does nothing here.
                            if (signIn.getErrorCode() == 0) {
                                Config.SESSION_ID = signIn.getSessionId();
                                connect();
                            }
                        }
                    });
        } else connect();
        // Clients bind only to keep the connection open; the binder carries no interface.
        return new Binder();
    }

    private void connect() {
        // A second bind or a late sign-in reply does not open a second connection.
        if (!bound || hub != null) return;
        ThermostatHelper.checkGroups();
        try {
            hub = HubConnectionBuilder.create(DataFetcherOWD.BASEURL + "/hub?sessionid=" + URLEncoder.encode(Config.SESSION_ID, "UTF-8"))
                    .withTransport(TransportEnum.LONG_POLLING).build();
        } catch (UnsupportedEncodingException e) {
            // Cannot happen: every Java platform supports UTF-8.
            throw new IllegalStateException(e);
        }
        // As in checkGroups, the account's zones never replace the demo ones (a push may come in after the switch).
        hub.on("GroupContents", groups -> handler.post(() -> {
            if (!Prefs.isDemoMode()) ThermostatHelper.initGroups(Arrays.asList(groups));
        }), OWDGroupContent[].class);
        started = hub.start();
        // The error consumer keeps a failed start from reaching RxJava's global error handler.
        started.subscribe(() -> {}, error -> {});
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        // A stop while the hub is still starting does nothing, so it waits until the start has ended.
        HubConnection starting = hub;
        // onErrorComplete lets the stop run after a failed start as well.
        if (starting != null) started.onErrorComplete().subscribe(() -> starting.stop().subscribe(() -> {}, error -> {}));
        // Cleared so the next bind connects again.
        hub = null;
        // False asks for no onRebind call.
        return false;
    }
}
