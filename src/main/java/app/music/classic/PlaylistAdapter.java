/*
 * Adapts a Playlist to a list view: the row count and the rows follow the playlist's display
 * order, and each row id is its position. setPlaylist swaps in another playlist and notifies the
 * view; this is how a screen adopts the service's instance.
 */
package app.music.classic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/** One row per item in display order: title, description and a marker on the current track. */
public class PlaylistAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final int rowLayoutResId;
    /**
     * May be null; the adapter then shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when the list offers one. New rows are inflated without
        // attaching them, because the list adds them to the parent itself.
        View row = (convertView != null) ? convertView
                : inflater.inflate(rowLayoutResId, parent, false);
        AudioItem item = (AudioItem) getItem(position);
        // Each view is optional: the layout may lack text1, text2 or icon, and the row fills only
        // the views it has.
        TextView title = (TextView) row.findViewById(android.R.id.text1);
        TextView description = (TextView) row.findViewById(android.R.id.text2);
        ImageView marker = (ImageView) row.findViewById(android.R.id.icon);
        if (title != null) {
            title.setText((item != null) ? item.getTitle() : "");
        }
        if (description != null) {
            description.setText((item != null) ? item.getDescription() : "");
        }
        if (marker != null) {
            boolean current = (playlist != null) && playlist.isCurrentIndex(position);
            // The image is set on every bind and only its visibility changes, so a recycled row
            // does not keep the marker of its old position.
            marker.setImageResource(android.R.drawable.ic_media_play);
            marker.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        }
        return row;
    }
}
