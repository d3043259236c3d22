/*
 * Holds one media entry's title, path, category, sort order, state, tag, playback position, size
 * and duration in plain fields with getters and setters. The no-argument and four-argument
 * constructors set index to -1; a real index comes only from the six-argument constructor or
 * setIndex. clone and copyFrom move values from one instance to another.
 */
package com.peldavo.nplayer.data2;

public class MediaItem {
    private long position;
    private int index;
    private String title;
    private String path;
    private long size;
    private long duration;
    private String category;
    private int order;
    private int state;
    private String tag;
    private long modified;

    /**
     * index starts at -1, the other numbers stay 0 and the strings stay null.
     */
    public MediaItem() {
        this.index = -1;
    }

    public MediaItem(int index, String title, String path, long modified, String category, int order) {
        this.index = index;
        this.title = title;
        this.path = path;
        this.modified = modified;
        this.category = category;
        this.order = order;
    }

    /**
     * order is set to 0 and index to -1, so the item starts out just as one from the no-argument
     * constructor, apart from the four given values.
     */
    public MediaItem(String title, String path, long modified, String category) {
        this.index = -1;
        this.title = title;
        this.path = path;
        this.modified = modified;
        this.category = category;
        order = 0;
    }

    /**
     * Builds the copy through the no-argument constructor and setters. size and duration are not
     * copied, so the copy has both at 0.
     */
    @Override
    public MediaItem clone() {
        String title = this.title;
        String path = this.path;
        long modified = this.modified;
        String category = this.category;
        int order = this.order;
        int state = this.state;
        String tag = this.tag;
        long position = this.position;

        MediaItem item = new MediaItem();
        item.setIndex(index);
        item.setTitle(title);
        item.setPath(path);
        item.setModified(modified);
        item.setCategory(category);
        item.setOrder(order);
        item.setState(state);
        item.setTag(tag);
        item.setPosition(position);
        return item;
    }

    /**
     * Overwrites this item's values with those of item, keeping this item's own index, size and
     * duration; item must not be null.
     */
    public void copyFrom(MediaItem item) {
        this.title = item.getTitle();
        this.path = item.getPath();
        this.modified = item.getModified();
        this.category = item.getCategory();
        this.order = item.getOrder();
        this.state = item.getState();
        this.tag = item.getTag();
        this.position = item.getPosition();
    }

    public long getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public long getSize() {
        return size;
    }

    public long getDuration() {
        return duration;
    }

    public String getCategory() {
        return category;
    }

    public int getState() {
        return state;
    }

    public String getTag() {
        return tag;
    }

    public long getModified() {
        return modified;
    }

    public int getIndex() {
        return index;
    }

    public String getPath() {
        return path;
    }

    public int getOrder() {
        return order;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
