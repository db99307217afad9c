/*
 * Receipt content as text fields: date, title and subtitle, a body of rows, a label and value pair
 * for sn, and a footer. It is Serializable, and each field type is too, so the whole receipt can
 * be serialized.
 */
package com.w38s.models;

import java.io.Serializable;
import java.util.ArrayList;

public class Receipt implements Serializable {
    private String date;
    private String title;
    private String subtitle;
    /**
     * Each String[] is one row of the body; the list is stored and returned as the same reference,
     * so changes made through either side show in the receipt.
     */
    private ArrayList<String[]> body;
    private String snLabel;
    private String snValue;
    private String footer;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public ArrayList<String[]> getBody() {
        return body;
    }

    public void setBody(ArrayList<String[]> body) {
        this.body = body;
    }

    public String getSnLabel() {
        return snLabel;
    }

    public void setSnLabel(String snLabel) {
        this.snLabel = snLabel;
    }

    public String getSnValue() {
        return snValue;
    }

    public void setSnValue(String snValue) {
        this.snValue = snValue;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }
}
