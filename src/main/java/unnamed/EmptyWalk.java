/*
 * A FileWalk that yields no files; the private constructor leaves INSTANCE as its only instance.
 */
package unnamed;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;

public final class EmptyWalk implements FileWalk {
    public static final EmptyWalk INSTANCE = new EmptyWalk();

    private EmptyWalk() {
    }

    @Override
    public Iterator<File> iterator() {
        return Collections.emptyIterator();
    }
}
