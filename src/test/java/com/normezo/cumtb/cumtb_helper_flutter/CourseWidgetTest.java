/*
 * Robolectric tests for the today's-courses widget. They store a timetable, place a CourseWidget
 * and read its rows in the order they are drawn. They also call parseCourseTime, which
 * CourseComparator sorts by, and the week counter directly.
 */
package com.normezo.cumtb.cumtb_helper_flutter;

import static com.normezo.cumtb.cumtb_helper_flutter.Widgets.*;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CourseWidgetTest {
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void placedWidgetListsTodaysCoursesEarliestFirstAndOpensTheApp() {
        pinLocalTime(12, 0);
        // The (13,14) course cannot be read as a time, and three courses share period (3,4) but
        // have different places.
        storeToday(course("高数", "(3,4)", "教3-101"), course("晚课", "(13,14)", "图书馆"),
                course("英语", "(08:00 ~ 09:35)", "博学楼"), course("物理", "(3,4)", "沙教1-205"),
                course("化学", "(3,4)", "实验楼"));

        int id = place(CourseWidget.class, R.layout.appwidget_course);

        // The three (3,4) courses keep their stored order even though the times shown for them
        // differ by place. The unreadable (13,14) course shows "未知" for both ends and is expected
        // first.
        assertEquals(Arrays.asList("今日课程",
                "晚课", "未知 - 未知", "图书馆",
                "英语", "08:00 - 09:35", "博学楼",
                "高数", "9:55 - 11:30", "教3-101",
                "物理", "10:10 - 11:45", "沙教1-205",
                "化学", "9:50 - 11:25", "实验楼",
                lastUpdateNow()), texts(id));
        view(id).findViewById(R.id.widget_title).performClick();
        assertEquals(MainActivity.class.getName(), startedActivity());
    }

    @Test
    public void showsTheNoCourseTextWithoutTodaysCoursesAndNeverPilesUpRows() {
        for (String courses : new String[] {null, "not json", "{\"Week2\":{}}", "{\"Week1\":{}}"}) {
            store(courses, day(0));
            int id = place(CourseWidget.class, R.layout.appwidget_course);
            // With no rows, the list collapses to the single no-course text between the title and
            // the update line.
            assertEquals(Arrays.asList("今日课程", "今日无课", lastUpdateNow()), texts(id));
        }

        storeToday(course("高数", "(1,2)", "教3"));
        int id = place(CourseWidget.class, R.layout.appwidget_course);
        // Redrawing the same id must replace the rows, so a single stored course still gives
        // exactly one child.
        new CourseWidget().onUpdate(context(), manager(), new int[] {id});
        ViewGroup list = view(id).findViewById(R.id.widget_course_list);
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void readsTheStartOfPeriodsAndClockRanges() {
        CourseWidget widget = new CourseWidget();
        assertEquals(590, CourseWidget.parseCourseTime(widget, "(3,4)"));
        // Single-digit hours are accepted, so 8:00 gives 480.
        assertEquals(480, CourseWidget.parseCourseTime(widget, "(8:00 ~ 9:35)"));
        for (String bad : new String[] {"(13,14)", "(a,b)", "(08:00~09:35)", ""}) {
            // Unreadable input gives DEFAULT_MINUTES here, where AppWidget's parsers give 0.
            assertEquals(bad, CourseWidget.DEFAULT_MINUTES, CourseWidget.parseCourseTime(widget, bad));
        }
    }

    @Test
    public void countsTeachingWeeksFromTheStoredStartDate() {
        pinLocalTime(12, 0);
        Context context = context();
        // Unlike AppWidget, this counter goes negative for a future start: a start 8 days ahead
        // gives -1 and 15 days ahead gives -2.
        String[][] cases = {{"0", "1"}, {"-7", "2"}, {"1", "0"}, {"8", "-1"}, {"15", "-2"}};
        for (String[] c : cases) {
            store(null, day(Integer.parseInt(c[0])));
            assertEquals(c[0], Integer.parseInt(c[1]), CourseWidget.getCurrentWeek(context));
        }
        store(null, null);
        assertEquals(1, CourseWidget.getCurrentWeek(context));
        store(null, "2026/09/01");
        assertEquals(1, CourseWidget.getCurrentWeek(context));
    }
}
