package com.dalralix.thewalk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalralix.thewalk.R;
import com.dalralix.thewalk.data.models.AudioPlaylistItem;

/**
 * Rows of an audio playlist: each shows the item's title and duration.
 */
public class AudioPlaylistItemAdapter extends ArrayAdapter<AudioPlaylistItem> {

    public AudioPlaylistItemAdapter(Context context) {
        super(context, R.layout.audio_playlist_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.audio_playlist_item, parent, false);

        AudioPlaylistItem item = getItem(position);
        ((TextView) row.findViewById(R.id.audio_title)).setText(item.getAudioTitle());
        ((TextView) row.findViewById(R.id.audio_duration)).setText(item.getAudioDuration());

        return row;
    }
}
