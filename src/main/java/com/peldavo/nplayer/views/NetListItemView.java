/*
 * Binds one browser entry to a row or grid layout. On each bind, setFileInfo resets the name, type
 * icon, date and size line, played progress, and the new, lock and info marks, and clears any
 * thumbnail. setThumbnailImage may then swap in a scaled-down picture, remembering its path so a
 * repeat call skips decoding. The checked field drives both the check mark and the selected state.
 */
package com.peldavo.nplayer.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldavo.nplayer.AppSettings;
import com.peldavo.nplayer.browse.FileItem;
import com.peldavo.nplayer.data2.PlaybackConfig;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Util;

/**
 * One entry of a NetListView: an icon (or thumbnail) by file type, the name, the date and size, the
 * played part of a media file, and marks for new, locked and checked entries. View type 0 is a
 * row, 1 a grid cell. In edit mode a drag handle shows.
 */
public class NetListItemView extends FrameLayout implements Checkable {
    private final View iconLayout;
    private final ImageView iconImage;
    private final ImageView thumbnailImage;
    private final ImageView checkImage;
    private final TextView nameText;
    private final TextView infoText;
    private final ProgressBar playedProgress;
    private final ImageView newImage;
    private final ImageView lockImage;
    private final ImageView infoImage;
    private final ImageView dragImage;
    /**
     * Backs isChecked. Only setChecked changes it, which keeps the check image and the selected
     * state in step.
     */
    private boolean checked;
    /**
     * Path of the picture now shown as the thumbnail, or null. setFileInfo clears it, so a reused
     * view decodes its picture again.
     */
    private String thumbnailPath;

    public NetListItemView(Context context) {
        // Defaults to the row layout (type 0) and the icon style stored in AppSettings.
        this(context, 0, AppSettings.getListIconStyle(context));
    }

