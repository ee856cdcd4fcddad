/*
 * Tests alarms end to end. AlarmManagerWrap turns a clocks JSON into scheduled alarms whose rings
 * call the listener with the alarm's action. AlarmInfo2AlarmUtils turns weekday strings and clock
 * beans into Alarm objects. With ShadowAlarmManager auto-scheduling, due alarms fire when moveTo
 * sets the clock and idles the main looper.
 */
package com.solvetec.hank.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.icu.util.Calendar;
import android.os.Looper;
import android.os.SystemClock;

import com.solvetec.hank.manager.data.AlarmInfo;
import com.solvetec.hank.utils.AlarmInfo2AlarmUtils;
import com.solvetec.sheldon.alarm.AlarmManager;
import com.solvetec.sheldon.alarm.model.Alarm;
import com.solvetec.sheldon.alarm.model.Weekdays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * One enabled "drink" clock at 07:30; its weekdays "1,3" mean Monday and Wednesday, by the
     * mapping checked in clocksBecomeAlarmsByTheirDays.
     */
    private static final String CLOCKS = "{\"clocks\":[{\"id\":1,\"clock_type\":\"drink\",\"clock_hour\":7,"
            + "\"clock_min\":30,\"clock_weekdays\":\"1,3\",\"clock_enable\":1}]}";
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final List<String> rings = new ArrayList<>();
    private long monday;

    @Before
    public void setUp() {
        ShadowAlarmManager.setAutoSchedule(true);
        AlarmManagerWrap.init(RuntimeEnvironment.getApplication());
        AlarmManagerWrap.setAlarmListener(alarm -> rings.add(alarm.getAction()));
        boolean[] set = {false};
        // The done callback is expected to run before replaceAlarmList returns.
        AlarmManagerWrap.replaceAlarmList(CLOCKS, () -> set[0] = true);
        assertTrue(set[0]);
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, 7);
        next.set(Calendar.MINUTE, 30);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // Steps one day at a time until it reaches a Monday at 07:30 later than the clock reading.
        while (next.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY || next.getTimeInMillis() <= SystemClock.uptimeMillis()) {
            next.add(Calendar.DAY_OF_YEAR, 1);
        }
        monday = next.getTimeInMillis();
    }

    @After
    public void tearDown() {
        AlarmManagerWrap.destory();
    }

    @Test
    public void alarmRingsAtItsTimeOnItsDaysOnly() {
        // One millisecond early: nothing rings. At the exact time: one ring carrying the clock
        // type as its action.
        moveTo(monday - 1);
        assertTrue(rings.isEmpty());
        moveTo(monday);
        assertEquals(Arrays.asList("drink"), rings);

        // After destory, Wednesday's alarm (monday + 2 days) no longer rings.
        AlarmManagerWrap.destory();
        moveTo(monday + 2 * DAY);
        assertEquals(1, rings.size());
    }

    @Test
    public void snoozeRingsAgainAndDismissKeepsTheNextDay() {
        moveTo(monday);
        // Snooze rings again exactly SNOOZE_MILLIS later, not a millisecond before.
        AlarmManagerWrap.snooze();
        moveTo(monday + AlarmManager.SNOOZE_MILLIS - 1);
        assertEquals(1, rings.size());
        moveTo(monday + AlarmManager.SNOOZE_MILLIS);
        assertEquals(2, rings.size());

        // A snooze after dismiss adds no ring, and Wednesday's regular alarm still rings, making
        // the third.
        AlarmManagerWrap.dismiss();
        AlarmManagerWrap.snooze();
        moveTo(monday + 2 * DAY - 1);
        assertEquals(2, rings.size());
        moveTo(monday + 2 * DAY);
        assertEquals(3, rings.size());
    }

    @Test
    public void clocksBecomeAlarmsByTheirDays() {
        AlarmInfo2AlarmUtils utils = new AlarmInfo2AlarmUtils();
        // Spaces around the numbers are ignored, and 1, 3, 5 give Monday, Wednesday and Friday.
        Weekdays days = utils.handleStrWeekdays(" 1, 3,5");
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            assertEquals(day == Calendar.MONDAY || day == Calendar.WEDNESDAY || day == Calendar.FRIDAY, days.contains(day));
        }
        // Since "7, ,x" yields null, 7, blanks and x add no day, and the 0 alone gives Sunday;
        // with no valid day, or an empty string, the result is null.
        assertTrue(utils.handleStrWeekdays("0,7,x").contains(Calendar.SUNDAY));
        assertNull(utils.handleStrWeekdays("7, ,x"));
        assertNull(utils.handleStrWeekdays(""));

        // The clock with weekdays "9" is dropped, and order is kept: "2" stays disabled, while "6"
        // is enabled and covers Saturday.
        List<Alarm> alarms = utils.handleClocksBean(Arrays.asList(clock("9", 1), clock("2", 0), clock("6", 1)));
        assertEquals(2, alarms.size());
        assertFalse(alarms.get(0).isEnabled());
        assertTrue(alarms.get(1).isEnabled());
        assertTrue(alarms.get(1).getDaysOfWeek().contains(Calendar.SATURDAY));
    }

    private static AlarmInfo.ClocksBean clock(String weekdays, int enable) {
        AlarmInfo.ClocksBean bean = new AlarmInfo.ClocksBean();
        bean.setClock_weekdays(weekdays);
        bean.setClock_enable(enable);
        return bean;
    }

    private static void moveTo(long millis) {
        // Only this clock is moved; the idle then fires whatever alarms are due by it.
        SystemClock.setCurrentTimeMillis(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
