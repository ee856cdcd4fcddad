/*
 * Holds a list of alarm entries. Each ClocksBean keeps one alarm's id, serial string, type, hour,
 * minute, weekday string, enable flag and creation time as plain fields with getters and setters,
 * and no logic links them.
 */
package com.solvetec.hank.manager.data;

import java.util.List;

public class AlarmInfo {

    /**
     * This is null until setClocks is called. The getter returns this exact list reference, so a
     * caller that changes the returned list changes this object.
     */
    private List<ClocksBean> clocks;


    public List<ClocksBean> getClocks() {
        return clocks;
    }

    public void setClocks(List<ClocksBean> clocks) {
        this.clocks = clocks;
    }

    /**
     * Static, so it can be created without an AlarmInfo instance. None of the setters check their
     * input: each int and string is stored exactly as given.
     */
    public static class ClocksBean {
        /**
         * id
         */
        private int id;
        /**
         * hank sn
         */
        private String x_child_sn;

        /**
         * 类别
         */
        private String clock_type;
        /**
         * 新建闹钟的小时数
         */
        private int clock_hour;
        /**
         * 新建闹钟的分钟数
         */
        private int clock_min;
        /**
         * 一天中的那几天需要闹铃
         */
        private String clock_weekdays;
        /**
         * 是否开启
         */
        private int clock_enable;
        /**
         * 新建闹钟的时间
         */
        private String created_date;


        public int getId() {
            return id;
        }


        public void setId(int id) {
            this.id = id;
        }


        public String getX_child_sn() {
            return x_child_sn;
        }


        public void setX_child_sn(String x_child_sn) {
            this.x_child_sn = x_child_sn;
        }


        public String getClock_type() {
            return clock_type;
        }


        public void setClock_type(String clock_type) {
            this.clock_type = clock_type;
        }


        public int getClock_hour() {
            return clock_hour;
        }


        /**
         * There is no range check, so an hour of 25 or -1 is kept as it is, and the same holds for
         * the minute.
         */
        public void setClock_hour(int clock_hour) {
            this.clock_hour = clock_hour;
        }


        public int getClock_min() {
            return clock_min;
        }


        public void setClock_min(int clock_min) {
            this.clock_min = clock_min;
        }


        public String getClock_weekdays() {
            return clock_weekdays;
        }


        /**
         * The weekday string is stored without parsing, and this class fixes no format for it.
         */
        public void setClock_weekdays(String clock_weekdays) {
            this.clock_weekdays = clock_weekdays;
        }


        public int getClock_enable() {
            return clock_enable;
        }


        public void setClock_enable(int clock_enable) {
            // This is an int rather than a boolean, so any value the caller gives is kept.
            this.clock_enable = clock_enable;
        }


        public String getCreated_date() {
            return created_date;
        }


        public void setCreated_date(String created_date) {
            this.created_date = created_date;
        }
    }
}
