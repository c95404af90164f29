package unnamed;

// Text helpers of the engines and the installer; take/isBlank/trim are StringUtils'.
public final class KeywordMatcher {
    private KeywordMatcher() {
    }

    public static boolean isBlank(String s) {
        return StringUtils.isBlank(s);
    }

    public static CharSequence trim(String s) {
        return StringUtils.trim(s);
    }

    public static String take(int n, String s) {
        return StringUtils.take(n, s);
    }

    public static boolean contains(String s, String part) {
        return s.contains(part);
    }

    public static String removePrefix(String s, String prefix) {
        return s.startsWith(prefix) ? s.substring(prefix.length()) : s;
    }

    // All of s when the char is absent.
    public static String substringBefore(String s, char delimiter) {
        int index = s.indexOf(delimiter);
        return index == -1 ? s : s.substring(0, index);
    }

    public static int indexOfChar(String s, char c) {
        return s.indexOf(c);
    }
}
