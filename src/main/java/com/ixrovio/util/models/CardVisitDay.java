/*
 * Groups CardVisit entries under one Date, starting with an empty list.
 */
package com.ixrovio.util.models;

import java.util.ArrayList;
import java.util.Date;

public class CardVisitDay {

    private ArrayList<CardVisit> cardVisits = new ArrayList<>();
    private Date date;

    public CardVisitDay(Date date) {
        this.date = date;
    }

    /**
     * Matches only CardVisit objects and counts them equal when their parsed date has the same
     * month and day of month as this one. The year is not compared, so 3 May 2023 matches 3 May
     * 2024. The comparison uses local-time Date getters.
     */
    @Override
    public boolean equals(Object obj) {

        Date date;
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof CardVisit)) {
            return false;
        }

        date = ((CardVisit) obj).getDate();
        if (this.date.getMonth() == date.getMonth() && this.date.getDate() == date.getDate()) {
            return true;
        }
        return false;
    }

    public ArrayList<CardVisit> getCardVisits() {
        return cardVisits;
    }

    public void setCardVisits(ArrayList<CardVisit> cardVisits) {
        this.cardVisits = cardVisits;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
