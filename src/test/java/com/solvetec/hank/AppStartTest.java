/*
 * Robolectric tests of app start and the heartbeat job. Each test starts a MockWebServer and
 * launches MainActivity first, so the global context exists and the periodic job is scheduled. The
 * heartbeat tests then create HeartbeatService directly and start its job, with the heartbeat URL
 * pointing at the mock server.
 */
package com.solvetec.hank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.preference.PreferenceManager;

import com.solvetec.hank.services.HeartbeatService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowJobService;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final MockWebServer server = new MockWebServer();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server.start();
        // setup() runs onCreate, which stores the context HeartBeatManager reads its preferences
        // through and schedules the job.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void startSchedulesThePeriodicHeartbeat() {
        assertEquals(activity.getApplicationContext(), MainActivity.getGlobalContext());
        JobInfo job = activity.getSystemService(JobScheduler.class).getPendingJob(MainActivity.HEARTBEAT_JOB_ID);
        assertNotNull(job);
        assertEquals(HeartbeatService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        assertEquals(MainActivity.HEARTBEAT_PERIOD_MILLIS, job.getIntervalMillis());
    }

    @Test
    public void heartbeatJobReachesTheServerWithItsHeaders() throws Exception {
        // commit() writes synchronously, so the job sees both settings as soon as it starts.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("heartbeat_url", server.url("/heartbeat").toString())
                .putString("token", "t1").commit();
        server.enqueue(new MockResponse().setBody("ok"));

        ShadowJobService job = runHeartbeatJob();

        // The wait is bounded, so a request that never comes fails the test after 5 s instead of
        // blocking it.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("GET /heartbeat HTTP/1.1", request.getRequestLine());
        assertEquals("t1", request.getHeader("token"));
        // Only the prefix is fixed; whatever follows "Unity/" may vary.
        assertTrue(request.getHeader("User-Agent").startsWith("GululuCupHank/1.0.0;Unity/"));
        // The finish is posted to the main looper, so the test idles that looper until the job
        // reports finished.
        Loopers.waitFor(job::getIsJobFinished);
    }

    @Test
    public void heartbeatJobWithoutUrlFinishesWithoutRequest() {
        ShadowJobService job = runHeartbeatJob();

        // With no heartbeat URL saved, the finish happens synchronously, so no looper idling is
        // needed before this check.
        assertTrue(job.getIsJobFinished());
        assertEquals(0, server.getRequestCount());
    }

    private ShadowJobService runHeartbeatJob() {
        HeartbeatService service = Robolectric.buildService(HeartbeatService.class).create().get();
        // true tells the job system the work goes on after onStartJob returns; params may be null
        // here.
        assertTrue(service.onStartJob(null));
        return shadowOf(service);
    }
}
