/*
 * Job scheduler entry point that runs one heartbeat per job. onStartJob gives HeartBeatManager a
 * completion callback before starting the beat, so the job stays open until the manager calls
 * onFinish, which ends it through jobFinished without a reschedule.
 */
package com.solvetec.hank.services;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;

import com.solvetec.hank.HeartBeatManager;
import com.solvetec.sheldon.log.timber.Timber;

public class HeartbeatService extends JobService {

    public static final String TAG = HeartbeatService.class.getSimpleName();

    @SuppressLint("InvalidWakeLockTag")
    @Override
    public void onCreate() {
        super.onCreate();
        Timber.tag(TAG).i("onCreate");
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        Timber.tag(TAG).i("onStartJob");
        HeartBeatManager.setHeartDoneCallBack(new HeartBeatManager.HeartBeatDoneCallBack() {
            @Override
            public void onFinish() {
                jobFinished(params, false);
            }
        });
        HeartBeatManager.onHeartBeatStart();
        // True keeps the job running after this method returns, so the callback set above must
        // fire to end it.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Timber.tag(TAG).i("onStopJob");
        // True asks the scheduler to reschedule the job when it is stopped early; the heartbeat
        // itself is not cancelled here.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.tag(TAG).i("onDestroy");
    }

}
