/*
 * Takes one iterator from a FileTreeSequence when built and forwards hasNext and next to it.
 */
package unnamed;

import java.io.File;
import java.util.Iterator;

public final class FileTreeIterator {
    private final Iterator<File> it;

    public FileTreeIterator(FileTreeSequence sequence) {
        it = sequence.iterator();
    }

    public boolean hasNext() {
        return it.hasNext();
    }

    public File next() {
        return it.next();
    }
}
