package widget;

import android.content.Context;

import com.normezo.cumtb.cumtb_helper_flutter.CourseWidget;

/** Keeps the today's-courses widget (CourseWidget) current, as WidgetUpdater does for AppWidget. */
public final class CourseWidgetUpdater {
    private CourseWidgetUpdater() {
    }

    /** Redraws every placed CourseWidget from the stored timetable. */
    public static void refreshAllWidgets(Context context) {
        WidgetUpdater.refresh(context, new CourseWidget());
    }

    /** Schedules the next redraw of CourseWidget at the start of the next minute. */
    public static void scheduleNextUpdate(Context context) {
        WidgetUpdater.scheduleNextUpdate(context, CourseWidget.class);
    }
}
