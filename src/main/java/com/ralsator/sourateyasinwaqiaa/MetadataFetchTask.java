/*
 * Fetches /7.html from the same host and port as the stream URL in doInBackground, parses the page
 * into a StreamInfo, and hands that to the listener in deliver(); any failure leaves an empty
 * StreamInfo.
 */
package com.ralsator.sourateyasinwaqiaa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the SHOUTcast v1 status page (/7.html) of a stream's server.
 */
public class MetadataFetchTask extends TrackInfoLoader<String> {
    private StreamInfo info = StreamInfo.empty();

    public MetadataFetchTask(TrackInfoLoader.Listener listener) {
        super(listener);
    }

    @Override
    protected Void doInBackground(String... streamUrls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrls[0]);
            // getPort() is -1 when the stream URL names no port, and URL then uses the protocol's
            // default port; the stream's path and query are dropped.
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            // SHOUTcast v1 answers browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A non-200 answer leaves info at its initial empty value.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[1024];
                    int count;
                    // The size check runs after each read and before its write, so the body stops
                    // growing near 64 KiB but can pass 65536 bytes by less than one 1024-byte
                    // buffer.
                    while ((count = in.read(buffer)) > 0 && body.size() < 65536) {
                        body.write(buffer, 0, count);
                    }
                }
                info = StreamInfo.parse(new String(body.toByteArray(), StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException e) {
            info = StreamInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void deliver() {
        listener.onTrackInfoLoaded(info);
    }
}
