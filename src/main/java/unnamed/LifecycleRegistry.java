package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** The observers of one LifecycleHost, called in the order they were added. */
public final class LifecycleRegistry {
    private final List<LifecycleCallbacks> observers = new CopyOnWriteArrayList<>();

    public void addObserver(LifecycleCallbacks observer) {
        observers.add(observer);
    }

    void dispatch(Consumer<LifecycleCallbacks> event) {
        observers.forEach(event);
    }
}
