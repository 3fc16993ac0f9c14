/*
 * Checks the conversions the screens rely on: FormatUtils time, size and progress-unit formatting,
 * DateParser across the date forms feeds use, and how PlaylistAdapter behaves with no playlist and
 * with no cache. Robolectric supplies the Application needed for string resources and views.
 */
package com.ralsator.sourateyasinwaqiaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.widget.FrameLayout;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FormatsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void timesAndSizesReadAsTheScreensShowThem() {
        // A negative time reads as zero, and 59_999 ms is cut down to 0:59 rather than rounded up
        // to 1:00.
        assertEquals("0:00", FormatUtils.formatMilliseconds(-5));
        assertEquals("0:59", FormatUtils.formatMilliseconds(59_999));
        // 3665 s is 1 h 1 min 5 s, so the hour form appears; 3540 s is 59 min and stays
        // minutes:seconds because it is under an hour.
        assertEquals("1:01:05", FormatUtils.formatSeconds(3665));
        assertEquals("59:00", FormatUtils.formatSeconds(3540));
        // Long.MAX_VALUE is clamped to Integer.MAX_VALUE rather than overflowing into a negative
        // int.
        assertEquals(Integer.MAX_VALUE, FormatUtils.toProgressUnits(Long.MAX_VALUE));
        assertEquals(7, FormatUtils.toProgressUnits(8044));
        // 8000 bytes read as 8.0 kB, so a kB here is 1000 bytes, shown with one decimal.
        assertEquals("Downloading 1.0 kB of 8.0 kB", FormatUtils.formatDownloadProgress(app, 1000, 8000,
                app.getString(R.string.downloading_x_of_y_bytesize)));
    }

    @Test
    public void feedDatesAreReadAndOtherTextIsNot() {
        Date rfc = DateParser.parse("Mon, 07 Dec 2026 08:00:00 GMT");
        // The offset form at +0100 and the ISO form with Z name the same instant, so both parse to
        // this value and offsets are applied.
        assertEquals(1796630400000L, rfc.getTime());
        assertEquals(rfc, DateParser.parse("7 Dec 2026 09:00:00 +0100"));
        assertEquals(rfc, DateParser.parse("2026-12-07T08:00:00Z"));
        // A bare date parses as midnight UTC, 28_800_000 ms (8 h) before the 08:00 instant above.
        assertEquals(1796601600000L, DateParser.parse("2026-12-07").getTime());
        assertNull(DateParser.parse("next Monday"));
        // Trailing text makes the whole string fail instead of yielding its date prefix, and null
        // gives null rather than throwing.
        assertNull(DateParser.parse("2026-12-07 and more"));
        assertNull(DateParser.parse(null));
    }

    @Test
    public void theAdapterHasNoRowsWithoutAListAndNoStatusWithoutACache() {
        // With a null playlist and a null cache there are no rows, and getItem outside the range
        // gives null.
        PlaylistAdapter empty = new PlaylistAdapter(app, position -> { }, (menu, position) -> { }, null, null,
                R.layout.podcast_list_row_podcast27345);
        assertEquals(0, empty.getItemCount());
        assertNull(empty.getItem(0));

        String[] none = new String[0];
        // One REMOTE track with no titles or descriptions: its row shows the URI as the title, and
        // without a cache the status and time stay empty.
        Playlist playlist = new Playlist.PlaylistBuilder("P/1", "t").addTracks(new String[] {"http://h/a.wav"},
                none, none, new String[] {"REMOTE"}).build();
        PlaylistAdapter adapter = new PlaylistAdapter(app, position -> { }, (menu, position) -> { }, playlist, null,
                R.layout.podcast_list_row_podcast27345);
        PlaylistAdapter.RowHolder row = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(row, 0);
        assertEquals("http://h/a.wav", row.title.getText().toString());
        assertEquals("", row.status.getText().toString());
        assertEquals("", row.time.getText().toString());
        assertNull(adapter.getItem(1));
    }
}
