/*
 * Opens the track-info dialog from the first row's context menu and scrolls it to 10. It then
 * recreates the activity as a rotation would and checks that the rebuilt dialog is showing at the
 * same offset. The small-screen qualifier makes the dialog's content taller than its viewport, so
 * a scroll of 10 takes effect. ManagedDialogs makes showDialog and removeDialog behave as on a
 * device.
 */
package app.music.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Audio66841's track-info dialog keeps its scroll offset through a rotation (a screen small enough to scroll it). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.ManagedDialogs.class, qualifiers = "w200dp-h160dp")
public class Audio66841Test {
    @Test
    public void trackInfoKeepsItsScrollOffsetOnRotation() throws Exception {
        AndroidHost host = new AndroidHost();
        ActivityController<Audio66841> controller = host.start(Audio66841.class.getName());
        // Runs AsyncTasks inline on the calling thread, so the metadata fetch finishes without a
        // background thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Audio66841 activity = controller.get();
        ListView list = activity.getListView();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Builds the context menu for row 0 as a long press on it would.
        activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(0), 0, 0));
        for (int i = 0; i < menu.size(); i++) {
            // Every item in group 6 is selected.
            if (menu.getItem(i).getGroupId() == 6) {
                activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
            }
        }
        // Delivers started service intents and drains the main looper, so the dialog is up before
        // it is looked up.
        host.settle();
        ScrollView scroll = (ScrollView) ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        scroll.scrollTo(0, 10);
        // Proves the view really scrolled; scrollTo clamps to the content size, so a view with
        // nothing to scroll would stay at 0.
        assertEquals(10, scroll.getScrollY());
        assertTrue(scroll.getBottom() != 10);

        // Destroys and rebuilds the activity; the managed dialog and its saved view state come
        // back through the activity's instance state.
        controller.recreate();
        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // One more idle lets posted work, such as a restored scroll, run before the offset is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, ((ScrollView) info.findViewById(R.id.scrollview)).getScrollY());
    }
}
