package widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.normezo.cumtb.cumtb_helper_flutter.AppWidget;

import java.util.Calendar;

/**
 * Keeps the next-course widget (AppWidget) current. The redraw and the per-minute alarm are
 * written once here and also serve CourseWidgetUpdater for CourseWidget.
 */
public final class WidgetUpdater {
    /** The broadcast that the Flutter side sends after it saves, and that the alarm sends. */
    public static final String ACTION_UPDATE_COURSE_WIDGET = "com.normezo.cumtb.UPDATE_COURSE_WIDGET";

    private WidgetUpdater() {
    }

    /** Redraws every placed AppWidget from the stored timetable. */
    public static void refreshCourses(Context context) {
        refresh(context, new AppWidget());
    }

    /** Schedules the next redraw of AppWidget, so that its countdown stays current. */
    public static void updateWidgets(Context context) {
        scheduleNextUpdate(context, AppWidget.class);
    }

    /** Draws every placed instance of the provider through the provider's own onUpdate. */
    public static void refresh(Context context, AppWidgetProvider provider) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, provider.getClass()));
        provider.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Sets an alarm at the start of the next minute that sends the update broadcast to the
     * provider. Each call replaces the provider's previous alarm.
     */
    public static void scheduleNextUpdate(Context context, Class<? extends AppWidgetProvider> provider) {
        Intent intent = new Intent(ACTION_UPDATE_COURSE_WIDGET).setClass(context, provider);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Calendar next = Calendar.getInstance();
        next.add(Calendar.MINUTE, 1);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, next.getTimeInMillis(), pendingIntent);
    }
}
