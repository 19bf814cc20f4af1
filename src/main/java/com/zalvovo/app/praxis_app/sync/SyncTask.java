/*
 * Builds the list of sync items and asks the server to unregister deleted ones. Every constructor
 * ends in the (Context, SyncListener[]) one, and a single null listener becomes a null array.
 * addItem always appends the new Item to allItems.
 */
package com.zalvovo.app.praxis_app.sync;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.zalvovo.app.listener.Listener;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.sync.Result;
import com.zalvovo.app.sync.SyncListener;
import com.zalvovo.app.utils.web.WebUtil;

import java.util.ArrayList;

public class SyncTask extends com.zalvovo.app.sync.SyncTask {

    public SyncTask(FragmentActivity activity) {
        this(activity, (SyncListener[]) null);
    }

    public SyncTask(FragmentActivity activity, SyncListener listener) {
        this(activity, listener != null ? new SyncListener[]{listener} : null);
    }

    public SyncTask(FragmentActivity activity, SyncListener[] listeners) {
        this((Context) activity, listeners);
    }

    public SyncTask(Context context) {
        this(context, null);
    }

    public SyncTask(Context context, SyncListener[] listeners) {
        super(context, listeners);
    }

    @Override
    protected void addItem(ArrayList<Item> allItems, Metadata metadata, Item.Status status) {
        Item item = new Item();
        item.status = status;
        item.metadata = metadata;

        // Deleted items whose filename ends with edit_appointment.xml skip the unregister call.
        // For example, a/edit_appointment.xml is only listed, while a/form.xml also triggers
        // callUnregisterSam.
        if (status == Item.Status.DELETED && !metadata.filename.endsWith("edit_appointment.xml")) {
            WebUtil.callUnregisterSam(context, item.metadata, new Listener<Result>() {
                @Override
                public void onCallback(Result result) {
                    // Any invocation of this callback clears synchonizationSuccessful, whatever
                    // the Result holds.
                    synchonizationSuccessful = false;
                }
            });
        }

        allItems.add(item);
    }
}
