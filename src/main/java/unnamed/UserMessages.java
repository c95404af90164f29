package unnamed;

// Ends the current work with a message for the user; callers' catch blocks show it.
public final class UserMessages {
    private UserMessages() {
    }

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }

    public static void show(String message) {
        throw new IllegalStateException(message);
    }
}
