package com.peldavo.nplayer.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldavo.nplayer.data2.MediaItem;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Util;

/**
 * One row of the download list: the file name, a progress bar and the state of a queued download
 * (as FileDownloadManager keeps it in a MediaItem: path is the file to save, position the bytes
 * received, modified the expected length, order the state, state and tag the last error), with a
 * resume button for failed and paused downloads, a delete button and a drag handle.
 */
public class DownloadItemView extends LinearLayout {
    private final TextView nameText;
    private final TextView infoText;
    private final ProgressBar progress;
    private final View btnResume;
    private final View btnDelete;
    private final View imageEdit;

    public DownloadItemView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.download_item_view, this);
        nameText = findViewById(R.id.text_download_name);
        infoText = findViewById(R.id.text_download_info);
        progress = findViewById(R.id.progress_download);
        btnResume = findViewById(R.id.btn_download_resume);
        btnDelete = findViewById(R.id.btn_download_delete);
        imageEdit = findViewById(R.id.image_download_edit);
    }

    public void setDownloadInfo(MediaItem item) {
        nameText.setText(Util.getFileName(item.getPath()));

        long received = item.getPosition();
        long total = item.getModified();
        int percent = total > 0 ? (int) Math.min(100, received * 100 / total) : 0;
        String sizes = Util.readableFileSize(received) + " / " + Util.readableFileSize(total);
        String info;
        switch (item.getOrder()) {
            case 0:
                info = getContext().getString(R.string.download_wait);
                break;
            case 1:
                info = getContext().getString(R.string.downloading) + " " + percent + "% (" + sizes + ")";
                break;
            case 2:
                info = getContext().getString(R.string.download_complete) + " (" + Util.readableFileSize(total) + ")";
                percent = 100;
                break;
            case 3:
                info = getContext().getString(R.string.download_fail) + " (" + item.getState()
                        + (item.getTag() != null ? " " + item.getTag() : "") + ")";
                break;
            case 4:
                info = getContext().getString(R.string.download_pause) + " " + sizes;
                break;
            default:
                info = getContext().getString(R.string.preparing_to_download);
                break;
        }
        infoText.setText(info);
        progress.setProgress(percent);
        btnResume.setVisibility(item.getOrder() == 3 || item.getOrder() == 4 ? View.VISIBLE : View.GONE);
    }

    public View getBtnResume() {
        return btnResume;
    }

    public View getBtnDelete() {
        return btnDelete;
    }

    public View getImageEdit() {
        return imageEdit;
    }
}
