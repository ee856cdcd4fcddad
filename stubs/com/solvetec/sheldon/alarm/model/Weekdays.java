/*
 * Stand-in for the cup maker's device SDK (com.solvetec.sheldon), which is not served: the days
 * of the week on which an alarm rings, as java.util.Calendar days (SUNDAY..SATURDAY).
 */
package com.solvetec.sheldon.alarm.model;

import java.util.Calendar;

public final class Weekdays {
    private final boolean[] mDays = new boolean[Calendar.SATURDAY + 1];

    private Weekdays() {
    }

    public static Weekdays fromCalendarDays(int... calendarDays) {
        Weekdays weekdays = new Weekdays();
        for (int day : calendarDays) {
            weekdays.mDays[day] = true;
        }
        return weekdays;
    }

    public boolean contains(int calendarDay) {
        return mDays[calendarDay];
    }
}
