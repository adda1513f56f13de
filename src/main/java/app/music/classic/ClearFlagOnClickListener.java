/*
 * Any button click on the dialog clears showingTrackInfo; which button was pressed is not checked.
 */
package app.music.classic;

import android.content.DialogInterface;

final class ClearFlagOnClickListener implements DialogInterface.OnClickListener {
  final Audio66963 audio;
  ClearFlagOnClickListener(Audio66963 audio) {
    this.audio = audio;
  }

  @Override
  public final void onClick(DialogInterface d, int w)
  {
    this.audio.showingTrackInfo = false;
  }
}
