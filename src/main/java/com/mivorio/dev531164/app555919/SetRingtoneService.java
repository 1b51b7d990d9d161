package com.mivorio.dev531164.app555919;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the phone's ringtone, notification or alarm sound (extra RINGTONE_TYPE, a
 * RingtoneManager type): copies the bundled file (AUDIO_FOLDER/uri in the assets) or the file
 * the cache downloaded to the public Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore and makes it the default sound of that type. Broadcasts
 * SetRingtoneService.RINGTONE_SET, or ERROR when the track is neither bundled nor downloaded or
 * the copy fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * An IntentService needs a no-argument constructor. The name is given to its worker thread.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev531164.app555919.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "com.mivorio.dev531164.app555919.SetRingtoneService.RINGTONE_SET";
        try {
            // Writing the default sound changes system settings, which needs the WRITE_SETTINGS
            // grant. Without it a SecurityException comes, reported here as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, copyToMediaStore(item, folder, type));
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            result = "com.mivorio.dev531164.app555919.SetRingtoneService.ERROR";
        }
        // Receivers get this broadcast only if their filter lists CATEGORY_DEFAULT.
        sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Returns the MediaStore entry of the copy. */
    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // Ringtones is the folder for every type other than notification and alarm, TYPE_ALL
        // included.
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // a remote track only when AudioCacheService downloaded it
        InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new FileInputStream(new AudioCacheMap().createPath(item.uri));
        Uri sound;
        try {
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // scoped storage: the MediaStore makes the file in the public folder
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // On Q and later the row is inserted first, because its uri is the only way to get
                // a stream to the new file.
                sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (sound == null) {
                    throw new IOException("MediaStore did not take " + name);
                }
                out = resolver.openOutputStream(sound);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The mkdirs result is not used. A folder that cannot be made shows up as a
                // FileNotFoundException from FileOutputStream, which is an IOException.
                dir.mkdirs();
                File file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getPath());
                out = new FileOutputStream(file);
                // null marks that the row is inserted after the copy, once the file is complete.
                sound = null;
            }
            try {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // Each stream closes in its own finally, out before in, so a failed copy leaks
                // neither.
                out.close();
            }
        } finally {
            in.close();
        }
        // Only before Q is sound still null here. That row points at the written file through
        // DATA.
        if (sound == null) {
            sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (sound == null) {
                throw new IOException("MediaStore did not take " + name);
            }
        }
        return sound;
    }
}
