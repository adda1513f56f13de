/*
 * When run, it expands the owner's target playlist and then refreshes it, in that order.
 */
package app.music.classic;

final class RefreshRunnable implements Runnable {
  final PlaybackController owner;
  RefreshRunnable(PlaybackController owner) {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.target.expandPlaylist();
    this.owner.target.refresh();
  }
}
