/*
 * Describes a screen tile or entry made of a ModuleType, background and icon values, a title and a
 * click listener. getModule turns a server module number into a ModuleType and falls back to HOME
 * for any number it does not recognise.
 */
package com.ixrovio.util.models;

import android.view.View;

public class Module {

    private ModuleType type;
    private int backgroundImage;
    private int icon;
    private String title;
    private View.OnClickListener listener;
    
    public int getBackgroundImage() {
        return backgroundImage;
    }

    public int getIcon() {
        return icon;
    }

    /**
     * Only getModule ties these members to numbers; their declaration order plays no part in that
     * mapping.
     */
    public enum ModuleType {

        HOME,
        // main modules:
        CUSTOMERS,
        BUSINESS_CONTACTS,
        PROFILE,
        SETTINGS,

        // sub modules:
        WEATHER,
        CALENDAR_ACTIVITIES,
        DISTANCE_MEASURE,
        SEND_INFO,
        ADVERTISE,
        RATING,
        PLACES,
        SUPPORT,
        SUPPLIERS
    }

    /**
     * Numbers 2 to 11 and 13 to 15 map to specific types. 1, 12, 0, negatives and anything above
     * 15 all return HOME; for example, 12 gives HOME and 13 gives PLACES. A new enum member needs
     * a case here, or it is never produced from a number.
     */
    public static ModuleType getModule(int moduleNumber) {
        switch(moduleNumber) {
            case 2:
                return ModuleType.CUSTOMERS;
            case 3:
                return ModuleType.BUSINESS_CONTACTS;
            case 4:
                return ModuleType.PROFILE;
            case 5:
                return ModuleType.SETTINGS;
            case 6:
                return ModuleType.WEATHER;
            case 7:
                return ModuleType.CALENDAR_ACTIVITIES;
            case 8:
                return ModuleType.DISTANCE_MEASURE;
            case 9:
                return ModuleType.SEND_INFO;
            case 10:
                return ModuleType.ADVERTISE;
            case 11:
                return ModuleType.RATING;
            case 13:
                return ModuleType.PLACES;
            case 14:
                return ModuleType.SUPPORT;
            case 15:
                return ModuleType.SUPPLIERS;
            default:
                return ModuleType.HOME;
        }
    }

    public Module(ModuleType type, int backgroundImage, int icon, String title, View.OnClickListener listener) {
        this.type = type;
        this.backgroundImage = backgroundImage;
        this.icon = icon;
        this.title = title;
        this.listener = listener;
    }

    /**
     * Leaves backgroundImage and icon at 0, so their getters return 0 for modules built this way.
     */
    public Module(ModuleType type, String title, View.OnClickListener listener) {
        this.type = type;
        this.title = title;
        this.listener = listener;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public View.OnClickListener getListener() {
        return listener;
    }

    public void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public ModuleType getType() {
        return type;
    }
}
