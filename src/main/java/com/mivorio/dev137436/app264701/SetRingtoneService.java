/*
 * Handles one intent per track. It picks the public folder for the requested sound type and
 * streams the track there, from the app's assets or from its URL. It then registers the copy in
 * the media store with only the matching ringtone, notification or alarm flag set, and makes the
 * new media row the system default for that type. Every step sits in one try, so the single
 * broadcast at the end is RINGTONE_SET only when all of them finished.
 */
package com.mivorio.dev137436.app264701;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the public ringtone, notification or alarm folder, adds it to the media store
 * and makes it the default sound of that type. Broadcasts RINGTONE_SET, or ERROR when any step
 * fails.
 */
public final class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev137436.app264701.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev137436.app264701.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.mivorio.dev137436.app264701.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = "com.mivorio.dev137436.app264701.SetRingtoneService.RINGTONE_SET";
        try {
            // Any type other than ringtone or notification lands in the alarms folder.
            String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
            // The file takes the last path segment of the track's uri as its name, and a file of
            // that name already in the folder is overwritten.
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), Uri.parse(item.uri).getLastPathSegment());
            file.getParentFile().mkdirs();
            // Asset paths are prefixed with the playlist's asset folder, as the list screen does.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // getContentUriForPath picks the internal or external audio table from the path, and
            // the returned row uri is what becomes the default.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            // A failure here still reports ERROR, although the copied file and the media row
            // already exist.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            action = "com.mivorio.dev137436.app264701.SetRingtoneService.ERROR";
        }
        // Sent with no package and no extras, so receivers learn only success or failure.
        sendBroadcast(new Intent(action));
    }
}
