/*
 * Runs on the IntentService worker thread, one intent at a time, and turns an AudioItem into a
 * system default sound. The steps run in a fixed order: copyTrack writes the file, then any
 * earlier media-store row for the same path is deleted, the new row is inserted, and the returned
 * content URI becomes the default for the chosen type. An IOException or RuntimeException from any
 * step turns the result into ERROR, and the result broadcast is sent either way.
 */
package com.Jalbetro.bestsongs;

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
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager type): copies it, from the assets (under AUDIO_FOLDER when one is given), its
 * http address or its file, into the music directory, registers the copy with the media store and
 * makes it that default sound. Ends with a local RINGTONE_SET broadcast, or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Shared prefix of the extra keys read here and of the broadcast actions sent back.
     */
    private static final String PREFIX = "com.Jalbetro.bestsongs.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no RINGTONE_TYPE extra the track becomes the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as success and is overwritten only in the catch block.
        String result = "RINGTONE_SET";
        try {
            File copy = copyTrack(item, folder);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            String mimeType = URLConnection.guessContentTypeFromName(copy.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
            // The three flags are compared against the same type, so a ringtone, notification or
            // alarm type sets exactly its own flag. IS_MUSIC is written false in every case.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // Chooses the internal or external audio table from where the copy's path lies.
            Uri table = MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath());
            // A copy set before is registered again, not twice.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?",
                    new String[]{copy.getAbsolutePath()});
            // A null URI means the store did not accept the row. It is rethrown as an IOException
            // so the one catch block reports ERROR.
            Uri sound = getContentResolver().insert(table, values);
            if (sound == null) {
                throw new IOException("Media store refused " + copy);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Sent after the try block, so a listener hears back on success and on failure alike.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result));
    }

    private File copyTrack(AudioItem item, String folder) throws IOException {
        // The public music directory, created if it is missing. Failing to create it aborts before
        // any stream is opened.
        File musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        if (!musicDir.isDirectory() && !musicDir.mkdirs()) {
            throw new IOException("Cannot create " + musicDir);
        }
        // Named after the last path segment of item.uri. A file already there with that name is
        // truncated and overwritten.
        File copy = new File(musicDir, new File(item.uri).getName());
        // The folder prefix applies only to the asset source. For example, folder "sounds" and uri
        // "bell.mp3" give the asset "sounds/bell.mp3".
        String asset = ((folder != null) && !folder.isEmpty()) ? folder + "/" + item.uri : item.uri;
        // Picks the source in order: an asset; otherwise, for a cacheable item, a stream of its
        // URL; otherwise the file at the URI's path. try-with-resources closes both streams,
        // including when the copy fails.
        try (InputStream in = item.isAsset() ? getAssets().open(asset)
                : item.isCacheable() ? new URL(item.uri).openStream()
                : new FileInputStream(Uri.parse(item.uri).getPath());
             OutputStream out = new FileOutputStream(copy)) {
            // Copies 8 KB at a time until read returns -1, writing only the n bytes each read
            // filled.
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return copy;
    }
}
