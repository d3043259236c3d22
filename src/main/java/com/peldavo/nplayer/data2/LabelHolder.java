/*
 * Holds only a label string; the constructor's position argument is not stored.
 */
package com.peldavo.nplayer.data2;

public class LabelHolder {
    private String label;

    public LabelHolder(int position, String label)
    {
        this.label = label;
    }

    public String getLabel()
    {
        return label;
    }
}
