/*
 * Checks AudioCacheMap in four ways: least-recently-used eviction that deletes the evicted entry's
 * file, cache file names taken from URLs, the do-nothing NULL map, and a write/read round trip
 * that rejects a changed format.
 */
package com.ralsator.sourateyasinwaqiaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void theLeastRecentlyUsedEntryIsEvictedWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity two; the listener records each evicted key with its success flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        File file = new File(map.getFile("http://h/a.wav"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setPath("http://h/a.wav", file.getPath());
        map.setFlag("http://h/a.wav", true);
        map.setCacheIndex("http://h/b.wav", 10);
        // Reading a's status counts as a use, so b becomes the oldest entry and is evicted when c
        // arrives.
        map.getStatus("http://h/a.wav");
        map.setCacheIndex("http://h/c.wav", 20);
        assertFalse(map.isInCache("http://h/b.wav"));
        // isInCache does not count as a use: a stays older than c, so d evicts a, as the later
        // assertions expect.
        assertTrue(map.isInCache("http://h/a.wav"));

        map.setCacheIndex("http://h/d.wav", 30);
        // The test waits for the listener rather than checking at once, since the report may come
        // later.
        Broadcasts.until(() -> !deleted.isEmpty());
        assertEquals(List.of("http://h/a.wav true"), deleted);
        assertFalse(file.exists());
        // An evicted key still yields an item, with status NONE.
        assertEquals(CacheItem.Status.NONE, map.getItem("http://h/a.wav").status);
    }

    @Test
    public void aTakenFileNameGetsANumber() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        String first = map.getFile("http://h/show/ep%201.mp3?x=1");
        // The query is dropped and % becomes _, so ep%201.mp3 is stored as ep_201.mp3.
        assertTrue(first.endsWith("/ep_201.mp3"));
        map.setPath("http://h/one", first);
        // Once setPath claims that name for another key, the same name gets -1 before its
        // extension.
        assertTrue(map.getFile("http://h/other/ep%201.mp3").endsWith("/ep_201-1.mp3"));
        AudioCacheMap.NULL.setStatus("http://h/x", CacheItem.Status.QUEUED);
        assertFalse(AudioCacheMap.NULL.isInCache("http://h/x"));
    }

    @Test
    public void theFileFormatKeepsEveryEntryAndRefusesOthers() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath("k", "/p/k.wav");
        map.setFlag("k", true);
        map.setCacheIndex("k", 42, CacheItem.Status.PAUSED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.write(out);
        AudioCacheMap back = AudioCacheMap.read(new ByteArrayInputStream(out.toByteArray()));
        CacheItem item = back.getItem("k");
        assertEquals("/p/k.wav", item.filePath);
        assertTrue(item.downloaded);
        assertEquals(42, item.cacheIndex);
        assertEquals(CacheItem.Status.PAUSED, item.status);

        byte[] bytes = out.toByteArray();
        // Changing the fourth byte must make read refuse the whole stream with an IOException.
        bytes[3] = 9;
        try {
            AudioCacheMap.read(new ByteArrayInputStream(bytes));
            fail();
        } catch (IOException expected) {
            // another version
        }
    }
}
