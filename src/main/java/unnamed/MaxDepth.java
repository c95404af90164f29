package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// Walks one root, parents first, to at most n levels below it (the root's own entries are level 1).
public final class MaxDepth {
    private final int n;

    public MaxDepth(int n) {
        this.n = n;
    }

    List<File> walk(File root) {
        List<File> out = new ArrayList<>();
        if (root.exists()) add(root, 0, out);
        return out;
    }

    private void add(File file, int depth, List<File> out) {
        out.add(file);
        if (depth >= n) return;
        File[] children = file.listFiles();
        if (children == null) return;
        for (File child : children) add(child, depth + 1, out);
    }
}
