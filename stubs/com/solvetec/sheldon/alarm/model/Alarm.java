/*
 * Stand-in for the cup maker's device SDK (com.solvetec.sheldon), which is not served: one
 * alarm: its time of day, its days, whether it is on, and its action.
 */
package com.solvetec.sheldon.alarm.model;

public class Alarm {
    private final int mHour;
    private final int mMinute;
    private boolean mEnabled;
    private String mAction;
    private Weekdays mDaysOfWeek;

    public Alarm(int hour, int minute) {
        mHour = hour;
        mMinute = minute;
    }

    public int getHour() {
        return mHour;
    }

    public int getMinute() {
        return mMinute;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public String getAction() {
        return mAction;
    }

    public void setAction(String action) {
        mAction = action;
    }

    public Weekdays getDaysOfWeek() {
        return mDaysOfWeek;
    }

    public void setDaysOfWeek(Weekdays daysOfWeek) {
        mDaysOfWeek = daysOfWeek;
    }
}
