/*
 * Renders a home-screen widget that shows today's current or next class from a timetable kept as
 * JSON in the Flutter SharedPreferences file. updateAppWidget reads "flutter.courses" and picks
 * the week through getCurrentWeek, which reads "flutter.startTime", and the weekday key. It then
 * sorts that day's entries with getStartMinutes and compares them with the current minute of day,
 * using getStartMinutes and getEndMinutes, to choose title, time text, place and icon. onUpdate
 * runs this for each widget id, and onReceive answers a custom broadcast by calling WidgetUpdater.
 * Both time helpers accept either a comma-separated list of period numbers, mapped through fixed
 * tables, or an "HH:MM ~ HH:MM" range.
 */
package com.normezo.cumtb.cumtb_helper_flutter;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.RemoteViews;

import widget.WidgetUpdater;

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

/**
 * 小部件组件类，处理小部件的更新和显示逻辑
 */
public final class AppWidget extends AppWidgetProvider {
    private static final String TAG = "AppWidget";

    /**
     * 更新单个小部件的显示
     */
    private static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Log.d(TAG, "updateAppWidget: 更新小部件 ID: " + appWidgetId);
        
        // Views are built fresh on each call, and the layout must contain the widget_title,
        // widget_time, widget_location, widget_icon, widget_root and widget_last_update ids used
        // below.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        
        // 获取课程数据并设置默认状态
        String nextCourse = "今日已完结";
        // These defaults are what the widget shows whenever no later branch overwrites them, for
        // example when every course of the day has already ended.
        String location = "";
        String time = "";
        String iconName = "finish";
        // 使用 Flutter 中的 SharedPreferences 键名
        SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        String coursesJson = prefs.getString("flutter.courses", null);
        Log.d(TAG, "getCoursesDataFromPrefs: 从 SharedPreferences 读取课程数据: " + coursesJson);
        
        JSONObject coursesData;
        if (coursesJson != null) {
            try {
                coursesData = new JSONObject(coursesJson);
            } catch (Exception e) {
                Log.e(TAG, "getCoursesDataFromPrefs: 解析 JSON 数据失败", e);
                // Unreadable or missing JSON becomes an empty object, so the lookups below fall
                // through to the finished state instead of failing.
                coursesData = new JSONObject();
            }
        } else {
            Log.d(TAG, "getCoursesDataFromPrefs: SharedPreferences 中没有课程数据");
            coursesData = new JSONObject();
        }
        try {
            // 获取时间信息
            Calendar now = Calendar.getInstance();
            int currentWeek = getCurrentWeek(context);
            int weekday = now.get(Calendar.DAY_OF_WEEK);
            // Converts Calendar's Sunday=1..Saturday=7 to Monday=1..Sunday=7, the day keys inside
            // a week object; Wednesday (4) becomes 3 and Sunday becomes 7.
            weekday = weekday == Calendar.SUNDAY ? 7 : weekday - 1;
            
            // Weeks are stored under keys such as "Week3", and a week 0 from getCurrentWeek looks
            // up "Week0".
            JSONObject weekData = coursesData.optJSONObject("Week" + currentWeek);
            if (weekData == null) {
                // 当前周没有课程数据
                nextCourse = "今日已完结";
                time = "";
                location = "";
                iconName = "finish";
            } else {
                JSONArray dayData = weekData.optJSONArray(String.valueOf(weekday));
                if (dayData == null) {
                    // 当天没有课程
                    nextCourse = "今日已完结";
                    time = "";
                    location = "";
                    iconName = "finish";
                } else {
                    // 查找下一节课或当前课程
                    List<JSONObject> courses = new ArrayList<>();
                    // 将 JSONArray 转换为 List<JSONObject>
                    for (int i = 0; i < dayData.length(); i++) {
                        // getJSONObject throws if an element is not an object, and the outer catch
                        // then shows "数据异常".
                        JSONObject course = dayData.getJSONObject(i);
                        courses.add(course);
                    }
                    
                    if (courses.size() > 1) {
                        // 按开始时间排序
                        Collections.sort(courses, (a, b) -> {
                            int startA = getStartMinutes(a.optString("time", ""));
                            int startB = getStartMinutes(b.optString("time", ""));
                            // Minute values are small, so subtraction cannot overflow, and entries
                            // whose time cannot be read get 0 and sort first.
                            return startA - startB;
                        });
                    }
                    
                    Calendar calendar = Calendar.getInstance();
                    // Minute of day in the same units as the helpers, so 9:30 gives 570.
                    int current = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
                    boolean hasNextCourse = false;
                    JSONObject nextHit = null;
                    
                    // The list is sorted, so the first entry that has not started or is still
                    // running is shown, and entries already ended are skipped. An entry whose
                    // times both read as 0 is passed over except at minute 0.
                    for (JSONObject course : courses) {
                        int start = getStartMinutes(course.optString("time", ""));
                        int end = getEndMinutes(course.optString("time", ""));
                        
                        if (current < start) {
                            // 找到下一节课
                            nextHit = course;
                            hasNextCourse = true;
                            break;
                        } else if (start <= current && current <= end) {
                            // 当前正在上课
                            nextCourse = course.optString("name", "");
                            location = course.optString("place", "");
                            time = "正在进行";
                            iconName = "inclass";
                            hasNextCourse = true;
                            break;
                        }
                    }
                    
                    // nextHit is set only in the not-started branch, so an in-progress match keeps
                    // the values set in the loop and skips both branches here.
                    if (hasNextCourse && nextHit != null) {
                        // Always positive because current < start. Start 810 at current 700 gives
                        // 110 minutes, that is 1 hour and 50, shown as "1小时50分钟 后开始"; start 590 at
                        // 540 gives "50分钟 后开始".
                        int mins = getStartMinutes(nextHit.optString("time", "")) - current;
                        int hours = mins / 60;
                        mins %= 60;
                        String timeLabel = "";
                        if (hours > 0) {
                            timeLabel = hours + "小时" + mins + "分钟";
                        } else {
                            timeLabel = mins + "分钟";
                        }
                        timeLabel += " 后开始";
                        
                        nextCourse = nextHit.optString("name", "");
                        location = nextHit.optString("place", "");
                        time = timeLabel;
                        iconName = "run";
                    } else if (!hasNextCourse) {
                        // 没有更多课程
                        nextCourse = "今日已完结";
                        time = "";
                        location = "";
                        iconName = "finish";
                    }
                }
            }
        } catch (Exception e) {
            // Any JSON or parsing failure in the block ends with "数据异常" and the finished icon.
            e.printStackTrace();
            nextCourse = "数据异常";
            time = "";
            location = "";
            iconName = "finish";
        }
        
