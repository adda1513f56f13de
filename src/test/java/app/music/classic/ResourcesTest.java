/*
 * Checks, through the generated R.array fields, that every screen's playlist resources are
 * consistent. Each array whose name ends in _track_files names a screen, and that screen's types,
 * titles and descriptions arrays must have the same length. Each type must be asset, url or
 * stream, asset rows must open as non-empty asset files, and exactly 16 screens must be found.
 */
package app.music.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** Each screen's four arrays line up, name only known track types, and its asset rows open as files. */
    @Test
    public void everyScreenPlaylistIsWellFormed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();
        List<String> types = Arrays.asList("asset", "url", "stream");
        int screens = 0;
        // getFields lists every array resource; the screen name is the text before the first
        // underscore, e.g. Audio66821_track_files gives Audio66821.
        for (Field field : R.array.class.getFields()) {
            String name = field.getName();
            if (!name.endsWith("_track_files")) {
                continue;
            }
            String screen = name.substring(0, name.indexOf('_'));
            String[] files = res.getStringArray(field.getInt(null));
            // getField throws NoSuchFieldException when a screen lacks one of its companion
            // arrays, which fails the test.
            String[] kinds = res.getStringArray(R.array.class.getField(screen + "_track_types").getInt(null));
            assertEquals(files.length, kinds.length);
            assertEquals(files.length, res.getStringArray(R.array.class.getField(screen + "_track_titles").getInt(null)).length);
            assertEquals(files.length, res.getStringArray(R.array.class.getField(screen + "_track_descriptions").getInt(null)).length);
            for (int i = 0; i < files.length; i++) {
                assertTrue(screen + " row " + i, types.contains(kinds[i]));
                if (kinds[i].equals("asset")) {
                    // Strips the Audio prefix, e.g. Audio66821 gives 66821, which forms the last
                    // part of the asset folder name; openFd throws if the file is absent.
                    String number = screen.substring("Audio".length());
                    AssetFileDescriptor fd = context.getAssets().openFd(
                            screen + "/playlist_483263_499528_" + number + "/" + files[i]);
                    assertTrue(fd.getLength() > 0);
                    fd.close();
                }
            }
            screens++;
        }
        // The count fails the test when a screen is added or removed without this number being
        // changed.
        assertEquals(16, screens);
    }
}
