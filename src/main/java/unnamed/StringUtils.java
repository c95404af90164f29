package unnamed;

// Text helpers; whitespace is Kotlin's (Character.isWhitespace or isSpaceChar).
public final class StringUtils {
    private StringUtils() {
    }

    public static String take(int n, String s) {
        return s.length() <= n ? s : s.substring(0, n);
    }

    // A null text counts as blank.
    public static boolean isBlank(String s) {
        if (s == null) return true;
        for (int i = 0; i < s.length(); i++) {
            if (!space(s.charAt(i))) return false;
        }
        return true;
    }

    public static CharSequence trim(String s) {
        int start = 0;
        int end = s.length();
        while (start < end && space(s.charAt(start))) start++;
        while (end > start && space(s.charAt(end - 1))) end--;
        return s.substring(start, end);
    }

    // The part after the first delimiter, or all of s when it is absent.
    public static String substringAfter(String s, String delimiter) {
        int index = s.indexOf(delimiter);
        return index == -1 ? s : s.substring(index + delimiter.length());
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    public static String appendAndString(StringBuilder builder, String a, String b) {
        return builder.append(a).append(b).toString();
    }

    public static void touch() {
    }

    private static boolean space(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }
}
