/*
 * Helpers that delete a tree, copy a file, and read or write whole files, with text as UTF-8. Each
 * IOException is rethrown unchanged through sneaky, so callers need neither a catch nor a throws
 * clause.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

// File helpers; like Kotlin's, they throw IOException without declaring it.
public final class FileUtils {
    private FileUtils() {
    }

    // A missing file is fine.
    public static void deleteRecursively(File file) {
        // A symbolic link to a directory is not followed: only the link itself is deleted, not
        // what it points to.
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) deleteRecursively(child);
            }
        }
        file.delete();
    }

    // Overwrites the target.
    public static void copy(File from, File to) {
        try {
            File parent = to.getParentFile();
            if (parent != null) parent.mkdirs();
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw FileUtils.<RuntimeException>sneaky(e);
        }
    }

    public static byte[] readBytes(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw FileUtils.<RuntimeException>sneaky(e);
        }
    }

    public static List<String> readLines(File file) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            List<String> lines = new ArrayList<>();
            // readLine strips \n, \r or \r\n endings, so a trailing newline adds no empty last
            // line.
            String line;
            while ((line = reader.readLine()) != null) lines.add(line);
            return lines;
        } catch (IOException e) {
            throw FileUtils.<RuntimeException>sneaky(e);
        }
    }

    public static void writeText(File file, String text) {
        try {
            // The file is created or truncated; unlike copy, its parent directory must already
            // exist.
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw FileUtils.<RuntimeException>sneaky(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable t) throws T {
        // The unchecked cast erases to Throwable, so the checked exception is thrown as is; the
        // callers' throw only marks the path as ending.
        throw (T) t;
    }
}
