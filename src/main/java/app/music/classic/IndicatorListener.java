package app.music.classic;

import android.view.View;

/** Audio66822's blink step: each run shows or hides the current-time label in turn. */
final class IndicatorListener implements Runnable
{
    final Audio66822 activity;

    IndicatorListener(Audio66822 activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        if (activity.timeCurrent == null)
            return;
        activity.timeCurrent.setVisibility(activity.blinkVisible ? View.VISIBLE : View.INVISIBLE);
        activity.blinkVisible = !activity.blinkVisible;
    }
}
