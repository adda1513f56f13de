/*
 * Runs on the IntentService worker thread: takes a file name from the intent extra, reads an
 * AudioCacheMap from that file in app-private storage and broadcasts the outcome. A missing file
 * still ends in a LOADED broadcast that carries an empty map. Any other read failure sends an
 * ERROR broadcast that has the file name and no map.
 */
package app.music.classic;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Reads a cache map file from app storage; a missing file loads as an empty map. */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("azmah.music.classic.extra.FILENAME");
        AudioCacheMap map;
        try {
            DataInputStream in = new DataInputStream(openFileInput(fileName));
            try {
                map = AudioCacheMap.read(in);
            } finally {
                // Closing in finally releases the file even when read throws partway, as on a
                // truncated file; a failing close also lands in the IOException branch.
                in.close();
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before its superclass IOException, so a first run
            // with no file yet counts as success.
            map = new AudioCacheMap();
        } catch (IOException e) {
            e.printStackTrace();
            Intent error = new Intent("azmah.music.classic.AudioCacheLoader.broadcast.ERROR");
            error.addCategory(Intent.CATEGORY_DEFAULT);
            error.putExtra("azmah.music.classic.extra.FILENAME", fileName);
            sendBroadcast(error);
            return;
        }
        Intent loaded = new Intent("azmah.music.classic.AudioCacheLoader.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra("azmah.music.classic.extra.FILENAME", fileName);
        // The map goes as a Parcelable, so it crosses the broadcast in the byte form built by
        // writeToParcel.
        loaded.putExtra("azmah.music.classic.extra.AUDIO_CACHE", map);
        sendBroadcast(loaded);
    }
}