    public NetListItemView(Context context, int viewType, String iconStyle) {
        super(context);
        // Any viewType other than 1 gives the row layout.
        LayoutInflater.from(context).inflate(viewType == 1 ? R.layout.net_list_item_grid : R.layout.net_list_item_view, this);
        setBackgroundResource(R.drawable.net_list_item_background);
        setFocusable(true);
        iconLayout = findViewById(R.id.icon_layout);
        iconImage = findViewById(R.id.image_icon);
        thumbnailImage = findViewById(R.id.image_thumbnail);
        checkImage = findViewById(R.id.image_check);
        nameText = findViewById(R.id.text_name);
        infoText = findViewById(R.id.text_info);
        playedProgress = findViewById(R.id.progress_played);
        newImage = findViewById(R.id.image_new);
        lockImage = findViewById(R.id.image_lock);
        infoImage = findViewById(R.id.image_info);
        dragImage = findViewById(R.id.image_drag);
        setIconStyle(iconStyle);
        // Starts out of edit mode and unchecked, so the drag handle and the check mark stay hidden
        // until requested.
        setEditMode(false);
        setChecked(false);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        checkImage.setVisibility(checked ? View.VISIBLE : View.GONE);
        // Mirrors the check in the view's selected state as well.
        setSelected(checked);
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    public View getIconLayout() {
        return iconLayout;
    }

    /** "circle" or "square": the shape behind the icon. */
    public void setIconStyle(String iconStyle) {
        // Any value other than "square", null included, gives the circle.
        iconLayout.setBackgroundResource("square".equals(iconStyle) ? R.drawable.icon_background_square : R.drawable.icon_background_circle);
    }

    public View getImageInfo() {
        return infoImage;
    }

    public View getImageDrag() {
        return dragImage;
    }

    public void setEditMode(boolean editMode) {
        dragImage.setVisibility(editMode ? View.VISIBLE : View.GONE);
    }

    public void setNameColor(int color) {
        nameText.setTextColor(color);
    }

    /**
     * The played part shows for a media file with a stored position; a folder shows no size.
     */
    public void setFileInfo(String url, String name, int type, long size, String date, PlaybackConfig playbackConfig, boolean viewed, boolean locked) {
        nameText.setText(name);
        iconImage.setImageResource(iconOf(type));
        thumbnailImage.setImageDrawable(null);
        thumbnailImage.setVisibility(View.GONE);
        thumbnailPath = null;

        String info = date != null ? date : "";
        // Example: date "Mon" with a 2048-byte file gives the date, two spaces and the readable
        // size. A folder, or a size of 0, keeps only the date; with neither a date nor a size, the
        // line is hidden.
        if (!FileItem.isDirectory(type) && size > 0) {
            info = info.length() > 0 ? info + "  " + Util.readableFileSize(size) : Util.readableFileSize(size);
        }
        infoText.setText(info);
        infoText.setVisibility(info.length() > 0 ? View.VISIBLE : View.GONE);

        // Shown only when both the duration and the stored position are above zero. With duration
        // 600 and position 150 the bar is a quarter full; a finished play fills it.
        if (playbackConfig != null && playbackConfig.getDuration() > 0 && playbackConfig.getPosition() > 0) {
            playedProgress.setMax(playbackConfig.getDuration());
            playedProgress.setProgress(playbackConfig.isPlayComplete() ? playbackConfig.getDuration() : playbackConfig.getPosition());
            playedProgress.setVisibility(View.VISIBLE);
        } else {
            playedProgress.setVisibility(View.GONE);
        }

        // The new mark shows for entries not yet viewed.
        newImage.setVisibility(viewed ? View.GONE : View.VISIBLE);
        lockImage.setVisibility(locked ? View.VISIBLE : View.GONE);
        infoImage.setVisibility(type == FileItem.FOLDER_VIDEO_TYPE ? View.VISIBLE : View.GONE);
    }

    /** The ".." entry of a chooser: the parent folder's name. */
    public void setParentDirectory(String parentName) {
        // The date slot carries the parent's name. Viewed true and locked false keep the new and
        // lock marks hidden, and size 0 shows no size.
        setFileInfo(null, "..", FileItem.FOLDER_TYPE, 0, parentName, null, true, false);
    }

    /** Shows the picture at path, scaled down to the icon's size, in place of the type icon. */
    public void setThumbnailImage(String path) {
        // thumbnailPath is set only after a successful decode, so a path that failed is tried
        // again on the next call.
        if (path == null || path.equals(thumbnailPath)) {
            return;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Reads only the picture's dimensions into bounds, without decoding any pixels.
        BitmapFactory.decodeFile(path, bounds);
        int target = Math.max(iconLayout.getLayoutParams().width, iconLayout.getLayoutParams().height);
        // When both layout sizes are zero or negative, as with match_parent or wrap_content, 60 dp
        // is used instead.
        if (target <= 0) {
            target = Util.dpToPixel(getContext(), 60);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size while both halved sides stay at or above the target. For
        // 1920x1080 with target 180 it goes 1, 2, 4, then stops because 1080/8 is 135, so the
        // picture decodes at about 480x270.
        while (bounds.outWidth / (options.inSampleSize * 2) >= target && bounds.outHeight / (options.inSampleSize * 2) >= target) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // If the decode fails, the type icon stays.
        if (bitmap != null) {
            thumbnailPath = path;
            thumbnailImage.setImageBitmap(bitmap);
            thumbnailImage.setVisibility(View.VISIBLE);
        }
    }

    private static int iconOf(int type) {
        // Directory types are tested first, so they get the folder icon before the switch is
        // reached.
        if (FileItem.isDirectory(type)) {
            return R.drawable.icon_folder;
        }
        switch (type) {
            case FileItem.FOLDER_VIDEO_TYPE:
                return R.drawable.icon_video;
            case FileItem.FOLDER_AUDIO_TYPE:
                return R.drawable.icon_audio;
            case FileItem.FOLDER_IMAGE_TYPE:
                return R.drawable.icon_image;
            case FileItem.FOLDER_SUBTITLE_TYPE:
                return R.drawable.icon_subtitle;
            case FileItem.FOLDER_TEXT_TYPE:
                return R.drawable.icon_document;
            default:
                return R.drawable.icon_file;
        }
    }
}
