package com.normezo.cumtb.cumtb_helper_flutter;

import static com.normezo.cumtb.cumtb_helper_flutter.Widgets.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts both widgets in their host, Robolectric, and prints what they show. It stores the
 * timetable file and start date given as -Dcourses=FILE -DstartTime=yyyy-MM-dd where the Flutter
 * side keeps them, places one widget of each kind as the launcher does, and sends the broadcast
 * that the Flutter side sends after it saves. Run: mvn -q test -Dtest=ShowWidgets -Dcourses=... -DstartTime=...
 */
@RunWith(RobolectricTestRunner.class)
public class ShowWidgets {
    @Test
    public void show() throws Exception {
        String courses = new String(Files.readAllBytes(Paths.get(System.getProperty("courses"))), StandardCharsets.UTF_8);
        store(courses, System.getProperty("startTime"));

        int next = place(AppWidget.class, R.layout.widget_layout);
        int today = place(CourseWidget.class, R.layout.appwidget_course);
        sendUpdate();

        System.out.println("Next course (AppWidget), icon " + icon(next) + ":");
        texts(next).forEach(text -> System.out.println("  " + text));
        System.out.println("Today's courses (CourseWidget):");
        texts(today).forEach(text -> System.out.println("  " + text));
    }
}
