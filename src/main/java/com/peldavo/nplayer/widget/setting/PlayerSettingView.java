/*
 * Builds the settings popup in code, with a track area refilled by showTracks and switches for
 * subtitles and A-B repeat. It also holds rows of external subtitles filled by setSubtitleInfos
 * and buttons that hand subtitle adding to the listener or open SubtitleSettingView. Track choices
 * go straight to the player, and each radio button's tag holds the track's index in the player's
 * full track list. The anchor stored by show is reused to place the subtitle settings popup.
 * Removing a subtitle row re-reads the tracks from the player and rebuilds both track groups.
 */
package com.peldavo.nplayer.widget.setting;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.peldavo.common.widget.DragPopupView;
import com.peldavo.nplayer.media.SubtitleInfo;
import com.peldavo.nplayer.media.TrackInfo;
import com.peldavo.nplayer.media.widget.IMediaController;
import com.peldavo.nplayer.media.widget.IVideoViewControl;
import com.peldavo.nplayer.pro.R;

import java.util.ArrayList;

/**
 * The player's settings menu: the audio track, the subtitle track (or none), subtitles on or off,
 * the external subtitles added to the file (each can be removed), adding one, the subtitle sync
 * and size popup, and A-B repeat (its points are set on the controller; unchecked, it is cleared).
 */
public class PlayerSettingView extends DragPopupView {

    public interface OnWillSubtitleListener {
        void OnWillRemoveSubtitle(String url);

        void onWillAddSubtitle();
    }

    private final IMediaController.MediaPlayerControl player;
    private final LinearLayout trackList;
    private final LinearLayout subtitleList;
    /**
     * Optional: when null, adding and removing subtitles still act on the popup and the player,
     * but nobody is told.
     */
    private OnWillSubtitleListener listener;
    /**
     * Set only by show; it is null until then.
     */
    private View anchor;

