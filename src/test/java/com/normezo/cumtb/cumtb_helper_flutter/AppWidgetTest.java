/*
 * Robolectric tests for the next-course widget: each pins the local clock, stores the timetable
 * and start date where the Flutter side keeps them, places an AppWidget and reads back the texts,
 * icon and tap target it draws. The static minute parsers and the week counter are also called
 * directly.
 */
package com.normezo.cumtb.cumtb_helper_flutter;

import static com.normezo.cumtb.cumtb_helper_flutter.Widgets.*;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Arrays;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppWidgetTest {
    /**
     * JUnit builds a new instance per test, so this holds the zone from before pinLocalTime
     * replaced the default, and restoreZone puts it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void placedWidgetShowsTheCourseInProgressAndOpensTheApp() {
        pinLocalTime(10, 0);
        // The courses are not stored in time order. At 10:00 the (3,4) course runs from 590 to 685
        // minutes (9:50 to 11:25), so it is the one in progress.
        storeToday(course("高数", "(7,8)", "教3"), course("英语", "(3,4)", "教1-201"), course("早课", "(1,2)", "教2"));

        int id = place(AppWidget.class, R.layout.widget_layout);

        assertEquals(Arrays.asList("英语", "正在进行", "教1-201", lastUpdateNow()), texts(id));
        assertEquals("inclass", icon(id));
        view(id).performClick();
        assertEquals(MainActivity.class.getName(), startedActivity());
    }

    private static void assertShows(String title, String time, String place, String icon) {
        int id = place(AppWidget.class, R.layout.widget_layout);
        assertEquals(Arrays.asList(title, time, place), texts(id).subList(0, 3));
        assertEquals(icon, icon(id));
    }

    @Test
    public void showsTheNextCourseOrTheEndOfTheDay() {
        pinLocalTime(10, 0);
        String later = course("高数", "(7,8)", "教3");
        storeToday(later, course("早课", "(08:00 ~ 09:35)", "教2"));
        // 10:00 is minute 600, and the expected text puts (7,8) 325 minutes later, at 15:25. The
        // 08:00 to 09:35 course has already ended, so it is skipped.
        assertShows("高数", "5小时25分钟 后开始", "教3", "run");

        pinLocalTime(15, 0);
        storeToday(course("实验", "(15:25 ~ 17:00)", "实验楼"));
        assertShows("实验", "25分钟 后开始", "实验楼", "run");

        pinLocalTime(18, 0);
        storeToday(later);
        assertShows("今日已完结", "", "", "finish");

        // Missing data, unparsable data, no Week1 entry and no key for today all show a finished
        // day, not an error.
        for (String courses : new String[] {null, "not json", "{\"Week2\":{}}", "{\"Week1\":{}}"}) {
            store(courses, day(0));
            assertShows("今日已完结", "", "", "finish");
        }

        // A JSON number in place of an object is the input here that shows the data-error title.
        storeToday("1");
        assertShows("数据异常", "", "", "finish");
    }

    @Test
    public void readsPeriodsAndClockRangesAsMinutes() {
        assertEquals(590, AppWidget.getStartMinutes("(3,4)"));
        assertEquals(685, AppWidget.getEndMinutes("(3,4)"));
        assertEquals(480, AppWidget.getStartMinutes("(08:00 ~ 09:35)"));
        assertEquals(575, AppWidget.getEndMinutes("(08:00 ~ 09:35)"));
        // Period (13,14), non-numeric periods, a range without spaces around the ~ and empty text
        // all give 0.
        for (String bad : new String[] {"(13,14)", "(a,b)", "(08:00~09:35)", ""}) {
            assertEquals(bad, 0, AppWidget.getStartMinutes(bad));
            assertEquals(bad, 0, AppWidget.getEndMinutes(bad));
        }
    }

    @Test
    public void countsTeachingWeeksFromTheStoredStartDate() {
        pinLocalTime(12, 0);
        Context context = context();
        // Each pair is a start-date offset in days and the expected week. Today gives 1 and a week
        // ago gives 2, while a start in the future gives 0 here.
        String[][] cases = {{"0", "1"}, {"-7", "2"}, {"1", "0"}, {"15", "0"}};
        for (String[] c : cases) {
            store(null, day(Integer.parseInt(c[0])));
            assertEquals(c[0], Integer.parseInt(c[1]), AppWidget.getCurrentWeek(context));
        }
        // A missing start date, or one not written as yyyy-MM-dd, falls back to week 1.
        store(null, null);
        assertEquals(1, AppWidget.getCurrentWeek(context));
        store(null, "2026/09/01");
        assertEquals(1, AppWidget.getCurrentWeek(context));
    }
}
