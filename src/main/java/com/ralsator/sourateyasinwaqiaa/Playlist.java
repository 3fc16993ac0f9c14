/*
 * Holds an ordered list of AudioItem objects and a current index that starts at -1; previous() and
 * next() move that index according to the repeat and shuffle modes. PlaylistBuilder creates lists
 * from parallel string arrays of files, titles, descriptions and types. When it is not called from
 * the main thread, it fetches and parses RSS feeds for FEED entries, and build() returns the
 * Playlist, or null if any feed failed. PlaylistFile saves a list as JSON in app-private storage
 * and reads it back. It tracks progress in a volatile state field that another thread can set to
 * CANCELLED. Both helpers expose started, running and cancelled flags to the code that drives
 * them.
 */
package com.ralsator.sourateyasinwaqiaa;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Ordered audio items and the state the screens, the player and the playlist managers share.
 */
public class Playlist {
    /**
     * Only ALL_TRACKS changes navigation in this class: it lets next() and previous() wrap around
     * the ends of the list.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SHUFFLE makes next() pick a random other index, while previous() always steps back in list
     * order.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** The list is refreshed only by the Refresh menu item. */
    public enum RefreshMode { MANUAL }

    /** Why the current track moves on. */
    public enum AdvanceReason { MANUAL }

    /**
     * Shared by all playlists for shuffle picks.
     */
    private static final Random RANDOM = new Random();

    /** "PodcastNNNNN/podcast_playlist_N"; the identity of the list. */
    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    public String language;
    /**
     * A builder fills this from a feed's image url only when it is still null.
     */
    public String imageUrl;
    public String link;
    public String comment;
    /** Assets sub-folder prefixed to ASSET uris; null when the uris are full asset paths. */
    public String folder;
    /**
     * The three modes come from the builder and round-trip through PlaylistFile.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RefreshMode refreshMode = RefreshMode.MANUAL;
    /**
     * PlaylistFile does not save this, so a reloaded list starts as Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    /** Class name of the episode screen of this list. */
    public String ownerClassName;
    /** First segment of the id, such as "Podcast27345". */
    public String ownerName = "Playlist";

    /**
     * Filled only by PlaylistBuilder.build and PlaylistFile.fromJson, which reach this private
     * list directly.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means there is no current track, and getItem treats it, like any other out-of-range
     * value, as absent.
     */
    private int currentIndex = -1;

    /** Called before the player's list is compared with a new one; nothing to prepare here. */
    static void beginSync() {
    }

    /** True when an entry of the track types is FEED and has a file uri. */
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // Scans only up to the shorter of the two arrays, so an unpaired trailing entry is
        // ignored; each type is trimmed and compared without case.
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (PlaylistBuilder.FEED.equalsIgnoreCase(types[i].trim()) && !files[i].isEmpty()) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    AudioItem getItem(int i) {
        // Out-of-range indexes, including the -1 of no current track, give null instead of
        // throwing.
        return isValidIndex(i) ? items.get(i) : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int i) {
        currentIndex = i;
    }