    public PlayerSettingView(Context context, IMediaController.MediaPlayerControl player, final IVideoViewControl view, final IMediaController.ABRepeatControl abRepeat) {
        super(context);
        init();
        this.player = player;
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        trackList = new LinearLayout(context);
        trackList.setOrientation(LinearLayout.VERTICAL);
        content.addView(trackList);
        content.addView(new SettingItemView(context, R.string.show_subtitle, view.isShowSubtitle(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                view.setShowSubtitle(isChecked, true);
            }
        }));
        // Unchecking first resets both points to -1, then sets mode 0. Checking sets mode 1 and
        // leaves the points as they were.
        SettingItemView abRepeatItem = new SettingItemView(context, R.string.ab_repeat, abRepeat.isABRepeatMode(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    abRepeat.setABRepeatStartPosition(-1);
                    abRepeat.setABRepeatEndPostion(-1);
                }
                abRepeat.setABRepeatMode(isChecked ? 1 : 0);
            }
        });
        abRepeatItem.setId(R.id.check_ab_repeat);
        content.addView(abRepeatItem);
        subtitleList = new LinearLayout(context);
        subtitleList.setOrientation(LinearLayout.VERTICAL);
        content.addView(subtitleList);
        Button add = new Button(context);
        add.setText(R.string.add_subtitle);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called before this popup closes.
                if (listener != null)
                    listener.onWillAddSubtitle();
                close();
            }
        });
        content.addView(add);
        Button subtitleSettings = new Button(context);
        subtitleSettings.setText(R.string.subtitle_settings);
        subtitleSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
                // The new popup is placed at the anchor passed to this popup's show, which is null
                // if show was never called.
                new SubtitleSettingView(getContext(), PlayerSettingView.this.player, view).show(anchor);
            }
        });
        content.addView(subtitleSettings);
        addView(content);
        showTracks();
    }

    /** One radio group for the audio tracks and one for the subtitle tracks, with "none". */
    private void showTracks() {
        // Clears the old groups so that a rebuild after a subtitle removal does not stack
        // duplicates.
        trackList.removeAllViews();
        ArrayList<TrackInfo> tracks = player.getTrackInfos();
        // A null track list is treated as empty, so no group is shown.
        if (tracks == null)
            tracks = new ArrayList<TrackInfo>();
        RadioGroup audio = trackGroup(tracks, TrackInfo.MEDIA_TRACK_TYPE_AUDIO, null);
        // A group is shown only with more than one button. For audio that means at least two audio
        // tracks; for subtitles the "none" button counts, so one subtitle track is enough.
        if (audio.getChildCount() > 1) {
            trackList.addView(header(R.string.audio_track));
            trackList.addView(audio);
        }
        RadioGroup subtitles = trackGroup(tracks, TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE, getContext().getString(R.string.subtitle_none));
        if (subtitles.getChildCount() > 1) {
            trackList.addView(header(R.string.subtitle_track));
            trackList.addView(subtitles);
        }
    }

    private TextView header(int textRes) {
        TextView header = new TextView(getContext());
        header.setText(textRes);
        return header;
    }

    /**
     * The tracks of a type, each tagged with its index in the track list; noneLabel adds a first
     * button (tag -1) that turns the type's selected track off.
     */
    private RadioGroup trackGroup(ArrayList<TrackInfo> tracks, final int trackType, String noneLabel) {
        RadioGroup group = new RadioGroup(getContext());
        // Compared with each track's index i in the full list, so getSelectedTrack's result is
        // read as such an index. -1 checks the "none" button.
        int selected = player.getSelectedTrack(trackType);
        if (noneLabel != null)
            addTrackButton(group, noneLabel, -1, selected == -1);
        // i indexes the whole list and becomes the tag, while n counts only tracks of this type
        // and numbers the labels from 1. For example, tracks [video, audio, audio] give audio
        // labels "1." and "2." tagged 1 and 2.
        for (int i = 0, n = 0; i < tracks.size(); i++) {
            TrackInfo track = tracks.get(i);
            if (track.getTrackType() != trackType)
                continue;
            String label = ++n + ". " + track.getName();
            // A null language and the code "und" add no suffix to the label.
            if (track.getLanguage() != null && !track.getLanguage().equals("und"))
                label += " (" + track.getLanguage() + ")";
            addTrackButton(group, label, i, i == selected);
        }
        // Attached after the initial check, so building the group selects nothing on the player.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int index = (Integer) group.findViewById(checkedId).getTag();
                // Audio groups have no "none" button, so audio always selects a real index. For
                // subtitles, "none" turns off the currently selected subtitle track, if any, by
                // passing its index with false.
                if (trackType == TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
                    player.selectTrack(index);
                else if (index != -1)
                    player.selectSubtitleTrack(index, true);
                else if (player.getSelectedTrack(trackType) != -1)
                    player.selectSubtitleTrack(player.getSelectedTrack(trackType), false);
            }
        });
        return group;
    }

    private void addTrackButton(RadioGroup group, String label, int index, boolean checked) {
        RadioButton button = new RadioButton(getContext());
        // RadioGroup tracks the checked button by its id, so each button needs a distinct one; the
        // tag carries the track index.
        button.setId(View.generateViewId());
        button.setText(label);
        button.setTag(index);
        group.addView(button);
        if (checked)
            button.setChecked(true);
    }

    public void setOnWillAddSubtitleListener(OnWillSubtitleListener listener) {
        this.listener = listener;
    }

    /**
     * Each call replaces all rows, and a null list leaves the area empty.
     */
    public void setSubtitleInfos(ArrayList<SubtitleInfo> subtitles) {
        subtitleList.removeAllViews();
        if (subtitles == null)
            return;
        for (final SubtitleInfo subtitle : subtitles) {
            final LinearLayout row = new LinearLayout(getContext());
            TextView name = new TextView(getContext());
            name.setText(subtitle.getName());
            row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            Button remove = new Button(getContext());
            remove.setText(R.string.delete);
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the source from the player by URL, tells the listener, drops only
                    // this row, and then rebuilds the track groups from the player's current list.
                    player.removeTimedTextSource(subtitle.getUrl());
                    if (listener != null)
                        listener.OnWillRemoveSubtitle(subtitle.getUrl());
                    subtitleList.removeView(row);
                    showTracks();
                }
            });
            row.addView(remove);
            subtitleList.addView(row);
        }
    }

    public void show(View anchor) {
        // Stored for the subtitle settings button, which opens its popup at the same anchor.
        this.anchor = anchor;
        showAt(anchor);
    }
}
