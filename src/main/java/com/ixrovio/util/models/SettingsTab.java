package com.ixrovio.util.models;

import android.view.View;

/**
 * One row of the settings list: either a header with only a title, or a setting with a title, an
 * optional description (null or "" hides it), an optional help text (null hides the help link) and
 * an optional click listener.
 */
public class SettingsTab {

    private boolean header;
    private String title;
    private String description;
    private String helpDesc;
    private View.OnClickListener onClickListener;

    public SettingsTab(String headerTitle) {
        this.header = true;
        this.title = headerTitle;
    }

    public SettingsTab(String title, String description, String helpDesc, View.OnClickListener onClickListener) {
        this.title = title;
        this.description = description;
        this.helpDesc = helpDesc;
        this.onClickListener = onClickListener;
    }

    public boolean isHeader() {
        return header;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getHelpDesc() {
        return helpDesc;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }
}
