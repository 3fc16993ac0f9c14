/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * asset folder and sound type from prefixed extras, calls setSound, and reports the outcome as a
 * local broadcast whose action is the prefix plus RINGTONE_SET or ERROR. setSound picks the public
 * folder and media-store flag for the type, copies the asset or local file there, inserts a
 * media-store row and makes that row the system default for the type. Any false result or
 * exception ends as ERROR.
 */
package com.ralsator.sourateyasinwaqiaa;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a sound to the public ringtone, notification or alarm folder, adds it to the media
 * store and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix for the extra keys and the result actions; senders and receivers must use the same
     * full strings.
     */
    private static final String PREFIX = "com.ralsator.sourateyasinwaqiaa.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean set = false;
        try {
            // A missing RINGTONE_TYPE reads as 0, which matches none of the three types, so the
            // result is ERROR.
            set = intent != null && setSound((AudioItem) intent.getParcelableExtra(PREFIX + "AUDIO_ITEM"),
                    intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
        } catch (IOException | RuntimeException e) {
            set = false;
        }
        Intent result = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
        // Receivers must list CATEGORY_DEFAULT in their filter, because every category on the
        // intent has to be matched by the filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String column;
        if (type == RingtoneManager.TYPE_RINGTONE) {
            directory = Environment.DIRECTORY_RINGTONES;
            column = MediaStore.Audio.Media.IS_RINGTONE;
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            column = MediaStore.Audio.Media.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            column = MediaStore.Audio.Media.IS_ALARM;
        } else {
            return false;
        }
        // Only asset or local-file items can be copied; anything else is refused.
        if (item == null || !(item.isAsset() || item.isLocalFile())) {
            return false;
        }
        // The file name is the text after the last slash: "audio/sura.mp3" gives "sura.mp3", and a
        // uri with no slash is used whole.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        // An existing file with that name in the public folder is overwritten by the copy.
        File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        target.getParentFile().mkdirs();
        // An asset path is folder + "/" + uri when a folder is given, such as "audio/a.mp3". A
        // file: uri is turned into its path, and any other uri is opened as a plain path.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                : new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
        ContentValues values = new ContentValues();
        // DATA points the row at the copied file, and the type's flag column marks it as a
        // ringtone, notification or alarm sound.
        values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title == null || item.title.isEmpty() ? name : item.title);
        values.put(column, true);
        // getContentUriForPath chooses the media table that matches where the copy was written.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
        // A refused insert leaves the copied file in place and reports ERROR.
        if (uri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }
}
