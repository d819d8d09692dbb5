/*
 * Shows a mission's unlocked audio clips as a tappable list inside a frame. The constructor
 * inflates the playlist layout, makes this view the listener for the list and the dismiss button,
 * then fills the list once. A tapped row plays through the application's audio helper, and the
 * dismiss button reports to whichever OnDismissListener was set.
 */
package com.dalralix.thewalk.ui.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalralix.thewalk.R;
import com.dalralix.thewalk.WalkApplication;
import com.dalralix.thewalk.adapters.AudioPlaylistItemAdapter;
import com.dalralix.thewalk.data.json.Mission;
import com.dalralix.thewalk.data.models.AudioPlaylistItem;
import com.dalralix.thewalk.helpers.MissionPlaylistHelper;
import com.dalralix.thewalk.ui.MainActivity;
import com.dalralix.thewalk.ui.OnDismissListener;

import java.util.ArrayList;

public class AudioPlaylistView extends FrameLayout implements AdapterView.OnItemClickListener, View.OnClickListener {
  private static final String TAG = AudioPlaylistView.class.getSimpleName();
  private static final boolean DLOG = false;

  public static final String HEIGHT = "FRAG_HEIGHT";

  private ListView mListView;
  private AudioPlaylistItemAdapter mAdapter;
  private TextView mDismissButton;
  private Mission mMission;

  private OnDismissListener mOnDismissListener;

  @Deprecated
  public AudioPlaylistView(Context context) {
    super(context);
  }

  /**
   * Only this constructor inflates content; the deprecated one leaves the frame empty.
   */
  public AudioPlaylistView(Context context, Mission mission) {
    super(context);

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // With attachToRoot false the inflated root itself is returned, which is why the LinearLayout
    // cast holds and why it is added by hand next.
    LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.audio_playlist, this, false);
    super.addView(layout);

    mMission = mission;

    // Searched on this view, which now contains the layout, so the list must carry the
    // android.R.id.list id.
    mListView = (ListView) findViewById(android.R.id.list);
    mListView.setOnItemClickListener(this);

    mDismissButton = (TextView) layout.findViewById(R.id.dismiss_action_button);
    mDismissButton.setOnClickListener(this);

    refreshData();
  }

  /**
   * Builds a fresh adapter on each call with one item per unlocked code, in the returned order; no
   * codes gives an empty list.
   */
  private void refreshData() {
    ArrayList<String> unlockedAudioContentCodes = MainActivity.getUnlockedAudioContentCodes(mMission);
    mAdapter = new AudioPlaylistItemAdapter(getContext());

    for (String code : unlockedAudioContentCodes) {
      AudioPlaylistItem item = new AudioPlaylistItem(code);
      mAdapter.add(item);
    }

    mListView.setAdapter(mAdapter);
  }

  public void setOnDismissListener(OnDismissListener onDismissListener) {
    mOnDismissListener = onDismissListener;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Positions index the adapter from refreshData; the whole mission playlist is passed, with
    // this code as the one to play.
    String audioCodeToPlay = mAdapter.getItem(position).getAudioContentCode();
    WalkApplication.getInstance().getAudioHelper().play(MissionPlaylistHelper.getPlaylist(mMission), audioCodeToPlay);
  }

  @Override
  public void onClick(View v) {
    if (v == mDismissButton && mOnDismissListener != null) {
      mOnDismissListener.onDismiss(AudioPlaylistView.this);
    }
  }
}
