package unnamed;

import java.io.File;
import java.util.Iterator;

// The root and everything below it, parents first.
public final class DirectoryWalk implements FileWalk {
    private final File root;

    public DirectoryWalk(File root, WalkOrder order) {
        this.root = root;
    }

    @Override
    public Iterator<File> iterator() {
        return new MaxDepth(Integer.MAX_VALUE).walk(root).iterator();
    }
}
