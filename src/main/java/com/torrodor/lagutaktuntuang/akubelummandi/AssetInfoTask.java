/*
 * Lets StreamInfoTask read tags from a packaged asset by turning the asset's descriptor into a
 * MediaMetadataRetriever data source. The two constructors choose which of StreamInfoTask's
 * reporting forms is used.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's tags (artist, album, year) from its AssetFileDescriptor, which it closes, and
 * reports them as StreamInfoTask does.
 */
class AssetInfoTask extends StreamInfoTask {

    AssetInfoTask(StreamInfoResponse response) {
        super(response);
    }

    AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
        AssetFileDescriptor descriptor = (AssetFileDescriptor) source;
        try {
            // Offset and length keep the retriever to this asset's bytes in the shared file.
            // finally closes the descriptor even when setDataSource throws, and the IOException
            // still reaches the caller.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        } finally {
            descriptor.close();
        }
    }
}
