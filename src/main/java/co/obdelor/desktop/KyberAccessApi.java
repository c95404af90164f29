/*
 * Cannot be instantiated; Refusal is a checked exception whose message is the reason it was built
 * with.
 */
package co.obdelor.desktop;

// Holds the refusal IpcBridge.refuse throws.
public final class KyberAccessApi {
    private KyberAccessApi() {
    }

    public static final class Refusal extends Exception {
        public Refusal(String reason) {
            super(reason);
        }
    }
}
