/*
 * Reads the metadata tags of an audio asset on the loader's background thread, using the asset's
 * byte range within its descriptor, then hands the four tag values to the listener in deliver.
 */
package com.ralsator.sourateyasinwaqiaa;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset; closes its descriptor.
 */
public class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor> {
    /**
     * Filled by StreamInfoTask.readTags; every slot stays null when the data source cannot be set
     * or read.
     */
    private final String[] tags = new String[4];

    public AssetInfoTask(TrackInfoLoader.Listener listener) {
        super(listener);
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length select only the asset's bytes inside the file the
            // descriptor opens.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            StreamInfoTask.readTags(retriever, tags);
        } catch (RuntimeException e) {
            // no tags
        } finally {
            // Runs even after a failure, so the retriever is released and the descriptor closed on
            // every path.
            StreamInfoTask.release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                // already closed
            }
        }
        return null;
    }

    @Override
    protected void deliver() {
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
