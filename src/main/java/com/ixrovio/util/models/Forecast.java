/*
 * Holds one forecast entry: a time value, an icon key and a low/high temperature pair, with the
 * temperatures handed out as display strings.
 */
package com.ixrovio.util.models;

public class Forecast {

    public static final String DEGREE = "°";
    private long time;
    private String icon;
    private double temperatureLow;
    private double temperatureHigh;

    public Forecast(long time, String icon, double temperatureLow, double temperatureHigh) {
        this.time = time;
        this.icon = icon;
        this.temperatureLow = temperatureLow;
        this.temperatureHigh = temperatureHigh;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * The cast truncates toward zero rather than rounding: 21.9 becomes "21°" and -3.7 becomes
     * "-3°". The setter still takes a double.
     */
    public String getTemperatureLow() {
        return ((int) temperatureLow) + DEGREE;
    }

    public void setTemperatureLow(double temperatureLow) {
        this.temperatureLow = temperatureLow;
    }

    /**
     * Same truncation as the low value, e.g. 29.99 gives "29°".
     */
    public String getTemperatureHigh() {
        return ((int) temperatureHigh) + DEGREE;
    }

    public void setTemperatureHigh(double temperatureHigh) {
        this.temperatureHigh = temperatureHigh;
    }
}
