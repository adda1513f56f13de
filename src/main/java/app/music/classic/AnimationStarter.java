/*
 * Runnable that starts an animation on a weakly held view, so a pending post does not keep the
 * view alive. It does nothing once the view is collected, when the animation is null, or when the
 * view's visibility is 8.
 */
package app.music.classic;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final Animation animation;
    private final WeakReference viewRef;

    public AnimationStarter(View view, Animation animation) {
        viewRef = new WeakReference(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        View v = (View) viewRef.get();
        if (v != null && animation != null) {
            if (v.getVisibility() != 8) {
                v.startAnimation(animation);
            }
        }
    }
}
