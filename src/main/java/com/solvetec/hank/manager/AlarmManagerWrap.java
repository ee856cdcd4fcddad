/*
 * Keeps one process-wide AlarmManager behind static methods: init creates and initializes it once,
 * the other calls forward snooze, dismiss, listener and alarm-list requests to it, and destory
 * tears it down so a later init builds a fresh one. The string overload of replaceAlarmList parses
 * JSON with Gson into AlarmInfo, turns its clocks into Alarm objects through the shared converter,
 * and then hands them on as a full replacement list.
 */
package com.solvetec.hank.manager;

import android.content.Context;

import com.solvetec.hank.manager.data.AlarmInfo;
import com.solvetec.hank.utils.AlarmInfo2AlarmUtils;
import com.solvetec.sheldon.alarm.AlarmManager;
import com.solvetec.sheldon.alarm.model.Alarm;
import com.google.gson.Gson;

import java.util.List;

public class AlarmManagerWrap {
    public static AlarmInfo2AlarmUtils mAlarmInfo2AlarmUtils = new AlarmInfo2AlarmUtils();
    private static AlarmManager mAlarmManager;

    public static void init(Context context){
        // The null check makes repeated init calls no-ops until destory resets the field.
        if(mAlarmManager == null) {
            mAlarmManager = new AlarmManager(context);
            mAlarmManager.init();
        }
    }

    public static void destory(){
        if(mAlarmManager != null) {
            mAlarmManager.destroy();
            mAlarmManager = null;
        }
    }

    public static void snooze(){
        mAlarmManager.snooze();
    }


    public static void dismiss(){
        mAlarmManager.dismiss();
    }

    public static void setAlarmListener(AlarmManager.AlarmListener alarmListener){
        mAlarmManager.setAlarmListener(alarmListener);
    }

    public static void replaceAlarmList(List<Alarm> alarmList, AlarmManager.SetAlarmCallback setAlarmCallback) {
        mAlarmManager.replaceAlarmList(alarmList,setAlarmCallback);
    }

    public static void replaceAlarmList(String alarmInfo, AlarmManager.SetAlarmCallback setAlarmCallback) {
        Gson gson = new Gson();
        // A new Gson is made on each call, and the converted clocks go through the list overload
        // above, so the shared manager receives the whole new list in one call.
        AlarmInfo alarmInfos = gson.fromJson(alarmInfo,AlarmInfo.class);
        List<Alarm> alarmList = mAlarmInfo2AlarmUtils.handleClocksBean(alarmInfos.getClocks());
        replaceAlarmList(alarmList,setAlarmCallback);
    }

}
