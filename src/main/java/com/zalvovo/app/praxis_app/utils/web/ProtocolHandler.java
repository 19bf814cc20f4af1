/*
 * Once metadata is handled, stores it in StaticMetadataDB and clears its updated status there.
 * Only then does it show the metadata as the fragment's frame.
 */
package com.zalvovo.app.praxis_app.utils.web;

import com.zalvovo.app.db.StaticMetadataDB;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.persistance.model.Metadata;

public class ProtocolHandler extends com.zalvovo.app.utils.web.ProtocolHandler {

    @Override
    protected void onMetadataHandled(MasterFragment fragment, Metadata metadata) {
        StaticMetadataDB.update(fragment.context, metadata);
        StaticMetadataDB.cleanUpdatedStatusForItem(fragment.context, metadata);
        fragment.setAbstractFrame(metadata);
    }
}
