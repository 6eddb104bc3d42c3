/*
 * Wraps a single visit timestamp kept as the server's text and parses it into a Date on demand
 * through one shared static formatter.
 */
package com.ixrovio.util.models;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CardVisit implements Serializable {

    /**
     * Reads the milliseconds and the zone offset the server sends, e.g. ".123+0000".
     */
    private static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    private String visitAt;

    public CardVisit(String visitAt) {
        this.visitAt = visitAt;
    }

    /**
     * Parses on every call. An unparseable or empty visitAt prints a stack trace and yields the
     * current time, so a bad value reads as now rather than failing.
     */
    public Date getDate() {
        try {
            return SDF.parse(visitAt);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return new Date();
    }

    @Override
    public String toString() {
        return "CardVisit{" +
                "visitAt='" + visitAt + '\'' +
                '}';
    }

    public String getVisitAt() {
        return visitAt;
    }

    public void setVisitAt(String visitAt) {
        this.visitAt = visitAt;
    }
}
