package com.normezo.cumtb.cumtb_helper_flutter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.robolectric.RuntimeEnvironment;

/** What the tests and the example share: the Flutter side's storage and the launcher's view of a widget. */
final class Widgets {
    static final String UPDATE_ACTION = "com.normezo.cumtb.UPDATE_COURSE_WIDGET";

    private Widgets() {
    }

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores what the Flutter side stores; a null leaves that key out. */
    static void store(String courses, String startTime) {
        context().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().clear()
                .putString("flutter.courses", courses).putString("flutter.startTime", startTime).commit();
    }

    /** Stores the courses as today's, in week 1, which began today. */
    static void storeToday(String... courses) {
        store("{\"Week1\":{\"" + todayKey() + "\":[" + String.join(",", courses) + "]}}", day(0));
    }

    static String course(String name, String time, String place) {
        return "{\"name\":\"" + name + "\",\"time\":\"" + time + "\",\"place\":\"" + place + "\"}";
    }

    /** Today's day key, Monday = 1 through Sunday = 7. */
    static String todayKey() {
        int weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        return String.valueOf(weekday == Calendar.SUNDAY ? 7 : weekday - 1);
    }

    /** The local date so many days from today, as the Flutter side writes it. */
    static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(calendar.getTime());
    }

    /** Sets the default time zone so that the local time is hour:minute:30 now, for half a minute. */
    static void pinLocalTime(int hour, int minute) {
        long dayMillis = 24L * 3600 * 1000;
        long target = ((hour * 60L + minute) * 60 + 30) * 1000;
        TimeZone.setDefault(new SimpleTimeZone((int) (target - Math.floorMod(System.currentTimeMillis(), dayMillis)), "Pinned"));
    }

    static String lastUpdateNow() {
        return "上次更新: " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());
    }

    static AppWidgetManager manager() {
        return AppWidgetManager.getInstance(context());
    }

    /** Sends what the Flutter side sends after it saves, and lets the receivers run. */
    static void sendUpdate() {
        context().sendBroadcast(new Intent(UPDATE_ACTION).setPackage(context().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Places a widget as the launcher does, which draws it. */
    static int place(Class<? extends AppWidgetProvider> provider, int layout) {
        return shadowOf(manager()).createWidget(provider, layout);
    }

    static View view(int appWidgetId) {
        return shadowOf(manager()).getViewFor(appWidgetId);
    }

    /** The texts that the widget shows, in order. */
    static List<String> texts(int appWidgetId) {
        List<String> texts = new ArrayList<>();
        collect(view(appWidgetId), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The class of the activity that was started last, after a tap. */
    static String startedActivity() {
        return shadowOf(context()).getNextStartedActivity().getComponent().getClassName();
    }

    /** The drawable name of the next-course widget's icon. */
    static String icon(int appWidgetId) {
        ImageView icon = view(appWidgetId).findViewById(R.id.widget_icon);
        return context().getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
