package unnamed;

// Unit as VoiceScheduler names it.
public final class sc0 extends Unit {
    public static final sc0 a = new sc0();

    private sc0() {
    }
}
