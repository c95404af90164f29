package unnamed;

// Kept for their call sites; nothing to do.
public final class SupportChannels {
    private SupportChannels() {
    }

    public static void ensureLoaded() {
    }

    public static void ensureRegistered() {
    }
}
