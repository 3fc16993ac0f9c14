/*
 * Reads title, album, artist and year tags from a URL or a file path on a background thread and
 * hands them to a listener. doInBackground fills the tags field, then the base class calls
 * deliver() on the main thread, which passes the four values, any of them possibly null, to
 * onTrackInfo.
 */
package com.ralsator.sourateyasinwaqiaa;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a network url or a file path.
 */
public class StreamInfoTask extends TrackInfoLoader<String> {
    /**
     * Written in doInBackground and read in deliver(); entries stay null when reading fails.
     */
    private final String[] tags = new String[4];

    public StreamInfoTask(TrackInfoLoader.Listener listener) {
        super(listener);
    }

    @Override
    protected Void doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String uri = uris[0];
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                // A file: URI is turned into its plain path, since this overload takes a path.
                retriever.setDataSource(uri.startsWith("file:") ? android.net.Uri.parse(uri).getPath() : uri);
            }
            readTags(retriever, tags);
        } catch (RuntimeException e) {
            // no tags
        } finally {
            // Released in finally so the retriever is freed on failure as well.
            release(retriever);
        }
        return null;
    }

    /** Title, album, artist and year, in that order. */
    static void readTags(MediaMetadataRetriever retriever, String[] tags) {
        tags[0] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        tags[1] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags[2] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags[3] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // released already
        }
    }

    @Override
    protected void deliver() {
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
