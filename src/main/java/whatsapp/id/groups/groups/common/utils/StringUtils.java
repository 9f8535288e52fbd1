package whatsapp.id.groups.groups.common.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** The text after the last separator, or all of it when there is none. */
    public static String lastSubstringAfterString(String text, String separator) {
        int index = text.lastIndexOf(separator);
        return index < 0 ? text : text.substring(index + separator.length());
    }

    /** The text of the page's <title>, or null when it has none. */
    public static String findTitle(String html) {
        Matcher matcher = TITLE.matcher(html);
        return matcher.find() ? matcher.group(1).trim() : null;
    }
}
