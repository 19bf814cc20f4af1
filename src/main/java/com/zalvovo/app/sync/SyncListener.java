/*
 * Sync start, finish and per-item callbacks; the listener list is implicitly static, shared by
 * all.
 */
package com.zalvovo.app.sync;

import java.util.ArrayList;

public interface SyncListener {
    ArrayList<SyncListener> listener = new ArrayList<SyncListener>();
    public void onSyncStarted();
    public void onSyncFinished();
    public void onItemReceived(SyncTask.Item item);
}
