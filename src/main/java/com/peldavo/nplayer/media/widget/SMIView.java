package com.peldavo.nplayer.media.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.webkit.WebView;

import java.util.Locale;

/**
 * One subtitle layer of SubtitleWebViewLayout: the current subtitle (SAMI/HTML text) rendered in
 * a transparent web page, its bottom edge at a fraction of the view's height above the bottom.
 * The text size is in sp, the line spacing in percent and the colour 0xRRGGBB.
 */
public class SMIView extends WebView {
    private String text = "";
    private double textSize = 14.0;
    private float position = 0.05f;
    private boolean background = false;
    private boolean blur = true;
    private boolean guideLine = false;
    private int lineSpacing = 100;
    private boolean shadow = true;
    private boolean drill = false;
    private int color = 0xffffff;

    public SMIView(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
    }

    /** Renders the page again from the current state. */
    public void refresh() {
        render();
    }

    /** Sets the text size in sp. */
    public void setTextSize(double textSize) {
        if (textSize <= 0)
            return;
        this.textSize = textSize;
        render();
    }

    /** The text shown. */
    public String getText() {
        return text;
    }

    /**
     * Whether the point lies on the subtitle's lines: the band from the subtitle's bottom edge up
     * by the height of its lines.
     */
    public boolean isOnSubtitle(float x, float y) {
        if (text.length() == 0 || getHeight() == 0)
            return false;
        int lines = 1;
        for (String part : text.split("(?i)<br\\s*/?>|\n"))
            lines += part.trim().length() > 0 ? 1 : 0;
        float lineHeight = (float) (textSize * getResources().getDisplayMetrics().scaledDensity * lineSpacing / 100.0);
        float bottom = getHeight() * (1 - position);
        float top = bottom - lineHeight * Math.max(1, lines - 1);
        return y >= top && y <= bottom && x >= 0 && x <= getWidth();
    }

    /** The text size in sp. */
    public double getTextSize() {
        return textSize;
    }

    /** The position: the bottom edge's height above the bottom, as a fraction of the height. */
    public float getPosition() {
        return position;
    }

    /** Shows a subtitle (HTML allowed, as in SAMI). */
    public void setText(String text) {
        this.text = text != null ? text : "";
        render();
    }

    public void setPosition(float position) {
        this.position = position;
        render();
    }

    public void setTextBackground(boolean background) {
        this.background = background;
        render();
    }

    public void setBlur(boolean blur) {
        this.blur = blur;
        render();
    }

    public void setGuideLine(boolean guideLine) {
        this.guideLine = guideLine;
        render();
    }

    public void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
        render();
    }

    public void setShadow(boolean shadow) {
        this.shadow = shadow;
        render();
    }

    /** Drill mode keeps the text hidden. */
    public void setDrillMode(boolean drill) {
        this.drill = drill;
        render();
    }

    public void setTextColor(int color) {
        this.color = color & 0xffffff;
        render();
    }

    private void render() {
        String textShadow = "none";
        if (guideLine)
            textShadow = "-1px -1px 0 #000, 1px -1px 0 #000, -1px 1px 0 #000, 1px 1px 0 #000";
        else if (blur)
            textShadow = "0 0 4px #000";
        else if (shadow)
            textShadow = "2px 2px 0 #000";
        String body = TextUtils.isEmpty(text) || drill ? "" : text.replace("\n", "<br>");
        String html = String.format(Locale.US,
                "<html><body style=\"margin:0;background:transparent\">"
                        + "<div style=\"position:absolute;left:0;right:0;bottom:%.2f%%;text-align:center;"
                        + "font-size:%.1fpx;line-height:%d%%;color:#%06X;text-shadow:%s;\">"
                        + "<span style=\"background:%s\">%s</span></div></body></html>",
                position * 100, textSize, lineSpacing, color, textShadow,
                background ? "rgba(0,0,0,0.5)" : "transparent", body);
        loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }
}
