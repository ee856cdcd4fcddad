/*
 * Robolectric tests of TimeManager, FlurryUtils, ScreenReceiver and LogUtils, each judged by what
 * reaches a shadowed platform service. TimeManager is checked through clock times kept by a custom
 * AlarmManager shadow. FlurryUtils is checked through bytes written under the app's files
 * directory. ScreenReceiver is checked through the actions passed to its listener, and LogUtils
 * through entries in ShadowLog.
 */
package com.solvetec.hank.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.icu.util.Calendar;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.solvetec.hank.Loopers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class SmallJobsTest {
    /**
     * Expected clock value in the time test; the 2000-01-01 date and one later call are both
     * recorded as this time.
     */
    private static final long MIN_DATE = 1194220800000L;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    @Config(shadows = ClockRecordingAlarmManager.class)
    public void timeZoneAndClockAreSetWithinBounds() {
        TimeManager timeManager = new TimeManager();
        // The offset "8" sets the default zone to Asia/Shanghai, and the zone is still
        // Asia/Shanghai after "5.5".
        timeManager.setTimeZone(app, "8");
        assertEquals("Asia/Shanghai", TimeZone.getDefault().getID());
        timeManager.setTimeZone(app, "5.5");
        assertEquals("Asia/Shanghai", TimeZone.getDefault().getID());

        // Five clock-setting calls leave four recorded times: MIN_DATE twice, the 2020 date and
        // the first server time. The larger server time adds no entry.
        timeManager.setDate(app, 2000, 0, 1);
        timeManager.setDate(app, 2020, 5, 1);
        timeManager.setTime(app, 23, 4);
        timeManager.setServerTime(app, 1600000000000L);
        timeManager.setServerTime(app, 3000000000000L);

        // Shadow.extract returns the recording shadow because the test's @Config installs it for
        // AlarmManager.
        List<Long> times = ((ClockRecordingAlarmManager) Shadow.extract(app.getSystemService(AlarmManager.class))).times;
        assertEquals(4, times.size());
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(times.get(1));
        // The year, month and day read back are 2020, 5 and 1, the same numbers passed to setDate.
        assertEquals(Arrays.asList(2020, 5, 1), Arrays.asList(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)));
        assertEquals(Arrays.asList(MIN_DATE, times.get(1), MIN_DATE, 1600000000000L), times);
    }

    /** Android's AlarmManager keeping the clock times that it is given. */
    @Implements(AlarmManager.class)
    public static class ClockRecordingAlarmManager extends ShadowAlarmManager {
        final List<Long> times = new ArrayList<>();

        /**
         * Replaces the shadow's setTime, so the clock is not changed and each requested time is
         * kept in call order.
         */
        @Implementation
        protected void setTime(long millis) {
            times.add(millis);
        }
    }

    @Test
    public void analyticsKeyFollowsTheChannel() throws Exception {
        Bundle metaData = new Bundle();
        metaData.putString("COOPERATION", "GULULU");
        // The COOPERATION metadata is set in the package info before FlurryUtils.init reads it.
        // For "GULULU" the first key must appear in Flurry's files and the second must not.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

        FlurryUtils.init(app);
        FlurryUtils.onStartSession(app);
        FlurryUtils.setUserId("child-1");
        FlurryUtils.setAge(6);
        FlurryUtils.setGender(true);
        FlurryUtils.onEvent("open", "home");
        FlurryUtils.logTimeEvent("drink", "start");
        FlurryUtils.endTimedEvent("drink");
        FlurryUtils.onEndSession(app);

        // Polled because Flurry writes its files asynchronously.
        Loopers.waitFor(() -> streamed().contains("FLURRY_API_KEY_PLACEHOLDER_1"));
        assertFalse(streamed().contains("FLURRY_API_KEY_PLACEHOLDER_2"));
    }

    /** What Flurry has written to its stream files so far. */
    private String streamed() {
        // ISO-8859-1 maps every byte to one character, so binary file contents never fail to
        // decode. An IOException, such as the directory not existing yet, gives "" and waitFor
        // simply polls again.
        StringBuilder text = new StringBuilder();
        try (Stream<Path> files = Files.walk(app.getFilesDir().toPath())) {
            // The cast turns the stream's iterator into an Iterable so the filtered files can be
            // walked with for-each inside the try-with-resources.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                text.append(new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1));
            }
        } catch (IOException e) {
            return "";
        }
        return text.toString();
    }

    @Test
    public void screenReceiverHearsOnlyScreenOnAndOff() {
        List<String> statuses = new ArrayList<>();
        ScreenReceiver receiver = new ScreenReceiver();
        receiver.addListener(statuses::add);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        app.registerReceiver(receiver, filter);
        // USER_PRESENT is in the filter and is sent, yet the listener must get only the screen-on
        // and screen-off names, in sending order.
        for (String action : new String[]{Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT, Intent.ACTION_SCREEN_OFF}) {
            app.sendBroadcast(new Intent(action));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ACTION_SCREEN_ON", "ACTION_SCREEN_OFF"), statuses);
    }

    @Test
    public void logLevelsReachAndroidLogUnderTheTag() {
        // Each level is logged under the tag "Cup". The entry types must follow call order, with
        // wtf recorded as Log.ASSERT.
        LogUtils log = new LogUtils();
        log.d("Cup", "d");
        log.i("Cup", "i");
        log.e("Cup", "e");
        log.v("Cup", "v");
        log.w("Cup", "w");
        log.wtf("Cup", "wtf");
        List<Integer> types = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cup")) {
            types.add(item.type);
        }
        assertEquals(Arrays.asList(Log.DEBUG, Log.INFO, Log.ERROR, Log.VERBOSE, Log.WARN, Log.ASSERT), types);
    }
}
