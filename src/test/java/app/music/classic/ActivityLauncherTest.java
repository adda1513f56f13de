/*
 * Robolectric tests of ActivityLauncher.launchByName. A name resolving to an Activity subclass is
 * started with FLAG_ACTIVITY_CLEAR_TOP. A class that is not an activity has runIntent(Activity)
 * called instead. An unknown name throws IllegalArgumentException whose message contains the name.
 * Names are given without the package, so the nested classes are passed by binary name, such as
 * "ActivityLauncherTest$Screen".
 */
package app.music.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityLauncherTest {
    /** A screen launchByName can find under the app package. */
    public static class Screen extends Activity {
    }

    /** A non-activity class launchByName runs instead of starting. */
    public static class Runner {
        /**
         * Static because launchByName builds the Runner itself and the test never holds that
         * instance.
         */
        static Activity ranWith;

        public void runIntent(Activity activity) {
            ranWith = activity;
        }
    }

    /**
     * JUnit makes a new test object per method, so each test gets its own freshly set-up activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void launchByNameStartsTheScreenOnTop() {
        ActivityLauncher.launchByName(activity, "ActivityLauncherTest$Screen", "Screen");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Screen.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void launchByNameRunsANonActivityClass() {
        // Reset because a static value would survive from any earlier test in the same class
        // loader.
        Runner.ranWith = null;
        ActivityLauncher.launchByName(activity, "ActivityLauncherTest$Runner", "Runner");
        assertSame(activity, Runner.ranWith);
        // Running the class must not also start an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void launchByNameReportsAnUnknownClassAndLaunchesNothing() {
        try {
            ActivityLauncher.launchByName(activity, "NoSuchScreen", "None");
            // Reached only if launchByName returned normally.
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("NoSuchScreen"));
        }
        // Even after the failure nothing may have been started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