    boolean isCurrentIndex(int i) {
        // Without the -1 check, passing -1 while no track is current would return true.
        return i != -1 && i == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    String getItemUri(int i) {
        AudioItem item = getItem(i);
        return item == null ? null : item.uri;
    }

    int indexOfItem(AudioItem item) {
        // Matches by AudioItem.isSameItem rather than by reference, and returns the first match.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        // A null uri ends the loop at once, so the result is -1.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical list: equal ids. */
    boolean matches(Playlist other) {
        // Lists with a null id never match, not even each other.
        return other != null && id != null && id.equals(other.id);
    }

    /** Equal ids and the same item uris in the same order. */
    boolean isEqualTo(Object other) {
        // Checks ids first and then sizes, so the uri loop below only runs for lists of equal
        // length.
        if (!(other instanceof Playlist) || !matches((Playlist) other)) {
            return false;
        }
        Playlist list = (Playlist) other;
        if (list.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!String.valueOf(getItemUri(i)).equals(list.getItemUri(i))) {
                return false;
            }
        }
        return true;
    }

    /** Back one track, wrapping to the last under ALL_TRACKS; false if it did not move. */
    boolean previous() {
        // Steps back inside the list; at index 0, or at -1 with nothing current, control falls
        // through to the wrap rule.
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        // Wraps only when this changes the index: a one-item list at 0 has size()-1 == 0, so it
        // returns false. From -1 it jumps to the last track.
        if (repeatMode == RepeatMode.ALL_TRACKS && size() > 0 && currentIndex != size() - 1) {
            currentIndex = size() - 1;
            return true;
        }
        return false;
    }

    /**
     * On to the next track: a random other one under SHUFFLE, wrapping to the first under
     * ALL_TRACKS; false at the end.
     */
    boolean next(AdvanceReason reason) {
        // Under SHUFFLE with two or more items this always moves and returns true, whatever the
        // repeat mode, so a shuffled list never reaches an end.
        if (shuffleMode == ShuffleMode.SHUFFLE && size() > 1) {
            int next = RANDOM.nextInt(size() - 1);
            // Example: with size 4 and current 1, nextInt(3) gives 0, 1 or 2, and values at or
            // above 1 shift up by one, so the pick is 0, 2 or 3 and never the current track. With
            // no current track (-1) the drawn value is used as it is.
            currentIndex = next >= currentIndex && currentIndex >= 0 ? next + 1 : next;
            return true;
        }
        // From -1 this lands on 0.
        if (currentIndex + 1 < size()) {
            currentIndex++;
            return true;
        }
        // Wraps to the first track unless already there, so a one-item list stops; OFF and
        // ONE_TRACK stop at the end.
        if (repeatMode == RepeatMode.ALL_TRACKS && size() > 0 && currentIndex != 0) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    private static String firstSegment(String id) {
        // "Podcast27345/podcast_playlist_1" gives "Podcast27345"; a null id, or one starting with
        // "/", gives an empty first part and so "Playlist".
        String name = id == null ? "" : id.split("/", 2)[0];
        return name.isEmpty() ? "Playlist" : name;
    }

    /** Builds a playlist from the track arrays, expanding FEED entries on a worker thread. */
    public static class PlaylistBuilder {
        /**
         * Matched case-insensitively after trimming, both here and in Playlist.isExpandable.
         */
        static final String FEED = "FEED";

        /**
         * Becomes the playlist id, and its first segment becomes ownerName.
         */
        public String path;
        public RefreshMode refreshMode = RefreshMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String episodeClassName;
        public String title;
        /**
         * Preset metadata. A feed fills description, language, link and category only where they
         * are null or empty, and fills author only when it is null.
         */
        public String description;
        public String author;
        public String category;
        public String language;
        public String imageUrl;
        public String link;
        public String comment;

        /**
         * Accumulates across every addTracks call and every feed, in entry order; build() copies
         * these into the new playlist.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because the builder can run on a worker thread while other threads read these
         * flags or set cancelled.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        /**
         * The context is not used. With this constructor path stays null until it is set, which
         * gives a list with a null id and ownerName "Playlist".
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.path = id;
            this.title = title;
        }

        /** Reads the four string-arrays; on the main thread, so FEED entries are skipped. */
        PlaylistBuilder loadTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            // Passes expandFeeds false, so no network call happens here and FEED entries give no
            // items.
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes), false);
        }

        /** One item per entry; a FEED entry is fetched and gives one item per enclosure. */
        PlaylistBuilder addTracks(String[] uris, String[] titles, String[] descriptions, String[] types) {
            // Does network I/O for FEED entries, so call it off the main thread.
            return addTracks(uris, titles, descriptions, types, true);
        }

        private PlaylistBuilder addTracks(String[] uris, String[] titles, String[] descriptions,
                                          String[] types, boolean expandFeeds) {
            // started stays true afterwards, and the finally block sets running back to false even
            // if the loop throws.
            started = true;
            running = true;
            try {
                // cancel() stops the loop before the next entry, and items already added stay.
                for (int i = 0; i < uris.length && !cancelled; i++) {
                    // A missing type, title or description becomes the empty string, so the uris
                    // array alone decides how many entries are read.
                    String type = i < types.length ? types[i] : "";
                    if (FEED.equalsIgnoreCase(type.trim())) {
                        if (expandFeeds) {
                            // A failed fetch only sets failed. The loop goes on with the next
                            // entry, but build() will then return null.
                            expandFeed(uris[i]);
                        }
                        continue;
                    }
                    AudioItem item = new AudioItem();
                    item.uri = uris[i];
                    item.title = i < titles.length ? titles[i] : "";
                    item.description = i < descriptions.length ? descriptions[i] : "";
                    AudioItem.Type itemType = AudioItem.typeOf(type, uris[i]);
                    // When the declared type maps to no AudioItem.Type, the type is worked out
                    // again from the uri with an empty type string.
                    item.type = itemType == null ? AudioItem.typeOf("", uris[i]) : itemType;
                    items.add(item);
                }
            } finally {
                running = false;
            }
            return this;
        }

