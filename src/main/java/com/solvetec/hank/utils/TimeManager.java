/*
 * Sets the device clock and time zone through AlarmManager. setTimeZone turns an hour offset into
 * a zone ID with getTimeZoneMap. setDate and setTime change part of the current calendar and keep
 * the rest, while setServerTime applies a full millisecond timestamp. The date and time setters
 * raise anything earlier than MIN_DATE to MIN_DATE. All three clock setters skip the write when
 * the value in seconds would not fit in an int.
 */
package com.solvetec.hank.utils;

import android.app.AlarmManager;
import android.content.Context;
import android.icu.util.Calendar;
import android.util.Log;

import com.solvetec.sheldon.log.timber.Timber;

import java.util.HashMap;
import java.util.Map;

public class TimeManager {

    //2007-11-05 00:00:00 UTC
    private static final long MIN_DATE = 1194220800000L;

    //1、set timezone，by hour offset key, e.g  "-11"
    public void setTimeZone(Context mContext,String timeZone){
        // Keys are plain offsets like "-11" or "3" with no plus sign. An offset outside -11..12,
        // or a half hour, finds no entry and leaves the zone as it is.
        Map<String,String> timezoneMap = getTimeZoneMap();
        // The map is rebuilt on every call, and lookup is by exact string, so "+3" or "03" also
        // find nothing.
        String timeZoneId = timezoneMap.get(timeZone);
        if (timeZoneId == null) {
            return;
        }
        Log.d("TimeManager",timeZoneId);
        AlarmManager alarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarm.setTimeZone(timeZoneId);
    }

    //Date(year, month, day)
    public void setDate(Context context, int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        // MONTH is zero-based, so month 0 is January and 11 is December; hour, minute and second
        // stay those of the current time.
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);
        // Example: any earlier result is raised to 1194220800000 ms, which is 1194220800 s, below
        // Integer.MAX_VALUE 2147483647, so the write goes ahead.
        long when = Math.max(c.getTimeInMillis(), MIN_DATE);
        // Time in seconds must stay below Integer.MAX_VALUE; a later value is skipped without any
        // log or error.
        if (when / 1000L < Integer.MAX_VALUE) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setTime(when);
        }
    }
    //Time(hour:23,minute:04)
    public void setTime(Context context, int hourOfDay, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        // Only hour and minute change and the date stays today; seconds and milliseconds are
        // zeroed so the clock lands exactly on the minute.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long when = Math.max(c.getTimeInMillis(), MIN_DATE);
        if (when / 1000 < Integer.MAX_VALUE) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setTime(when);
        }
    }

    public void setServerTime(Context context,long millisTime){
        Timber.tag("TimeManager").d( "setServertime:" + millisTime);
        // No MIN_DATE floor is applied here; only the upper bound in seconds is checked before the
        // server value is written as given.
        if (millisTime / 1000 < Integer.MAX_VALUE) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setTime(millisTime);
        }
    }

    /**
     * Keys are whole-hour offsets from "-11" to "12", each mapped to one zone ID. A new map is
     * returned on each call, so a caller that changes it affects nothing here.
     */
    public Map<String,String> getTimeZoneMap(){
        Map<String,String > timezone = new HashMap<String, String>();
        timezone.put("-11", "Pacific/Midway");
        timezone.put("-10", "Pacific/Honolulu");
        timezone.put("-9", "America/Anchorage");
        timezone.put("-8", "America/Anchorage");
        timezone.put("-7", "America/Los_Angeles");
        timezone.put("-6", "America/Denver");
        timezone.put("-5", "America/Mexico_City");
        timezone.put("-4", "America/Caracas");
        timezone.put("-3", "America/Santiago");
        timezone.put("-2", "America/Sao_Paulo");
        timezone.put("-1", "Atlantic/Cape_Verde");
        timezone.put("0", "Atlantic/Azores");
        timezone.put("1", "Africa/Casablanca");
        timezone.put("2", "Europe/Amsterdam");
        timezone.put("3", "Europe/Athens");
        timezone.put("4", "Asia/Dubai");
        timezone.put("5", "Asia/Oral");
        timezone.put("6", "Asia/Almaty");
        timezone.put("7", "Asia/Bangkok");
        timezone.put("8", "Asia/Shanghai");
        timezone.put("9", "Asia/Tokyo");
        timezone.put("10", "Pacific/Guam");
        timezone.put("11", "Australia/Sydney");
        timezone.put("12", "Pacific/Fiji");
        return timezone;
    }
}
