/*
 * Converts alarm entries from the app's clock bean format into Alarm objects. handleClocksBean
 * parses each bean's comma-separated weekday string through handleStrWeekdays. That method maps
 * each token with getWeekdayByIndex to a Calendar day constant. Beans whose string yields no valid
 * day are left out of the result, so the output can be shorter than the input.
 */
package com.solvetec.hank.utils;

import com.solvetec.hank.manager.data.AlarmInfo;
import com.solvetec.sheldon.alarm.model.Alarm;
import com.solvetec.sheldon.alarm.model.Weekdays;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/*
 * use to handle the Solvetec App formatted
 * alarm info
 * */
public class AlarmInfo2AlarmUtils {

    public List<Alarm> handleClocksBean(List<AlarmInfo.ClocksBean> clockBeans) {

        List<Alarm> alarmList = new ArrayList<>();

        for (AlarmInfo.ClocksBean bean: clockBeans) {
            Weekdays weekdays = handleStrWeekdays(bean.getClock_weekdays());

            if (weekdays == null) {
                continue;   //repeat day not set
            }

            Alarm alarm = new Alarm(bean.getClock_hour(), bean.getClock_min());
            // Enabled only when clock_enable equals 1; any other value gives a disabled alarm.
            alarm.setEnabled(bean.getClock_enable()==1);
            alarm.setAction(bean.getClock_type());
            alarm.setDaysOfWeek(weekdays);
            alarmList.add(alarm);
        }

        return alarmList;
    }

    //translate solvetec weekdays format to Weekdays format
    public Weekdays handleStrWeekdays(String strWeekdays) {

        if (strWeekdays!=null&&!"".equals(strWeekdays)) {
            // Example: "1,3, 9" splits into "1", "3" and " 9"; after trimming, "1" gives
            // Calendar.MONDAY, "3" gives Calendar.WEDNESDAY, and "9" returns -1 and is dropped, so
            // two days remain.
            String [] strDays = strWeekdays.split(",");
            List<Integer> days = new ArrayList<>();

            for (int i = 0; i < strDays.length; i++) {
                int day = getWeekdayByIndex(strDays[i].trim());
                if (day != -1) {
                    days.add(day);
                }
            }

            if (days.size() == 0) {
                // Returning null here, as for a null or empty string, is what makes
                // handleClocksBean skip the bean.
                return null;
            }

            int[] temp = new int[days.size()];
            for (int i = 0; i < days.size(); i++) {
                temp[i] = days.get(i);
            }

            return Weekdays.fromCalendarDays(temp);
        }

        return null;
    }

    /**
     * Tokens "0" to "6" map Sunday through Saturday. Anything else gives -1, including null, empty
     * or untrimmed text such as " 1".
     */
    public int getWeekdayByIndex(String num){
        if(num == null || num.equals("")){
            return -1;
        }
        switch (num){
            case "0":
                return Calendar.SUNDAY;
            case "1":
                return Calendar.MONDAY;
            case "2":
                return Calendar.TUESDAY;
            case "3":
                return Calendar.WEDNESDAY;
            case "4":
                return Calendar.THURSDAY;
            case "5":
                return Calendar.FRIDAY;
            case "6":
                return Calendar.SATURDAY;
            default:
                return -1;
        }
    }
}
