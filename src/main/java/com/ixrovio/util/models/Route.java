package com.ixrovio.util.models;

/**
 * One driving route from the directions service, with its texts as received: summary name,
 * distance (e.g. "12.7 km") and duration (e.g. "25 mins").
 */
public class Route {

    private String name;
    private String km;
    private String time;

    public Route(String name, String km, String time) {
        this.name = name;
        this.km = km;
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public String getKm() {
        return km;
    }

    public String getTime() {
        return time;
    }
}
