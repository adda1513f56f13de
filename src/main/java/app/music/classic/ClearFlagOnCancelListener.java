/*
 * Cancelling the dialog clears showingTrackInfo, the flag the track-info callbacks set before
 * showing dialog 2.
 */
package app.music.classic;

import android.content.DialogInterface;

final class ClearFlagOnCancelListener implements DialogInterface.OnCancelListener {
  final Audio66963 audio;
  ClearFlagOnCancelListener(Audio66963 audio) {
    this.audio = audio;
  }

  @Override
  public final void onCancel(DialogInterface d)
  {
    this.audio.showingTrackInfo = false;
  }
}
