/*
 * Handles a file's loaded tags for Audio66822: it resets that activity's track-info fields from
 * the item and the tags, then removes dialog 3 and shows dialog 2.
 */
package app.music.classic;

/** Receives a file's tags and shows them in Audio66822's track-info dialog. */
final class AudioLoadCallback implements MetadataCallback
{
    final Audio66822 activity;
    final AudioItem item;

    AudioLoadCallback(Audio66822 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onMetadataLoaded(TrackMetadata metadata)
    {
        activity.removeDialog(3);
        Audio66822.clearTrackInfoItem(activity);
        activity.trackInfoTitle = item.getTitle();
        // When there are no tags, the three tag fields are blanked rather than left alone, so the
        // dialog shows none of the previous item's values.
        if (metadata != null)
        {
            activity.trackInfoArtist = metadata.getArtist();
            activity.trackInfoAlbum = metadata.getAlbum();
            activity.trackInfoYear = metadata.getYear();
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // This path fills only a file's tags, so the Shoutcast field is cleared.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        Audio66822.resetTrackInfoScrollY(activity);
        activity.showingTrackInfo = true;
        Audio66822.clearMetadataTask(activity);
        activity.showDialog(2);
    }
}
