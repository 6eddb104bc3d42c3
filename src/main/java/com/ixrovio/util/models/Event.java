package com.ixrovio.util.models;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One instance of a device calendar event, read from CalendarContract.Instances (no server JSON).
 * Mutable and shared by reference between the event screens.
 */
public class Event {

    private static SimpleDateFormat presentableSdf = new SimpleDateFormat("HH:mm dd/MM/yyyy");

    private long id;
    private String title;
    private String desc;
    private Date beginDate;
    private Date endDate;
    private String location;

    /**
     * A null description or location (calendar columns may be empty) is kept as "", so callers
     * can call string methods on them.
     */
    public Event(long id, String title, String desc, Date beginDate, Date endDate, String location) {
        this.id = id;
        this.title = title;
        this.desc = desc == null ? "" : desc;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.location = location == null ? "" : location;
    }

    /**
     * The start (isStart true) or end date as "HH:mm dd/MM/yyyy", or "" when that date is null.
     */
    public String getPresentableDate(boolean isStart) {
        Date date = isStart ? beginDate : endDate;
        return date == null ? "" : presentableSdf.format(date);
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
