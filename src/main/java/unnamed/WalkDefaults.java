package unnamed;

// Held by SetupInstaller.hasPartial, never read.
public final class WalkDefaults {
    public static final WalkDefaults INSTANCE = new WalkDefaults();

    private WalkDefaults() {
    }
}
