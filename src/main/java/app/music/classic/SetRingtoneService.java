/*
 * Handles each request on the IntentService worker thread: it checks the item and sound type,
 * streams the track from assets or a URL into a new media store entry, and points the matching
 * system default at that entry. It then broadcasts the outcome within this package and posts a
 * toast on the main looper. From Q on, the entry is written through the resolver while pending;
 * earlier versions write a public file and register its path.
 */
package app.music.classic;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to the public ringtone, notification or alarm folder, adds it to the media store
 * and makes it that default sound. Answers with RINGTONE_SET or ERROR and tells the user with a
 * toast.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "azmah.music.classic.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "azmah.music.classic.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "azmah.music.classic.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "azmah.music.classic.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "azmah.music.classic.SetRingtoneService.ERROR";
    static final String EXTRA_ERROR_MESSAGE = "azmah.music.classic.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent ends the call with no broadcast and no toast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra reads as 0, which equals none of the three RingtoneManager types,
        // so it ends in the error path.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        int typeName = getTypeName(type);
        try {
            // Throwing here sends bad input through the same ERROR broadcast and failure toast as
            // a failed copy.
            if (item == null || typeName == 0) {
                throw new IOException("No track or unknown sound type " + type);
            }
            Uri uri = store(item, folder, type);
            // If this call throws, the copied entry stays in the media store and only ERROR is
            // sent.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendBroadcast(broadcast(BROADCAST_RINGTONE_SET));
            // A null or empty title shows the item's uri in the toast instead.
            String title = item.getTitle() != null && item.getTitle().length() > 0 ? item.getTitle() : item.getUri();
            toast(getString(R.string.sound_set, getString(typeName), title));
        } catch (Exception e) {
            Intent error = broadcast(BROADCAST_ERROR);
            error.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
            sendBroadcast(error);
            // An unknown type still needs a label for the toast, so the ringtone name stands in.
            toast(getString(R.string.unable_to_set_sound, getString(typeName != 0 ? typeName : R.string.ringtone)));
        }
    }

    /**
     * Returns a string resource id for the toast label, or 0 for any other type, which
     * onHandleIntent treats as invalid.
     */
    private static int getTypeName(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return R.string.ringtone;
        case RingtoneManager.TYPE_NOTIFICATION:
            return R.string.notification_sound;
        case RingtoneManager.TYPE_ALARM:
            return R.string.alarm_sound;
        default:
            return 0;
        }
    }

    private static String getDirectory(int type) {
        switch (type) {
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        default:
            return Environment.DIRECTORY_RINGTONES;
        }
    }

    /** Copies the track into the media store and returns its new uri. */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        String location = item.getUri();
        // The file name is the text after the last slash, e.g. a/b/song.mp3 gives song.mp3; with
        // no slash, lastIndexOf is -1 and the whole string is kept.
        String name = location.substring(location.lastIndexOf('/') + 1);
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.getTitle() != null && item.getTitle().length() > 0 ? item.getTitle() : name);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Exactly one of these three flags is true for a valid type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + location : location);
        } else {
            // A server that stalls for 10 s ends the copy with an error.
            URLConnection connection = new URL(location).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            in = connection.getInputStream();
        }
        try {
            Uri uri;
            // From Q on, RELATIVE_PATH places the entry in the public folder, and IS_PENDING 1
            // hides it from other apps until the bytes are written.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectory(type));
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("The media store refused " + name);
                }
                // The output stream is closed by copy; the pending flag is cleared only after a
                // full copy, so a failed copy leaves the entry pending.
                copy(in, resolver.openOutputStream(uri));
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, done, null, null);
            } else {
                // Before Q the file is written first, and its absolute path goes into DATA so the
                // media store row points at it.
                File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
                // mkdirs returns false when the folder already exists; a folder that cannot be
                // made fails at the FileOutputStream instead.
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) {
                    throw new IOException("The media store refused " + name);
                }
            }
            return uri;
        } finally {
            in.close();
        }
    }

    /**
     * Copies in 8 KB chunks until read reports the end of the stream, and closes only the output;
     * the caller owns the input.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }

    private Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        return intent;
    }

    /** onHandleIntent runs on a worker thread; a toast needs the main one. */
    private void toast(final String text) {
        // The application context is used because the service stops itself once its queue is
        // empty, possibly before the toast shows.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
