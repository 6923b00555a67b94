/*
 * A service bound by the sync framework, which creates one sync adapter and hands out that
 * adapter's binder.
 */
package com.dalvevan.telecardian.client.controllers.DriveREST;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

/** Sync service of the archive authority: each sync the framework asks for runs DriveSyncer.performSync. */
public class DriveSyncService extends Service {
    private AbstractThreadedSyncAdapter adapter;

    @Override
    public void onCreate() {
        // true lets the framework initialize the authority automatically. Each onPerformSync runs
        // on the adapter's own thread, and a new DriveSyncer is built for every sync from that
        // sync's provider client and account.
        adapter = new AbstractThreadedSyncAdapter(this, true) {
            @Override
            public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
                new DriveSyncer(getContext(), provider, account).performSync();
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        return adapter.getSyncAdapterBinder();
    }
}
