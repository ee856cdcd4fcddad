package com.solvetec.hank;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import com.solvetec.hank.services.HeartbeatService;
import com.solvetec.hank.utils.FlurryUtils;

/**
 * The app's start, where the Unity player sits on the cup. It keeps the application context for
 * the other classes, starts analytics and schedules the heartbeat job.
 */
public class MainActivity extends Activity {
    public static final int HEARTBEAT_JOB_ID = 1;
    public static final long HEARTBEAT_PERIOD_MILLIS = 15 * 60 * 1000L;

    private static Context sGlobalContext;

    public static Context getGlobalContext() {
        return sGlobalContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sGlobalContext = getApplicationContext();
        FlurryUtils.init(getApplication());
        JobInfo heartbeat = new JobInfo.Builder(HEARTBEAT_JOB_ID,
                new ComponentName(this, HeartbeatService.class))
                .setPeriodic(HEARTBEAT_PERIOD_MILLIS)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        getSystemService(JobScheduler.class).schedule(heartbeat);
    }
}
