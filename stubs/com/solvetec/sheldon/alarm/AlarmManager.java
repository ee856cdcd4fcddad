/*
 * Stand-in for the cup maker's device SDK (com.solvetec.sheldon), which is not served: the cup's
 * alarm clock. Each enabled alarm rings at its hour and minute on its days, kept by Android's
 * clock and AlarmManager.
 */
package com.solvetec.sheldon.alarm;

import android.content.Context;
import android.icu.util.Calendar;
import android.os.Handler;
import android.os.Looper;

import com.solvetec.sheldon.alarm.model.Alarm;

import java.util.ArrayList;
import java.util.List;

public class AlarmManager {
    public static final long SNOOZE_MILLIS = 5 * 60 * 1000L;
    private static final String TAG = "SheldonAlarm";

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Ring> mScheduled = new ArrayList<>();
    private android.app.AlarmManager mSystemAlarmManager;
    private AlarmListener mAlarmListener;
    private Alarm mRinging;

    public AlarmManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public void init() {
        mSystemAlarmManager = mContext.getSystemService(android.app.AlarmManager.class);
    }

    public void destroy() {
        for (Ring ring : mScheduled) {
            mSystemAlarmManager.cancel(ring);
        }
        mScheduled.clear();
        mRinging = null;
    }

    public void setAlarmListener(AlarmListener alarmListener) {
        mAlarmListener = alarmListener;
    }

    /**
     * The alarms replace the old ones; each enabled one is scheduled for its next time.
     */
    public void replaceAlarmList(List<Alarm> alarms, SetAlarmCallback callback) {
        destroy();
        for (Alarm alarm : alarms) {
            if (alarm.isEnabled()) {
                schedule(alarm, nextTime(alarm), true);
            }
        }
        callback.onAlarmSet();
    }

    /**
     * The ringing alarm rings again after SNOOZE_MILLIS.
     */
    public void snooze() {
        if (mRinging != null) {
            schedule(mRinging, Calendar.getInstance().getTimeInMillis() + SNOOZE_MILLIS, false);
            mRinging = null;
        }
    }

    /**
     * Ends the ringing; the alarm's next day stays scheduled.
     */
    public void dismiss() {
        mRinging = null;
    }

    private void schedule(Alarm alarm, long triggerAtMillis, boolean daily) {
        Ring ring = new Ring(alarm, daily);
        mScheduled.add(ring);
        mSystemAlarmManager.setExact(android.app.AlarmManager.RTC_WAKEUP, triggerAtMillis, TAG, ring, mHandler);
    }

    private static long nextTime(Alarm alarm) {
        Calendar next = Calendar.getInstance();
        long now = next.getTimeInMillis();
        next.set(Calendar.HOUR_OF_DAY, alarm.getHour());
        next.set(Calendar.MINUTE, alarm.getMinute());
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        while (next.getTimeInMillis() <= now || !alarm.getDaysOfWeek().contains(next.get(Calendar.DAY_OF_WEEK))) {
            next.add(Calendar.DAY_OF_YEAR, 1);
        }
        return next.getTimeInMillis();
    }

    private class Ring implements android.app.AlarmManager.OnAlarmListener {
        final Alarm alarm;
        final boolean daily;

        Ring(Alarm alarm, boolean daily) {
            this.alarm = alarm;
            this.daily = daily;
        }

        @Override
        public void onAlarm() {
            mScheduled.remove(this);
            if (daily) {
                schedule(alarm, nextTime(alarm), true);
            }
            mRinging = alarm;
            if (mAlarmListener != null) {
                mAlarmListener.onAlarm(alarm);
            }
        }
    }

    public interface AlarmListener {
        void onAlarm(Alarm alarm);
    }

    public interface SetAlarmCallback {
        void onAlarmSet();
    }
}
