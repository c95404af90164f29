package unnamed;

public final class NumberParser {
    private NumberParser() {
    }

    // A Long, or null when the text is not a whole number.
    public static Long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
