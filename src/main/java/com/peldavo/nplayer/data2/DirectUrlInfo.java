package com.peldavo.nplayer.data2;

/**
 * One direct-URL row: its index in the table, the title shown as its name, and the URL.
 */
public class DirectUrlInfo {
    private int index;
    private String name;
    private String url;

    public DirectUrlInfo(int index, String name, String url) {
        this.index = index;
        this.name = name;
        this.url = url;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