        private void expandFeed(String feedUri) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(feedUri).openConnection();
                // HttpURLConnection does not follow a redirect that changes protocol, such as http
                // to https; that case shows up below as a non-200 code.
                connection.setInstanceFollowRedirects(true);
                // Any status other than 200 counts as a failure of the whole build.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    failed = true;
                    return;
                }
                try (InputStream in = connection.getInputStream()) {
                    // The stream is closed before the connection is disconnected in the finally
                    // block.
                    parseFeed(in);
                }
            } catch (IOException | XmlPullParserException e) {
                failed = true;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private void parseFeed(InputStream in) throws XmlPullParserException, IOException {
            XmlPullParser parser = Xml.newPullParser();
            // Namespace processing is off, so prefixed tags keep names such as "itunes:author",
            // which is what the switch cases match.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding itself.
            parser.setInput(in, null);
            // channelTitle and channelAuthor hold the latest channel-level values seen so far;
            // item is non-null only between <item> and </item>.
            String channelTitle = "";
            String channelAuthor = "";
            AudioItem item = null;
            boolean inImage = false;
            // A cancel stops parsing at the next event, and items already closed are kept.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                 event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.END_TAG) {
                    // An item enters the list only at its closing tag, and only if an enclosure
                    // gave it a non-empty url.
                    if ("item".equals(name) && item != null) {
                        if (!item.uri.isEmpty()) {
                            // Album and the fallback artist come from channel values read before
                            // this point, so channel tags placed after the items never reach them.
                            item.album = channelTitle;
                            if (item.artist == null && !channelAuthor.isEmpty()) {
                                item.artist = channelAuthor;
                            }
                            items.add(item);
                        }
                        item = null;
                    } else if ("image".equals(name)) {
                        inImage = false;
                    }
                    continue;
                }
                // Text, comments and other event kinds are skipped.
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                // The order of checks matters: inside an item every tag is item data, inside
                // <image> only url counts, and only after that are tags read as channel data, so
                // an <image><title> never overwrites channelTitle.
                if ("item".equals(name)) {
                    item = new AudioItem();
                    item.type = AudioItem.Type.REMOTE;
                } else if ("image".equals(name)) {
                    inImage = true;
                } else if ("enclosure".equals(name) && item != null) {
                    // With no url attribute the uri is empty, and the item is then dropped at its
                    // end tag.
                    String url = parser.getAttributeValue(null, "url");
                    item.uri = url == null ? "" : url;
                } else if (item != null) {
                    // nextText reads the element's text and consumes its end tag, so these
                    // elements never reach the END_TAG branch.
                    switch (name) {
                        // A title is kept as read, even when it is blank.
                        case "title": item.title = parser.nextText(); break;
                        case "description": item.description = orNull(parser.nextText()); break;
                        case "pubDate": item.date = orNull(parser.nextText()); break;
                        case "itunes:author": item.artist = orNull(parser.nextText()); break;
                        case "itunes:duration": item.duration = parseDuration(parser.nextText()); break;
                        default: break;
                    }
                } else if (inImage) {
                    // The first url wins, and a preset imageUrl is never replaced.
                    if ("url".equals(name) && imageUrl == null) {
                        imageUrl = parser.nextText();
                    }
                } else {
                    switch (name) {
                        // A later channel title or author tag overwrites an earlier one.
                        case "title": channelTitle = parser.nextText(); break;
                        case "itunes:author": channelAuthor = parser.nextText(); break;
                        // orElse keeps a value already on the builder, whether it was preset or
                        // came from an earlier feed.
                        case "description": description = orElse(description, parser.nextText()); break;
                        case "language": language = orElse(language, parser.nextText()); break;
                        case "link": link = orElse(link, parser.nextText()); break;
                        case "category": category = orElse(category, parser.nextText()); break;
                        default: break;
                    }
                }
            }
            if (author == null && !channelAuthor.isEmpty()) {
                author = channelAuthor;
            }
            // An empty preset title is replaced as well, while author is filled only when it is
            // null.
            if (title == null || title.isEmpty()) {
                title = channelTitle;
            }
        }

        /** The text, or null when it is empty. */
        private static String orNull(String text) {
            // Blank text gives null; other text is returned untrimmed.
            return text.trim().isEmpty() ? null : text;
        }

        private static String orElse(String value, String other) {
            return value == null || value.isEmpty() ? other : value;
        }

        /** "SS", "MM:SS" or "HH:MM:SS" in seconds; 0 when unreadable. */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    // "1:02:03" gives (1*60 + 2)*60 + 3 = 3723. A blank string or a non-numeric
                    // part such as "12:3x" makes parseInt throw, and the result is 0.
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        /** The playlist, current index -1; null when a feed could not be read. */
        Playlist build() {
            // One failed feed discards the whole result, including the items that did load.
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            // folder is not set here, so it stays null.
            playlist.id = path;
            playlist.ownerName = firstSegment(path);
            playlist.ownerClassName = episodeClassName;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.language = language;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.comment = comment;
            playlist.refreshMode = refreshMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Only the list is copied; the AudioItem objects are shared with the builder.
            playlist.items.addAll(items);
            return playlist;
        }

        void cancel() {
            // Read only by the addTracks loop and the feed parser, so a list that was already
            // built is unaffected.
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isStarted() {
            return started;
        }

        boolean isRunning() {
            return running;
        }
    }

    /** The saved list: a JSON file in app storage with the time it was written. */
    public static class PlaylistFile {
        /**
         * CANCELLED is never set in this class; another thread writes it into state to stop a
         * read.
         */
        public enum LoadState { IDLE, READING, WRITING, DONE, CANCELLED }

        public volatile LoadState state = LoadState.IDLE;
        /**
         * Milliseconds since the epoch of the last write, or the value loaded by read().
         */
        public long timestamp;
        /**
         * Holds the list given to the constructor or the one from a successful read; a failed
         * parse sets it to null.
         */
        private Playlist playlist;
        private volatile boolean failed;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        void read(Context context, String fileName) throws IOException {
            state = LoadState.READING;
            // Reads the whole file into memory before parsing, and checks for a cancel between 8
            // KB chunks.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // A cancel returns before parsing, leaving playlist and failed unchanged and
                    // state at CANCELLED.
                    if (state == LoadState.CANCELLED) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
            }
            try {
                // Decoded as UTF-8 to match write().
                fromJson(new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
                playlist = null;
            }
            // A cancel that arrives during parsing is kept and not overwritten by DONE.
            if (state != LoadState.CANCELLED) {
                state = LoadState.DONE;
            }
        }

        Playlist toPlaylist(Context context) {
            // The context is not used. This returns null before any read on a file made with the
            // no-argument constructor, and after a failed read.
            return playlist;
        }

        void write(Context context, String fileName) throws IOException {
            state = LoadState.WRITING;
            // Stamped before toJson runs, so the saved file carries this write's time.
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any earlier file of that name in app storage.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(toJson().toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // Set to DONE even when the write fails; hasFailed() reports only read failures.
                state = LoadState.DONE;
            }
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean hasFailed() {
            return failed;
        }

        boolean isStarted() {
            return state != LoadState.IDLE;
        }

        boolean isRunning() {
            return state == LoadState.READING || state == LoadState.WRITING;
        }

        private JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            // org.json drops a key whose value is null, and the optString defaults in fromJson
            // turn those missing keys back into nulls.
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("category", playlist.category);
            json.put("language", playlist.language);
            json.put("imageUrl", playlist.imageUrl);
            json.put("link", playlist.link);
            json.put("comment", playlist.comment);
            json.put("folder", playlist.folder);
            json.put("ownerClassName", playlist.ownerClassName);
            // Enums are stored by name, so renaming a constant makes older files fail to load.
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("refreshMode", playlist.refreshMode.name());
            // currentIndex and playerState are not written, so a reloaded list starts at -1 and
            // Stopped.
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("type", item.type.name());
                entry.put("date", item.date);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("duration", item.duration);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private void fromJson(JSONObject json) throws JSONException {
            // timestamp, id, items and each item's uri and type are required. The getters throw
            // JSONException when one is missing, and read() then marks the load as failed.
            timestamp = json.getLong("timestamp");
            Playlist list = new Playlist();
            list.id = json.getString("id");
            // ownerName is not stored but taken again from the id.
            list.ownerName = firstSegment(list.id);
            list.title = json.optString("title", null);
            list.description = json.optString("description", null);
            list.author = json.optString("author", null);
            list.category = json.optString("category", null);
            list.language = json.optString("language", null);
            list.imageUrl = json.optString("imageUrl", null);
            list.link = json.optString("link", null);
            list.comment = json.optString("comment", null);
            list.folder = json.optString("folder", null);
            list.ownerClassName = json.optString("ownerClassName", null);
            list.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            list.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            list.refreshMode = RefreshMode.valueOf(json.optString("refreshMode", RefreshMode.MANUAL.name()));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.uri = entry.getString("uri");
                // A missing title becomes the empty string, while the other missing text fields
                // become null.
                item.title = entry.optString("title", "");
                item.description = entry.optString("description", null);
                item.type = AudioItem.Type.valueOf(entry.getString("type"));
                item.date = entry.optString("date", null);
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.duration = entry.optInt("duration", 0);
                list.items.add(item);
            }
            // Assigned only after every item has parsed, so a failure partway through never leaves
            // a half-built list here.
            playlist = list;
        }
    }
}
