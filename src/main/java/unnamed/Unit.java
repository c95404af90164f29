package unnamed;

// The value the app's lambdas return.
public class Unit {
    public static final Unit INSTANCE = new Unit();

    private Unit() {
    }
}
