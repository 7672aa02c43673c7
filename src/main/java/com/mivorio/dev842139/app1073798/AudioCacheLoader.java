package com.mivorio.dev842139.app1073798;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Loads a cache file from the app's files folder, registers the map it holds with
 * AudioCacheService.registerCacheMap under the file's name, and then broadcasts LOADED; a missing
 * file gives FILE_NOT_FOUND and an unreadable one ERROR. Every broadcast carries the request's
 * extras (FILENAME and, for a merge, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED = "com.mivorio.dev842139.app1073798.AudioCacheLoader.broadcast.LOADED";

    public static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev842139.app1073798.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

    public static final String BROADCAST_ERROR = "com.mivorio.dev842139.app1073798.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev842139.app1073798.extra.FILENAME");
        String result = BROADCAST_ERROR;
        if (filename != null && filename.length() > 0) {
            try {
                AudioCacheService.registerCacheMap(filename, read(this, filename));
                result = BROADCAST_LOADED;
            } catch (FileNotFoundException e) {
                result = BROADCAST_FILE_NOT_FOUND;
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                e.printStackTrace();
            }
        }
        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /**
     * Reads the map AudioCacheSaver.write stored in the app's files folder under filename.
     * @throws  FileNotFoundException When there is no such file.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            return (AudioCacheMap) in.readObject();
        } finally {
            in.close();
        }
    }
}
