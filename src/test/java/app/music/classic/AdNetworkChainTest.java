/*
 * Drives ActivityTracker's create, resume, pause and destroy hooks around a walk through
 * AdNetworkChain's fallback networks on one screen. It then checks that the layout still holds its
 * single visible child and that no activity was started. This shows that none of these calls adds,
 * hides or launches anything.
 */
package app.music.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdNetworkChainTest {
    /** A screen's lifecycle hooks and a walk past every fallback index leave the layout as it was. */
    @Test
    public void walkOverTheFallbackNetworksShowsNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout contentLayout = new LinearLayout(activity);
        View child = new View(activity);
        child.setId(0);
        contentLayout.addView(child);

        // The hooks run in lifecycle order, with the chain walk between resume and pause.
        ActivityTracker.onCreate(activity, contentLayout);
        ActivityTracker.onResume(activity);
        AdNetworkChain chain = new AdNetworkChain();
        // Starts the walk from the first fallback index.
        chain.resetFallbackIndex();
        // Twelve calls with the real layout, then one with a null layout, which must not throw.
        for (int i = 0; i < 12; i++) {
            chain.showNextFallbackNetwork(activity, contentLayout);
        }
        chain.showNextFallbackNetwork(activity, null);
        ActivityTracker.onPause(activity);
        ActivityTracker.onDestroy(activity);

        // The layout must still hold exactly the child added above, still visible.
        assertEquals(1, contentLayout.getChildCount());
        assertEquals(View.VISIBLE, child.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
