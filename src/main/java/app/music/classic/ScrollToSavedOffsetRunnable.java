/*
 * Scrolls the given view vertically to the screen's trackInfoScrollY, read at run time, and resets
 * the horizontal position to 0.
 */
package app.music.classic;

import android.widget.ScrollView;

final class ScrollToSavedOffsetRunnable implements Runnable {
  final Audio66963 audio;
  final ScrollView scrollView;
  ScrollToSavedOffsetRunnable(Audio66963 audio, ScrollView scrollView) {
    this.audio = audio;
    this.scrollView = scrollView;
  }

  @Override
  public final void run()
  {
    scrollView.scrollTo(0, audio.trackInfoScrollY);
  }
}
