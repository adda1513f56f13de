/*
 * When the dialog is cancelled while a load task exists, it cancels that task with interruption.
 * It then resets and clears the track info and removes dialog 3. With no task it does nothing.
 */
package app.music.classic;

import android.content.DialogInterface;

final class CancelTaskOnCancelListener implements DialogInterface.OnCancelListener {
  final Audio66963 audio;
  CancelTaskOnCancelListener(Audio66963 audio) {
    this.audio = audio;
  }

  @Override
  public final void onCancel(DialogInterface d)
  {
    if (this.audio.loadTask != null) {
      this.audio.loadTask.cancel(true);
      Audio66963.resetTrackInfoTask(this.audio);
      Audio66963.clearTrackInfo(this.audio);
      this.audio.removeDialog(3);
    }
  }
}
