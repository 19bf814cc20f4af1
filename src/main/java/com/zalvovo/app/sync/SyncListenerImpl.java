/*
 * Empty implementations of every callback, so subclasses override only the ones they need.
 */
package com.zalvovo.app.sync;

public class SyncListenerImpl implements SyncListener {

    @Override
    public void onSyncStarted() {

    }

    @Override
    public void onSyncFinished() {

    }

    @Override
    public void onItemReceived(SyncTask.Item item) {

    }

}
