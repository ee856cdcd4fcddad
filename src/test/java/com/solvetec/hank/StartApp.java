package com.solvetec.hank;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: does the host's part on Android (here Robolectric) and launches
 * MainActivity, then prints what started. Not a test; surefire's default pattern skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Context context = MainActivity.getGlobalContext();
        JobInfo heartbeat = context.getSystemService(JobScheduler.class).getPendingJob(MainActivity.HEARTBEAT_JOB_ID);
        System.out.println("started: " + context.getPackageName()
                + " " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        System.out.println("heartbeat job " + heartbeat.getService().getShortClassName()
                + " every " + heartbeat.getIntervalMillis() / 60000 + " min");
    }
}
