package unnamed;

import java.io.File;

// A walk of files.
public interface FileWalk extends Iterable<File> {
}
