/*
 * Checks the two ways a placed widget is redrawn. One is the update broadcast the Flutter side
 * sends after saving. The other is the alarm that WidgetUpdater.scheduleNextUpdate sets for the
 * next minute. Each provider must re-read storage, redraw every placed instance and leave exactly
 * one alarm aimed at itself.
 */
package com.normezo.cumtb.cumtb_helper_flutter;

import static com.normezo.cumtb.cumtb_helper_flutter.Widgets.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class WidgetRefreshTest {
    private final TimeZone zone = TimeZone.getDefault();

    /**
     * Widgets placed after this draw an empty day. Each test stores courses only after placing, so
     * the texts it checks can only come from a redraw.
     */
    @Before
    public void placeWithoutData() {
        // Pinning to 10:00:30 leaves half a minute in which alarmFor computes the same next minute
        // as the code under test.
        pinLocalTime(10, 0);
        store(null, day(0));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf(context().getSystemService(AlarmManager.class));
    }

    /** The one alarm that sends the update broadcast to the provider, checked to be due at the next minute. */
    private static ScheduledAlarm alarmFor(Class<?> provider) {
        // This mirrors the rounding in WidgetUpdater.scheduleNextUpdate: add one minute, then zero
        // the seconds and milliseconds. At 10:00:30 that gives 10:01:00.
        Calendar nextMinute = Calendar.getInstance();
        nextMinute.add(Calendar.MINUTE, 1);
        nextMinute.set(Calendar.SECOND, 0);
        nextMinute.set(Calendar.MILLISECOND, 0);
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Alarms are matched to a provider by the component class of their saved intent, since
            // both providers share one action.
            if (intent.getComponent().getClassName().equals(provider.getName())) {
                assertEquals(UPDATE_ACTION, intent.getAction());
                assertEquals(AlarmManager.RTC, alarm.type);
                assertEquals(nextMinute.getTimeInMillis(), alarm.triggerAtTime);
                found.add(alarm);
            }
        }
        // Repeated scheduling must replace the earlier alarm, not add to it, so each provider has
        // exactly one.
        assertEquals(1, found.size());
        return found.get(0);
    }

    @Test
    public void updateBroadcastRedrawsEveryNextCourseWidget() {
        int first = place(AppWidget.class, R.layout.widget_layout);
        int second = place(AppWidget.class, R.layout.widget_layout);
        storeToday(course("英语", "(3,4)", "教1"));

        // A single broadcast limited to the app's package must redraw both placed instances.
        sendUpdate();

        for (int id : new int[] {first, second}) {
            assertEquals(Arrays.asList("英语", "正在进行", "教1"), texts(id).subList(0, 3));
        }
        // After the redraw, the provider's next-minute alarm must be in place.
        alarmFor(AppWidget.class);
    }

    @Test
    public void updateBroadcastRedrawsEveryTodaysCoursesWidget() {
        int first = place(CourseWidget.class, R.layout.appwidget_course);
        int second = place(CourseWidget.class, R.layout.appwidget_course);
        storeToday(course("英语", "(3,4)", "教1"));

        sendUpdate();

        for (int id : new int[] {first, second}) {
            assertEquals(Arrays.asList("今日课程", "英语", "9:55 - 11:30", "教1"), texts(id).subList(0, 4));
        }
        // The alarm is found here without any earlier schedule call in the test, so placing or
        // updating the widget must set it.
        alarmFor(CourseWidget.class);
    }

    @Test
    public void eachWidgetIsRedrawnWhenItsAlarmFires() {
        int next = place(AppWidget.class, R.layout.widget_layout);
        int today = place(CourseWidget.class, R.layout.appwidget_course);

        storeToday(course("英语", "(3,4)", "教1"));
        // Firing posts the broadcast; idling the main looper runs the receiver before the texts
        // are read.
        alarms().fireAlarm(alarmFor(AppWidget.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("英语", texts(next).get(0));

        storeToday(course("物理", "(1,2)", "教2"));
        alarms().fireAlarm(alarmFor(CourseWidget.class));
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1 is the first course row, because index 0 is the "今日课程" title.
        assertEquals("物理", texts(today).get(1));
    }
}
