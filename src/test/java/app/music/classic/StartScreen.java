/*
 * Launches one launcher activity under Robolectric, with every media source reported as 1000 ms
 * long with no preparation delay, then prints its title, each list row's title and description,
 * and the now-playing text.
 */
package app.music.classic;

import android.app.ListActivity;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start command (README): runs the app in its host, Robolectric. Starts the launcher entry named by
 * -Dscreen (default: the first) and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void start() throws Exception {
        // Set before the activity starts, so each player it creates gets this info for any source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AndroidHost host = new AndroidHost();
        List<String> screens = host.launcherActivities();
        System.out.println("Launcher entries: " + screens);
        String name = System.getProperty("screen", "");
        // A name without a dot gets the package prefix, so -Dscreen=Player becomes
        // app.music.classic.Player; an empty name takes the first launcher entry.
        String screen = name.isEmpty() ? screens.get(0) : name.contains(".") ? name : "app.music.classic." + name;
        ListActivity activity = host.<ListActivity>start(screen).get();
        System.out.println("Screen: " + activity.getTitle());
        ListAdapter rows = activity.getListAdapter();
        // A screen with no adapter prints no rows; each row must be an AudioItem.
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            AudioItem item = (AudioItem) rows.getItem(i);
            System.out.println("  " + (i + 1) + ". " + item.getTitle() + "  " + item.getDescription());
        }
        TextView nowPlaying = (TextView) activity.findViewById(R.id.track_title);
        System.out.println("Now playing: " + nowPlaying.getText());
    }
}
