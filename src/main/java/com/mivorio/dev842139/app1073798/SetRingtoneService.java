/*
 * setSound validates the item and the type, derives a file name and MediaStore values, then stores
 * the track in one of two ways depending on the Android version. On Android Q and later the
 * MediaStore row is inserted first and the track is written through it. On older versions the file
 * is written first and the row is inserted after it. Either way the new row's Uri becomes the
 * default for the chosen type, and onHandleIntent reports the outcome. openTrack picks the source
 * stream, copy moves the bytes, and deleteRows clears stale rows.
 */
package com.mivorio.dev842139.app1073798;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: the track is copied into the
 * public folder for that sound type, registered in the MediaStore and made the default. The
 * outcome is the local broadcast RINGTONE_SET, or ERROR with the extra ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The request's extras: an AudioItem parcelable, the asset folder string and a RingtoneManager
     * TYPE_* int.
     */
    static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev842139.app1073798.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev842139.app1073798.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev842139.app1073798.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "com.mivorio.dev842139.app1073798.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.mivorio.dev842139.app1073798.SetRingtoneService.ERROR";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev842139.app1073798.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        // IntentService runs each intent in turn on one worker thread, so the blocking network and
        // file work below stays off the main thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type reads as -1, which matches no case in setSound and ends as the
        // invalid-parameters error.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

        Intent result;
        try {
            setSound(item, folder, type);
            result = new Intent(ACTION_RINGTONE_SET);
        } catch (Exception e) {
            result = new Intent(ACTION_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_set_sound,
                    e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
        }
        // Every category on the intent must also be in a receiver's IntentFilter, so listeners
        // must declare CATEGORY_DEFAULT to get these broadcasts.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        if (item == null || TextUtils.isEmpty(item.uri))
            throw new IOException(getString(R.string.error_could_not_get_selected_item));
        if (item.playerType.isStream())
            throw new IOException(getString(R.string.set_sound_stream_refused));

        String directory;
        String flagColumn;
        // The type chooses both the public folder the copy goes to and the MediaStore flag column
        // set true on its row.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flagColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flagColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flagColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                throw new IOException(getString(R.string.error_invalid_parameters));
        }

        // An asset uri is a relative path and a remote uri is a URL, so both keep only their last
        // segment: "sounds/bell.mp3" gives "bell.mp3".
        String fileName = item.isAsset() ? new File(item.uri).getName() : Uri.parse(item.uri).getLastPathSegment();
        if (TextUtils.isEmpty(fileName))
            throw new IOException(getString(R.string.unable_to_determine_filename));

        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? fileName : item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(flagColumn, true);

        // One MediaStore row per file: a row left by an earlier copy to the same place is replaced.
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri soundUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: MediaStore owns the public folders, so the row comes first and the
            // track is written through it.
            String relativePath = directory + "/";
            deleteRows(contentUri, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
                    + MediaStore.MediaColumns.DISPLAY_NAME + "=?", relativePath, fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            // insert returns null when no row was created; the file name becomes the message shown
            // in the error broadcast.
            soundUri = getContentResolver().insert(contentUri, values);
            if (soundUri == null)
                throw new IOException(fileName);
            try {
                // openTrack is evaluated before openOutputStream, and copy closes both streams,
                // even when one of them fails.
                copy(openTrack(item, folder), getContentResolver().openOutputStream(soundUri));
            } catch (IOException e) {
                // The row was created before any bytes arrived, so it is removed and no empty
                // sound stays registered.
                getContentResolver().delete(soundUri, null, null);
                throw e;
            }
        } else {
            File targetDir = Environment.getExternalStoragePublicDirectory(directory);
            if (!targetDir.isDirectory() && !targetDir.mkdirs())
                throw new IOException(targetDir.getPath());
            File target = new File(targetDir, fileName);
            try {
                // A partly written file is deleted so a failed copy leaves nothing behind.
                copy(openTrack(item, folder), new FileOutputStream(target));
            } catch (IOException e) {
                target.delete();
                throw e;
            }
            String path = target.getAbsolutePath();
            deleteRows(contentUri, MediaStore.MediaColumns.DATA + "=?", path);
            values.put(MediaStore.MediaColumns.DATA, path);
            soundUri = getContentResolver().insert(contentUri, values);
            if (soundUri == null)
                throw new IOException(path);
        }

        // type is one of the three constants here, since the switch throws for any other value.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
    }

    /**
     * An asset from the playlist folder, the download cache's copy of a remote file, or else the
     * remote file itself.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset())
            return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);

        // The cache map may be null, and then the remote file is fetched over HTTP.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cache != null && cache.isCached(item.uri))
            return new FileInputStream(cache.getFilePath(item.uri));

        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        int status = connection.getResponseCode();
        // Only 200 is accepted. On success the connection stays open and its stream is closed
        // later by copy.
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + status + ": " + item.uri);
        }
        return connection.getInputStream();
    }

    /** Deletes the rows that match, each through its own Uri. */
    private void deleteRows(Uri contentUri, String selection, String... args) {
        // try-with-resources skips a null resource, and the loop's null check covers a query that
        // returns no cursor.
        try (Cursor cursor = getContentResolver().query(contentUri, new String[] { BaseColumns._ID },
                selection, args, null)) {
            while (cursor != null && cursor.moveToNext())
                getContentResolver().delete(ContentUris.withAppendedId(contentUri, cursor.getLong(0)), null, null);
        }
    }

    /** Copies in to out and closes both. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream input = in; OutputStream output = out) {
            // openOutputStream may return null; the input is still closed by try-with-resources.
            if (output == null)
                throw new IOException("No output stream");
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1)
                output.write(buffer, 0, count);
        }
    }
}
