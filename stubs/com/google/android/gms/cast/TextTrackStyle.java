/*
 * Stand-in for the Google Cast framework of Google Play services (com.google.android.gms.cast),
 * which is not to be had here. A plain Cast device session: it remembers what it is told (loaded
 * media, position, player state) and reports status back to the registered listeners. Only the
 * members the app calls.
 */
package com.google.android.gms.cast;

/** How the receiver draws text tracks. */
public class TextTrackStyle {
    public static final int EDGE_TYPE_OUTLINE = 1;

    private int edgeColor;
    private int edgeType;
    private int fontStyle;
    private String fontFamily;
    private float fontScale = 1.0f;
    private int backgroundColor;

    public TextTrackStyle() {
    }

    public void setEdgeColor(int edgeColor) {
        this.edgeColor = edgeColor;
    }

    public void setEdgeType(int edgeType) {
        this.edgeType = edgeType;
    }

    public void setFontStyle(int fontStyle) {
        this.fontStyle = fontStyle;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public void setFontScale(float fontScale) {
        this.fontScale = fontScale;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