        // 设置各个文本视图的内容
        remoteViews.setTextViewText(R.id.widget_title, nextCourse);
        // Empty time and location strings clear those views. The icon is then looked up by the
        // name chosen above, so drawables named finish, inclass and run must exist.
        remoteViews.setTextViewText(R.id.widget_time, time);
        remoteViews.setTextViewText(R.id.widget_location, location);
        
        // 设置图标
        remoteViews.setImageViewResource(R.id.widget_icon, 
                context.getResources().getIdentifier(iconName, "drawable", context.getPackageName()));
        
        // 添加点击事件，用于在用户点击小部件时启动应用
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT means every widget shares one PendingIntent.
        // FLAG_IMMUTABLE stops the host from altering the intent, and recent Android versions
        // require a mutability flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.widget_title, pendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.widget_time, pendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.widget_location, pendingIntent);
        // Attached to the root as well as each text view, so a tap anywhere on the widget opens
        // the launcher activity.
        remoteViews.setOnClickPendingIntent(R.id.widget_root, pendingIntent);
        
        // 立即刷新一次
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        
        // 设置更新时间戳
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        // Formatted with the device's default locale.
        String updateTime = "上次更新: " + sdf.format(new Date());
        remoteViews.setTextViewText(R.id.widget_last_update, updateTime);
        // The second push sends the same views plus the timestamp; the first push already showed
        // the course text.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        
        Log.d(TAG, "updateAppWidget: 小部件 ID: " + appWidgetId + " 更新完成");
    }
    
    /**
     * Returns a start time in minutes after midnight. In the comma form, parentheses are stripped
     * and the first number is a period index looked up in a fixed table, so "(1,2)" gives 480. In
     * the colon form, the text before " ~ " gives hour*60+minute, so "08:00 ~ 09:35" gives 480.
     * Periods outside 1 to 12, other formats and parse errors return 0.
     */
    public static int getStartMinutes(String time) {
        try {
            if (time.contains(",")) {
                int idx = Integer.parseInt(time.replace("(", "").replace(")", "").split(",", -1)[0]);
                switch (idx) {
                    case 1: return 480;
                    case 2: return 530;
                    case 3: return 590;
                    case 4: return 640;
                    case 5: return 810;
                    case 6: return 860;
                    case 7: return 925;
                    case 8: return 975;
                    case 9: return 1140;
                    case 10: return 1190;
                    case 11: return 1240;
                    case 12: return 1290;
                }
            } else if (time.contains("~")) {
                // Needs the spaces around "~". "08:00~09:35" does not split, so t[1] is "00~09",
                // parseInt throws, and the result is 0.
                String[] t = time.replace("(", "").replace(")", "").split(" ~ ", -1)[0].split(":", -1);
                return Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
    
    /**
     * Mirrors getStartMinutes for the end time, using the last period in a comma list. "(1,2)"
     * ends at 575, and "08:00 ~ 09:35" ends at 575 from the text after " ~ ". Each table value is
     * 45 minutes after the same period's start in getStartMinutes.
     */
    public static int getEndMinutes(String time) {
        try {
            if (time.contains(",")) {
                // 取最后一节的下课时间
                String[] parts = time.replace("(", "").replace(")", "").split(",", -1);
                int idx = Integer.parseInt(parts[parts.length - 1]);
                switch (idx) {
                    case 1: return 525;
                    case 2: return 575;
                    case 3: return 635;
                    case 4: return 685;
                    case 5: return 855;
                    case 6: return 905;
                    case 7: return 970;
                    case 8: return 1020;
                    case 9: return 1185;
                    case 10: return 1235;
                    case 11: return 1285;
                    case 12: return 1335;
                }
            } else if (time.contains("~")) {
                // Without " ~ ", index 1 does not exist, the exception is caught, and 0 is
                // returned.
                String[] t = time.replace("(", "").replace(")", "").split(" ~ ", -1)[1].split(":", -1);
                return Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
    
    // 计算当前周数
    public static int getCurrentWeek(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            String startTimeStr = prefs.getString("flutter.startTime", null);
            
            if (startTimeStr != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                // Text that does not match the pattern throws ParseException, which the catch
                // turns into the default of 1.
                Date startDate = sdf.parse(startTimeStr);
                Date now = new Date();
                if (startDate != null) {
                    // Whole weeks elapsed, floored, plus one. Days 0 to 6 give week 1 and 10 days
                    // give week 2. Any time before the start date gives week 0 or less, clamped
                    // to 0, which looks up "Week0".
                    int week = (int) Math.floor((now.getTime() - startDate.getTime()) / (24 * 60 * 60 * 1000.0) / 7);
                    return Math.max(0, week + 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * 接收广播消息的回调方法
     * @param context 应用上下文
     * @param intent 包含广播信息的Intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches standard widget broadcasts, such as the update action, to
        // onUpdate, so this call keeps those working alongside the custom action.
        super.onReceive(context, intent);
        // 检查是否接收到了自定义的更新广播
        if ("com.normezo.cumtb.UPDATE_COURSE_WIDGET".equals(intent.getAction())) {
            Log.d(TAG, "onReceive: 接收到自定义更新广播");
            
            // 刷新课程数据
            WidgetUpdater.refreshCourses(context);
            // 更新小部件
            WidgetUpdater.updateWidgets(context);
        } else {
            // 其他广播处理
            Log.d(TAG, "onReceive: 接收到其他广播 action: " + intent.getAction());
        }
    }
    /**
     * 小部件更新时的回调方法
     * @param context 应用上下文
     * @param appWidgetManager 小部件管理器
     * @param appWidgetIds 需要更新的小部件实例ID数组
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // 记录小部件更新信息
        Log.d(TAG, "onUpdate: 小部件实例 IDs: " + Arrays.toString(appWidgetIds));
        
        // 更新每个单独的小部件
        for (int appWidgetId : appWidgetIds) {
            // Each id is drawn directly here, and after the loop WidgetUpdater.updateWidgets is
            // also called with only the context.
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
        
        // 调用WidgetUpdater更新所有小部件
        WidgetUpdater.updateWidgets(context);
    }
}
