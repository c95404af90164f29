/*
 * Another entry point to NumberParser.parseLong, with the same Long-or-null result.
 */
package unnamed;

public final class NumberParsing {
    private NumberParsing() {
    }

    public static Long toLongOrNull(String s) {
        return NumberParser.parseLong(s);
    }
}
