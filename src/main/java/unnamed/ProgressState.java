package unnamed;

// Throttle state shared by a download's progress callbacks.
public final class ProgressState {
    public long nextBytes;
    public long lastPublishAt;
}
