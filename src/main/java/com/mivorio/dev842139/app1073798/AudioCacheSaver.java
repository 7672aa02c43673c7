package com.mivorio.dev842139.app1073798;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's files
 * folder, in the foreground as AudioCacheService starts it. Broadcasts SAVED, CANCELLED when no
 * map is registered under the name, or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED = "com.mivorio.dev842139.app1073798.AudioCacheSaver.broadcast.SAVED";

    public static final String BROADCAST_CANCELLED = "com.mivorio.dev842139.app1073798.AudioCacheSaver.broadcast.CANCELLED";

    public static final String BROADCAST_ERROR = "com.mivorio.dev842139.app1073798.AudioCacheSaver.broadcast.ERROR";

    private static final int NOTIFICATION_ID = 0x0CAC4E01;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must enter the foreground promptly.
        startForeground(NOTIFICATION_ID, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev842139.app1073798.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = BROADCAST_CANCELLED;
        if (map != null) {
            try {
                write(this, filename, map);
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
                result = BROADCAST_ERROR;
            }
        }
        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.mivorio.dev842139.app1073798.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /**
     * Writes the map to filename in the app's files folder through a temporary file, so a failed
     * write leaves the previous file as it was.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        File file = context.getFileStreamPath(filename);
        File temp = File.createTempFile(filename, ".tmp", file.getParentFile());
        try {
            ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
            try {
                synchronized (map) {
                    out.writeObject(map);
                }
            } finally {
                out.close();
            }
            if (!temp.renameTo(file))
                throw new IOException("Unable to write " + file.getPath());
        } finally {
            if (temp.exists())
                temp.delete();
        }
    }

    /**
     * The notification the cache workers show while in the foreground, on AudioCacheService's
     * "audio_cache" channel.
     */
    static Notification createNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.cache_saving))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
