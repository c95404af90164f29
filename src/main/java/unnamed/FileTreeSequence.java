package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

// The roots in order, or each root of another sequence walked to a MaxDepth.
public final class FileTreeSequence implements Iterable<File> {
    private final List<File> files;

    public FileTreeSequence(int defaultsMask, File[] roots) {
        files = Arrays.asList(roots);
    }

    public FileTreeSequence(FileTreeSequence sequence, MaxDepth depth) {
        files = new ArrayList<>();
        for (File root : sequence) files.addAll(depth.walk(root));
    }

    @Override
    public Iterator<File> iterator() {
        return files.iterator();
    }
}
