/*
 * Tests SetRingtoneService by handling, synchronously, the intent a screen sends, carrying an
 * AudioItem, an asset folder and a RingtoneManager type as extras. A receiver registered in setUp
 * records the last part of each result action, RINGTONE_SET or ERROR, in answers, which each test
 * compares with the expected sequence. The success case must copy the asset bytes into a new
 * MediaStore row with the matching flag and title, and point the matching system setting at that
 * row. Each failure case must broadcast ERROR, leave the setting unset and show a toast.
 */
package app.music.classic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Starts SetRingtoneService with the intent a screen's setRingtone sends. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Asset folder that holds track2.wav, which the success case copies.
     */
    static final String FOLDER = "Audio66821/playlist_483263_499528_66821";

    Application app;
    final List<String> answers = new ArrayList<String>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("azmah.music.classic.SetRingtoneService.RINGTONE_SET");
        filter.addAction("azmah.music.classic.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, e.g. an action ending in .ERROR is
                // stored as ERROR.
                answers.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    void setSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("azmah.music.classic.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("azmah.music.classic.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("azmah.music.classic.SetRingtoneService.RINGTONE_TYPE", type);
        // handleIntent runs the service's work on this thread; idling the main looper then
        // delivers the broadcasts and toasts it posted.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anAssetTrackBecomesRingtoneNotificationAndAlarmSound() throws Exception {
        AudioItem item = new AudioItem("track2.wav", "Second", "", AudioSource.ASSET);
        InputStream in = app.getAssets().open(FOLDER + "/track2.wav");
        byte[] asset = in.readAllBytes();
        in.close();
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] settings = { Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT };
        String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM };
        for (int i = 0; i < types.length; i++) {
            // The insert for pass i gets id i + 1, so the new row's URI ends in /1, /2 and /3 in
            // turn, and the registered stream captures the bytes the service writes there.
            Uri expected = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + (i + 1));
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            shadowOf(app.getContentResolver()).setNextDatabaseIdForInserts(i + 1);
            shadowOf(app.getContentResolver()).registerOutputStream(expected, copy);
            setSound(item, types[i]);
            assertEquals(expected.toString(), Settings.System.getString(app.getContentResolver(), settings[i]));
            assertArrayEquals(asset, copy.toByteArray());
            // Insert statements accumulate across passes, so entry i is the row made in this pass.
            ContentValues row = shadowOf(app.getContentResolver()).getInsertStatements().get(i).getContentValues();
            assertEquals(Boolean.TRUE, row.getAsBoolean(flags[i]));
            assertEquals("Second", row.getAsString(MediaStore.MediaColumns.TITLE));
        }
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), answers);
        // Only the last toast is checked, which comes from the third pass, the alarm.
        assertEquals("Second is now the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMissingTrackOrUnknownTypeIsAnError() throws IOException {
        // None changes the setting, and the user is told.
        setSound(null, RingtoneManager.TYPE_RINGTONE);
        // 3 matches none of RingtoneManager's single types, 1, 2 and 4.
        setSound(new AudioItem("track2.wav", "Second", "", AudioSource.ASSET), 3);
        setSound(new AudioItem("missing.wav", "Missing", "", AudioSource.ASSET), RingtoneManager.TYPE_ALARM);
        // A server that stops sending partway for longer than the read timeout.
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.wav", ex -> {
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(new byte[16]);
            ex.getResponseBody().flush();
            try {
                release.await(20, TimeUnit.SECONDS);
                ex.getResponseBody().write(new byte[16]);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.wav";
            setSound(new AudioItem(url, "Stalled", "", AudioSource.URL), RingtoneManager.TYPE_ALARM);
        } finally {
            release.countDown();
            server.stop(0);
        }
        // One ERROR each for the null item, the unknown type, the missing asset and the stalled
        // download.
        assertEquals(Arrays.asList("ERROR", "ERROR", "ERROR", "ERROR"), answers);
        assertEquals(null, Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        // The last toast comes from the stalled alarm download.
        assertEquals("Unable to set the alarm sound.", ShadowToast.getTextOfLatestToast());
    }
}
