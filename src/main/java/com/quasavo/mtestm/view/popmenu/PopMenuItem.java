package com.quasavo.mtestm.view.popmenu;

/**
 * One row of a PopMenu: an icon resource id and its text.
 */
public class PopMenuItem {
    private int icon;
    private String text;

    /**
     * An item without an icon; the adapter shows no image for a negative id.
     */
    public PopMenuItem(String text) {
        this(-1, text);
    }

    public PopMenuItem(int icon, String text) {
        this.icon = icon;
        this.text = text;
    }

    public int getIcon() {
        return icon;
    }

    public String getText() {
        return text;
    }
}
