/*
 * Messages parsed from JSON, with the sender's details, a creation time and a read time kept as
 * raw strings. getDate parses the time strings lazily through one static formatter fixed to GMT.
 * getPresentedDateOrHour then turns that Date into a short label by comparing it with today's
 * local date. Read status comes from readAt: an empty string or the literal text "null" means
 * unread, and getNumberOfUnreadMessages and isMessageRead apply that same test.
 */
package com.ixrovio.util.models;

import android.content.Context;
import android.util.Log;

import com.ixrovio.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message {

    /**
     * Shared by every Message. The static block below sets its zone before first use, because
     * class initialisation runs it first.
     */
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    static {
        // Server timestamps end in the offset "+0000", which the pattern reads along with the
        // milliseconds, so they are parsed as GMT and then shown in local time by the Date getters.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private String subject;
    private String content;
    private String createdAt;
    private String readAt;

    private String senderName;
    private String senderEmail;
    private String senderPhone;

    private int id;


    public Message(String subject, String content, String createdAt, String readAt, String senderName, String senderEmail, String senderPhone, int id) {
        this.subject = subject;
        this.content = content;
        this.createdAt = createdAt;
        this.readAt = readAt;

        this.senderName = senderName;
        this.senderEmail = senderEmail;
        this.senderPhone = senderPhone;

        this.id = id;
    }

    /**
     * Every field is read with an opt getter, so only getJSONObject can throw. A non-object entry
     * ends the loop, and the messages before it are returned. A missing id becomes 0.
     */
    public static ArrayList<Message> convertJSONToArray(JSONArray correspondence) {

        String subject, content, createdAt, readAt;
        String senderName, senderEmail, senderPhone;
        int id;
        ArrayList<Message> messages = new ArrayList<>();
        JSONObject jsonObject;

        try {
            for (int i = 0; i < correspondence.length(); i++) {
                jsonObject = correspondence.getJSONObject(i);
                subject = jsonObject.optString("subject", "");
                content = jsonObject.optString("content", "");
                createdAt = jsonObject.optString("createdAt", "");
                // A JSON null readAt can come back from optString as the text "null", which is why
                // the unread checks compare against that string as well as the empty default.
                readAt = jsonObject.optString("readAt", "");

                senderName = jsonObject.optString("senderName", "");
                senderEmail = jsonObject.optString("senderEmail", "");
                senderPhone = jsonObject.optString("senderPhone", "");

                id = jsonObject.optInt("id");

                messages.add(new Message(subject, content, createdAt, readAt, senderName, senderEmail, senderPhone, id));
            }

        } catch (JSONException e) {
            Log.d("TAG", "Message JSONException: " + e);
        }
        return messages;
    }

    /**
     * Counts messages whose readAt is empty or "null". For example, readAt values "", "null" and a
     * timestamp give 2. It logs each value while counting, and an empty list gives 0.
     */
    public static int getNumberOfUnreadMessages(ArrayList<Message> messages) {

        Log.d("TAG", "messages size: " + messages.size());
        int number = 0;
        for (int i = 0; i < messages.size(); i++) {
            Log.d("TAG", "readAt: " + messages.get(i).getReadAt());
            if (messages.get(i).getReadAt().isEmpty() || messages.get(i).getReadAt().equals("null")) {
                number++;
            }
        }
        Log.d("TAG", "number: " + number);
        return number;
    }

    /**
     * Reads fields as leniently as convertJSONToArray but cannot throw, so it always returns a
     * Message.
     */
    public static Message convertJSONToMessage(JSONObject jsonObject) {

        String subject, content, createdAt, readAt;
        String senderName, senderEmail, senderPhone;
        int id;

        subject = jsonObject.optString("subject", "");
        content = jsonObject.optString("content", "");
        createdAt = jsonObject.optString("createdAt", "");
        readAt = jsonObject.optString("readAt", "");

        senderName = jsonObject.optString("senderName", "");
        senderEmail = jsonObject.optString("senderEmail", "");
        senderPhone = jsonObject.optString("senderPhone", "");

        id = jsonObject.optInt("id");

        return new Message(subject, content, createdAt, readAt, senderName, senderEmail, senderPhone, id);
    }

    /**
     * Shows "today (H:MM)" for today, "yesterday" for the day before in the same month and year,
     * otherwise D/M/YY; e.g. 5 March 2024 gives "5/3/24".
     */
    public String getPresentedDateOrHour(Context context) {

        Date todayDate = Calendar.getInstance().getTime();
        Date messageDate = getDate();

        // Compares local day, month and year using the deprecated Date getters, where getYear
        // counts years since 1900.
        if (todayDate.getDate() == messageDate.getDate() && todayDate.getMonth() == messageDate.getMonth()
                && todayDate.getYear() == messageDate.getYear()) {
            // Pads minutes to two digits but not hours: 9:05 shows as "9:05" and 14:30 as "14:30".
            String minutes = ((messageDate.getMinutes() < 10) ? "0" : "") + messageDate.getMinutes();
            String hourText = messageDate.getHours() + ":" + minutes;
            return context.getString(R.string.today) + '\n' + "(" + hourText + ")";
        } else if (todayDate.getMonth() == messageDate.getMonth() && todayDate.getDate() - 1 == messageDate.getDate()
                && todayDate.getYear() == messageDate.getYear()) {
            return context.getString(R.string.yestrerday);
        }
        // getYear() - 100 gives the year within the 2000s, e.g. 124 - 100 = 24. getMonth is
        // zero-based, hence the + 1.
        return messageDate.getDate() + "/" + (messageDate.getMonth() + 1) + "/" + (messageDate.getYear() - 100);
    }

    /**
     * An empty or malformed createdAt prints a stack trace and returns the current time, so such a
     * message is labelled as today.
     */
    public Date getDate() {
        try {
            return simpleDateFormat.parse(createdAt);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return new Date();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getReadAt() {
        return readAt;
    }

    public boolean isMessageRead() {
        // Exact opposite of the unread test in getNumberOfUnreadMessages, so the two always agree
        // for the same readAt.
        return !readAt.isEmpty() && !readAt.equals("null");
    }

    public void setReadAt(String readAt) {
        this.readAt = readAt;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSenderEmail() {
        return senderEmail;
    }

    public void setSenderEmail(String senderEmail) {
        this.senderEmail = senderEmail;
    }

    public String getSenderPhone() {
        return senderPhone;
    }

    public void setSenderPhone(String senderPhone) {
        this.senderPhone = senderPhone;
    }
}
