/*
 * Renders a home-screen widget listing today's courses from data kept in the app's shared
 * preferences. onUpdate builds each widget instance from the "flutter.courses" JSON. It picks the
 * teaching week from getCurrentWeek and today's weekday, sorts that day's entries with
 * CourseComparator, and adds one row per course with its slot numbers or time range turned into
 * clock times. onReceive reacts to the custom update broadcast by calling CourseWidgetUpdater, and
 * onUpdate also asks it to schedule the next update. parseCourseTime turns the same time strings
 * into minutes since midnight.
 */
package com.normezo.cumtb.cumtb_helper_flutter;

import kotlin.text.StringsKt;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import widget.CourseComparator;
import widget.CourseWidgetUpdater;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CourseWidget extends AppWidgetProvider {

    /**
     * Result of parseCourseTime when the string has neither "," nor "~", when parsing throws, or
     * when the first slot is outside 1–12.
     */
    public static final int DEFAULT_MINUTES = 0;

    /**
     * Takes the start of a course time string as minutes since midnight. For "(3,4)" the brackets
     * are stripped, the first slot 3 is taken and 9*60+50 = 590 is returned. For "(08:00 ~ 09:35)"
     * the part before " ~ " gives 8*60+0 = 480.
     */
    public static final int parseCourseTime(CourseWidget courseWidget, String slotsStr) {
        int startTimeMinutes = DEFAULT_MINUTES;
        try {
            // The comma test comes first, so a string holding both "," and "~" is read as slots. A
            // single slot such as "(5)" has no comma and no "~", so it returns DEFAULT_MINUTES.
            if (StringsKt.contains(slotsStr, ",", false)) {
                String slotList = StringsKt.replace(StringsKt.replace(slotsStr, "(", "", false), ")", "", false);
                String firstSlotStr = StringsKt.split(slotList, new String[]{","}, false, 0).get(0);
                int startSlotVal = Integer.parseInt(firstSlotStr);

                // These start times match the ones onUpdate shows for places that begin with
                // neither "沙教1", "沙教2" nor "教". Slot numbers outside 1–12 leave the default in
                // place.
                switch (startSlotVal) {
                    case 1: startTimeMinutes = 8 * 60; break;
                    case 2: startTimeMinutes = 8 * 60 + 50; break;
                    case 3: startTimeMinutes = 9 * 60 + 50; break;
                    case 4: startTimeMinutes = 10 * 60 + 40; break;
                    case 5: startTimeMinutes = 13 * 60 + 30; break;
                    case 6: startTimeMinutes = 14 * 60 + 20; break;
                    case 7: startTimeMinutes = 15 * 60 + 25; break;
                    case 8: startTimeMinutes = 16 * 60 + 15; break;
                    case 9: startTimeMinutes = 19 * 60; break;
                    case 10: startTimeMinutes = 19 * 60 + 50; break;
                    case 11: startTimeMinutes = 20 * 60 + 40; break;
                    case 12: startTimeMinutes = 21 * 60 + 30; break;
                }
            } else if (StringsKt.contains(slotsStr, "~", false)) {
                String timeRange = StringsKt.replace(StringsKt.replace(slotsStr, "(", "", false), ")", "", false);
                // The separator must be " ~ " with spaces. For "08:00~09:35" nothing is split off,
                // so the ":" split yields "08", "00~09" and "35". parseInt then throws on "00~09",
                // and 0 is returned.
                String timePortion = StringsKt.split(timeRange, new String[]{" ~ "}, false, 0).get(0);
                List<String> timeParts = StringsKt.split(timePortion, new String[]{":"}, false, 0);
                int hours = Integer.parseInt(timeParts.get(0));
                int minutes = Integer.parseInt(timeParts.get(1));
                startTimeMinutes = hours * 60 + minutes;
            }
        } catch (Exception e) {
            // startTimeMinutes is assigned only after every parse succeeds, so a failure in either
            // branch returns DEFAULT_MINUTES.
            e.printStackTrace();
        }

        return startTimeMinutes;
    }

    /**
     * Returns the 1-based teaching week counted from the "flutter.startTime" date in yyyy-MM-dd
     * form. The result is not clamped, so it can be 0 or negative before the start date. A missing
     * key, a date that won't parse or any exception falls through to week 1.
     */
    public static int getCurrentWeek(Context context) {
        int currentWeek;
        try {
            // Reads the same preference file and "flutter."-prefixed keys that onUpdate reads for
            // the course data.
            SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            String startTimeStr = prefs.getString("flutter.startTime", null);
            if (startTimeStr != null) {
                // Both dates are taken in the default time zone, and the parsed start is local
                // midnight, so each day boundary falls at local midnight.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                Date startDate = sdf.parse(startTimeStr);
                Date nowDate = new Date();
                if (startDate != null) {
                    // Whole days since the start date, floored; 10 days after the start gives
                    // diffDays 10 and week 2. Before the start, days -1 to -7 give week 0, and
                    // earlier days give -1 and less.
                    long diffDays = (long) Math.floor((nowDate.getTime() - startDate.getTime()) / (24.0 * 3600L * 1000L));
                    currentWeek = (int) Math.floor(diffDays / 7.0) + 1;
                    Log.d(TAG, "getCurrentWeek: 当前教学周: " + currentWeek);
                    return currentWeek;
                }

                Log.w(TAG, "getCurrentWeek: startTime 解析失败");
            } else {
                Log.w(TAG, "getCurrentWeek: startTimeStr 为 null");
            }
        } catch (Exception e) {
            Log.e(TAG, "getCurrentWeek: 获取当前教学周失败", e);
            e.printStackTrace();
        }

        Log.d(TAG, "getCurrentWeek: 默认返回第1周");
        return 1;
    }

    private static final String TAG = "CourseWidget";

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Calling super first lets the standard widget broadcasts still reach onUpdate. The
        // branches below only add handling for the custom action.
        super.onReceive(context, intent);

        String action = intent.getAction();

        if ("com.normezo.cumtb.UPDATE_COURSE_WIDGET".equals(action)) {
            Log.d(TAG, "onReceive: 接收到自定义更新广播");
            // A refresh followed by scheduling, so the custom broadcast keeps re-arming the next
            // update.
            CourseWidgetUpdater.refreshAllWidgets(context);
            CourseWidgetUpdater.scheduleNextUpdate(context);
        } else {
            Log.d(TAG, "onReceive: 接收到其他广播 action: " + intent.getAction());
        }
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        String idList = Arrays.toString(appWidgetIds);
        Log.d(TAG, "onUpdate: 小部件实例 IDs: " + idList);

        for (int appWidgetId : appWidgetIds) {
            Log.d(TAG, "updateAppWidget: 更新小部件 ID: " + appWidgetId);

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_course);

            JSONObject coursesJson;
            SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            String coursesJsonString = prefs.getString("flutter.courses", null);
            Log.d(TAG, "getCoursesDataFromPrefs: 从 SharedPreferences 读取课程数据: " + coursesJsonString);

            // Missing or malformed JSON becomes an empty object. The week lookup below then finds
            // nothing, and the "no course" view is shown.
            if (coursesJsonString != null) {
                try {
                    coursesJson = new JSONObject(coursesJsonString);
                } catch (Exception e) {
                    Log.e(TAG, "getCoursesDataFromPrefs: 解析 JSON 数据失败", e);
                    coursesJson = new JSONObject();
                }
            } else {
                Log.d(TAG, "getCoursesDataFromPrefs: SharedPreferences 中没有课程数据");
                coursesJson = new JSONObject();
            }

            views.setTextViewText(R.id.widget_title, "今日课程");
            // Clears the list container so only the rows added in this pass are shown.
            views.removeAllViews(R.id.widget_course_list);

            List<JSONObject> todayCourses = new ArrayList<>();

            try {
                Calendar calendar = Calendar.getInstance();
                int currentWeekday = calendar.get(Calendar.DAY_OF_WEEK);
                // Calendar numbers days from SUNDAY=1 to SATURDAY=7, and this maps them to
                // Monday=1 … Sunday=7. For example, Wednesday (4) becomes 3.
                int todayWeekday = currentWeekday == Calendar.SUNDAY ? 7 : currentWeekday - 1;
                int targetWeek = getCurrentWeek(context);

                // Expected shape: {"Week<n>": {"<1-7>": [ {name, time, place}, … ]}}, keyed by the
                // week number and the weekday number as strings.
                JSONObject weekObj = coursesJson.optJSONObject("Week" + String.valueOf(targetWeek));
                if (weekObj != null) {
                    JSONArray dayObj = weekObj.optJSONArray(String.valueOf(todayWeekday));
                    if (dayObj != null) {
                        int dayObjLength = dayObj.length();

                        for (int i = 0; i < dayObjLength; i++) {
                            // getJSONObject throws if an element is not an object. The catch below
                            // then keeps the entries added so far, unsorted.
                            JSONObject item = dayObj.getJSONObject(i);
                            todayCourses.add(item);
                        }

                        if (todayCourses.size() > 1) {
                            // Sorting is skipped for zero or one entry.
                            Collections.sort(todayCourses, new CourseComparator(this, 1));
                        }
                    } else {
                        Log.d(TAG, "getTodayCourses: 今天没有课程数据 (dayData is null)");
                    }
                } else {
                    Log.d(TAG, "getTodayCourses: 当前周没有课程数据 (weekData is null), currentWeek: " + targetWeek);
                }
            } catch (Exception e) {
                Log.e(TAG, "getTodayCourses: 获取今日课程失败", e);
                e.printStackTrace();
            }

            Log.d(TAG, "getTodayCourses: 返回 " + todayCourses.size() + " 门今日课程");

            boolean hasCourses = !todayCourses.isEmpty();

            if (hasCourses) {
                views.setViewVisibility(R.id.widget_no_course, View.GONE);

                for (JSONObject course : todayCourses) {
                    RemoteViews courseItem = new RemoteViews(context.getPackageName(), R.layout.widget_course_item);
                    // optString gives "" for a missing key, so a course without a name still gets
                    // a row.
                    String courseName = course.optString("name", "");
                    courseItem.setTextViewText(R.id.course_name, courseName);

                    String time = course.optString("time", "");

                    String place = course.optString("place", "");

                    try {
                        // Same comma-first rule as parseCourseTime. The first and last entries
                        // give the span, so "(1,2,3,4)" uses slots 1 and 4. At a place starting
                        // with "教", "(3,4)" becomes "9:55 - 11:30".
                        if (StringsKt.contains(time, ",", false)) {
                            String slotList = StringsKt.replace(StringsKt.replace(time, "(", "", false), ")", "", false);
                            List<String> slotNumbers = StringsKt.split(slotList, new String[]{","}, false, 0);

                            int startSlot = Integer.parseInt(slotNumbers.get(0));
                            int endSlot = Integer.parseInt(slotNumbers.get(slotNumbers.size() - 1));

                            // Shown for a start or end slot outside 1–12.
                            String startTimeFormatted = "未知";
                            String endTimeFormatted = "未知";

                            // Slots 3 and 4 start and end at different times depending on the building
                            switch (startSlot) {
                                case 1: startTimeFormatted = "8:00"; break;
                                case 2: startTimeFormatted = "8:50"; break;
                                case 3:
                                    // "沙教1" and "沙教2" must be tested before the shorter prefix
                                    // "教". A place such as "沙教3…" starts with neither "沙教1", "沙教2"
                                    // nor "教", so it gets the default times.
                                    startTimeFormatted = (place.startsWith("沙教1") || place.startsWith("沙教2")) ? "10:10" : (place.startsWith("教") ? "9:55" : "9:50");
                                    break;
                                case 4:
                                    startTimeFormatted = (place.startsWith("沙教1") || place.startsWith("沙教2")) ? "11:00" : (place.startsWith("教") ? "10:45" : "10:40");
                                    break;
                                case 5: startTimeFormatted = "13:30"; break;
                                case 6: startTimeFormatted = "14:20"; break;
                                case 7: startTimeFormatted = "15:25"; break;
                                case 8: startTimeFormatted = "16:15"; break;
                                case 9: startTimeFormatted = "19:00"; break;
                                case 10: startTimeFormatted = "19:50"; break;
                                case 11: startTimeFormatted = "20:40"; break;
                                case 12: startTimeFormatted = "21:30"; break;
                                default: break;
                            }

                            switch (endSlot) {
                                case 1: endTimeFormatted = "8:45"; break;
                                case 2: endTimeFormatted = "9:35"; break;
                                case 3:
                                    endTimeFormatted = (place.startsWith("沙教1") || place.startsWith("沙教2")) ? "10:55" : (place.startsWith("教") ? "10:40" : "10:35");
                                    break;
                                case 4:
                                    endTimeFormatted = (place.startsWith("沙教1") || place.startsWith("沙教2")) ? "11:45" : (place.startsWith("教") ? "11:30" : "11:25");
                                    break;
                                case 5: endTimeFormatted = "14:15"; break;
                                case 6: endTimeFormatted = "15:05"; break;
                                case 7: endTimeFormatted = "16:10"; break;
                                case 8: endTimeFormatted = "17:00"; break;
                                case 9: endTimeFormatted = "19:45"; break;
                                case 10: endTimeFormatted = "20:35"; break;
                                case 11: endTimeFormatted = "21:25"; break;
                                case 12: endTimeFormatted = "22:15"; break;
                                default: break;
                            }

                            time = startTimeFormatted + " - " + endTimeFormatted;
                        } else if (StringsKt.contains(time, "~", false)) {
                            String timeRange = StringsKt.replace(StringsKt.replace(time, "(", "", false), ")", "", false);
                            List<String> parts = StringsKt.split(timeRange, new String[]{" ~ "}, false, 0);
                            String startTime = parts.get(0);
                            String endTime = parts.get(1);
                            time = startTime + " - " + endTime;
                        }
                    } catch (Exception e2) {
                        // time is reassigned only at the end of each branch, so on failure the row
                        // shows the raw stored string.
                        e2.printStackTrace();
                    }

                    courseItem.setTextViewText(R.id.course_time, time);

                    // Reads the same "place" value used above to choose the building-specific
                    // times.
                    String location = course.optString("place", "");
                    courseItem.setTextViewText(R.id.course_location, location);

                    views.addView(R.id.widget_course_list, courseItem);
                }

                int courseCount = todayCourses.size();
                Log.d(TAG, "updateAppWidget: 添加了 " + courseCount + " 门课程到小部件");
            } else {
                views.setViewVisibility(R.id.widget_no_course, View.VISIBLE);
                Log.d(TAG, "updateAppWidget: 今天没有课程");
            }

            String nowTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());
            // Records when this rendering ran, not when the course data last changed.
            views.setTextViewText(R.id.widget_update_time, "上次更新: " + nowTime);

            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // FLAG_UPDATE_CURRENT with the fixed request code 0 makes every instance share one
            // PendingIntent whose extras are replaced. FLAG_IMMUTABLE is required on Android 12
            // and later.
            int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    0,
                    launchIntent,
                    pendingIntentFlags
            );

            // Taps on the title or the course list open the app's launch activity.
            views.setOnClickPendingIntent(R.id.widget_title, pendingIntent);
            views.setOnClickPendingIntent(R.id.widget_course_list, pendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId, views);
            Log.d(TAG, "updateAppWidget: 小部件 ID: " + appWidgetId + " 更新完成");
        }

        // Scheduled once after the loop, and also when appWidgetIds is empty.
        CourseWidgetUpdater.scheduleNextUpdate(context);
    }
}
