package app.music.classic;

/** Receives a live stream's status page for Audio66822's track-info dialog. */
final class TextLoadCallback implements AudioItemEventListener
{
    final Audio66822 activity;
    final AudioItem item;

    TextLoadCallback(Audio66822 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(StreamMetadata metadata)
    {
        Audio66822.postTrackInfoFor(activity, item, metadata);
    }

    @Override
    public void onError(String url, int code)
    {
        // A stream with no status page (-1) or a wrong one (-3) is not asked again.
        if (code == -3 || code == -1)
            activity.lastPageHtml = url;
    }
}
