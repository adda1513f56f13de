/*
 * Scrolls the given view to x 0 and y trackInfoScrollY. The offset is read when the runnable runs,
 * not when it is created.
 */
package app.music.classic;

import android.widget.ScrollView;

final class ScrollToOffsetRunnable implements Runnable {
  final Audio66957 audio;
  final ScrollView scrollView;
  ScrollToOffsetRunnable(Audio66957 audio, ScrollView scrollView) {
    this.audio = audio;
    this.scrollView = scrollView;
  }

  @Override
  public final void run()
  {
    scrollView.scrollTo(0, audio.trackInfoScrollY);
  }
}
