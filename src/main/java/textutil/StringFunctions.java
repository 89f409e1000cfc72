package textutil;

import java.util.ArrayList;
import java.util.List;

/** String helpers that CourseWidget uses; every pattern is taken literally, not as a regex. */
public final class StringFunctions {
    private StringFunctions() {
    }

    public static boolean contains(String text, String part) {
        return text.contains(part);
    }

    /** Replaces every occurrence of target. */
    public static String replace(String text, String target, String replacement) {
        return text.replace(target, replacement);
    }

    /**
     * Cuts text at every occurrence of any of the delimiters and keeps empty parts, so "a,,b"
     * gives ["a", "", "b"]. Where several delimiters match at one place, the first listed wins.
     */
    public static List<String> split(String text, String[] delimiters) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        int index = 0;
        while (index < text.length()) {
            String match = null;
            for (String delimiter : delimiters) {
                if (text.startsWith(delimiter, index)) {
                    match = delimiter;
                    break;
                }
            }
            if (match == null) {
                index++;
            } else {
                parts.add(text.substring(start, index));
                index += match.length();
                start = index;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }
}
