package widget;

import com.normezo.cumtb.cumtb_helper_flutter.CourseWidget;

import java.util.Comparator;

import org.json.JSONObject;

/** Orders courses by their start time as CourseWidget.parseCourseTime reads it. */
public final class CourseComparator implements Comparator<JSONObject> {
    private final CourseWidget courseWidget;
    /** 1 sorts the earliest course first, -1 the latest. */
    private final int order;

    public CourseComparator(CourseWidget courseWidget, int order) {
        this.courseWidget = courseWidget;
        this.order = order;
    }

    @Override
    public int compare(JSONObject a, JSONObject b) {
        int startA = CourseWidget.parseCourseTime(courseWidget, a.optString("time", ""));
        int startB = CourseWidget.parseCourseTime(courseWidget, b.optString("time", ""));
        return order * Integer.compare(startA, startB);
    }
}
