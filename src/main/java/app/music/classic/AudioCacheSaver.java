/*
 * Takes a file name and a parcelled AudioCacheMap from the intent and writes the map with
 * AudioCacheMap.write to that app-private file. It then sends one broadcast with the file name:
 * SAVED, or ERROR if writing or closing threw IOException.
 */
package app.music.classic;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Writes a cache map to its file in app storage. */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("azmah.music.classic.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("azmah.music.classic.extra.AUDIO_CACHE");
        // SAVED is the default and is replaced only in the catch, so exactly one broadcast goes
        // out either way.
        String action = "azmah.music.classic.AudioCacheSaver.broadcast.SAVED";
        try {
            // MODE_PRIVATE replaces any earlier file; output is buffered until close.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
            try {
                map.write(out);
            } finally {
                // close flushes the buffer, so a failed flush also reaches the catch and reports
                // ERROR.
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            action = "azmah.music.classic.AudioCacheSaver.broadcast.ERROR";
        }
        Intent done = new Intent(action);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("azmah.music.classic.extra.FILENAME", fileName);
        sendBroadcast(done);
    }
}
