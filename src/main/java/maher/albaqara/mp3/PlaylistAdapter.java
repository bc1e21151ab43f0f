/*
 * Feeds a list view from a Playlist by position: the count and items come from the playlist, and
 * the ids are the positions themselves.
 */
package maher.albaqara.mp3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One row a track: its title and its description.
 */
public class PlaylistAdapter extends BaseAdapter {
    private final Context context;
    private Playlist playlist;

    public PlaylistAdapter(Context context, Playlist playlist) {
        this.context = context;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this call the list would keep showing the old playlist's count and rows.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null playlist shows as an empty list.
        return (playlist == null) ? 0 : playlist.size();
    }

    @Override
    public Object getItem(int position) {
        return (playlist == null) ? null : playlist.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they do not stay with a track across playlist changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row is reused, and a new row is inflated only when none is given;
        // attachToRoot is false because the list adds the row itself.
        if (row == null) {
            row = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2,
                    parent, false);
        }
        // getCount keeps positions in range, so this item is not null here.
        AudioItem item = (AudioItem) getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(item.getTitle());
        ((TextView) row.findViewById(android.R.id.text2)).setText(item.getDescription());
        return row;
    }
}
