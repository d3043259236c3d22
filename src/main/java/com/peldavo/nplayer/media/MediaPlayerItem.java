/*
 * Holds one playable entry and carries it through a Parcel so it can be saved and restored. The
 * constructor fixes the URL, names, type and size. The two subtitle lists grow only through the
 * add methods, and only the external list can be cleared. writeToParcel and
 * CREATOR.createFromParcel must handle fields in the same order: three strings, an int, a long,
 * the flag as an int, then two length-prefixed subtitle lists.
 */
package com.peldavo.nplayer.media;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of a play list: the media URL, its file name and title, the browser's file type (5
 * video, 3 audio, ...) and size, the subtitles found with it and the external subtitles added
 * for this play.
 */
public class MediaPlayerItem implements Parcelable {
    private final String url;
    private final String fileName;
    private final String title;
    private final int fileType;
    private final long fileSize;
    private final ArrayList<SubtitleInfo> subtitles = new ArrayList<SubtitleInfo>();
    private final ArrayList<SubtitleInfo> extSubtitles = new ArrayList<SubtitleInfo>();
    /**
     * Defaults to true and survives a parcel round trip along with the other fields.
     */
    private boolean regRecentPlayInfo = true;

    public MediaPlayerItem(String url, String fileName) {
        // The two-argument form uses the file name as the title and sets type and size to zero.
        this(url, fileName, fileName, 0, 0L);
    }

    public MediaPlayerItem(String url, String fileName, String title, int fileType, long fileSize) {
        this.url = url;
        this.fileName = fileName;
        this.title = title;
        this.fileType = fileType;
        this.fileSize = fileSize;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public String getTitle() {
        return title;
    }

    public int getFileType() {
        return fileType;
    }

    public long getFileSize() {
        return fileSize;
    }

    /**
     * Returns the live list rather than a copy, so a caller that changes it changes this item.
     */
    public List<SubtitleInfo> getSubtitles() {
        return subtitles;
    }

    /**
     * Appends without checking for duplicates, so adding the same URL twice stores two entries.
     */
    public void addSubtitle(String name, String url, String mimeType) {
        subtitles.add(new SubtitleInfo(name, url, mimeType));
    }

    public List<SubtitleInfo> getExtSubtitles() {
        return extSubtitles;
    }

    public void addExtSubtitle(String name, String url, String mimeType) {
        extSubtitles.add(new SubtitleInfo(name, url, mimeType));
    }

    public void clearExtSubtitles() {
        extSubtitles.clear();
    }

    /**
     * Whether playing this item enters it in the recent-play list.
     */
    public void setRegRecentPlayInfo(boolean regRecentPlayInfo) {
        this.regRecentPlayInfo = regRecentPlayInfo;
    }

    // Parcelable: the browser keeps the item it found on a page in its saved state

    public static final Creator<MediaPlayerItem> CREATOR = new Creator<MediaPlayerItem>() {
        @Override
        public MediaPlayerItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads match the writeToParcel order
            // url, fileName, title, fileType, fileSize.
            MediaPlayerItem item = new MediaPlayerItem(in.readString(), in.readString(), in.readString(), in.readInt(), in.readLong());
            // Any nonzero int reads as true, while writeToParcel writes only 1 or 0.
            item.regRecentPlayInfo = in.readInt() != 0;
            // The main list must be read before the external list, as in writeToParcel.
            readSubtitles(in, item.subtitles);
            readSubtitles(in, item.extSubtitles);
            return item;
        }

        @Override
        public MediaPlayerItem[] newArray(int size) {
            return new MediaPlayerItem[size];
        }
    };

    private static void readSubtitles(Parcel in, List<SubtitleInfo> list) {
        // The count comes from writeSubtitles, and zero adds nothing; a count of 2 consumes six
        // strings.
        int count = in.readInt();
        for (int i = 0; i < count; i++)
            list.add(new SubtitleInfo(in.readString(), in.readString(), in.readString()));
    }

    private static void writeSubtitles(Parcel out, List<SubtitleInfo> list) {
        // Writes a size prefix, then name, URL and MIME type for each entry, the layout
        // readSubtitles expects.
        out.writeInt(list.size());
        for (SubtitleInfo subtitle : list) {
            out.writeString(subtitle.getName());
            out.writeString(subtitle.getUrl());
            out.writeString(subtitle.getMimeType());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(fileName);
        out.writeString(title);
        out.writeInt(fileType);
        out.writeLong(fileSize);
        out.writeInt(regRecentPlayInfo ? 1 : 0);
        writeSubtitles(out, subtitles);
        writeSubtitles(out, extSubtitles);
    }
}
