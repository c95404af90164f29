/*
 * Downloads and installs packaged model files for the app over HTTPS. downloadFile streams into a
 * ".part" file next to the target, uses resolveResume to decide from the HTTP status and range
 * headers whether to append, start over or stop, and renames the finished file into place.
 * extractTarBz2 unpacks a tar.bz2 archive while keeping every entry inside the destination and
 * capping the total bytes written. installPackage and isPackageReady agree that a package is ready
 * only once its archive is gone and every listed file is non-empty. lockFor hands out one shared
 * monitor object per absolute path.
 */
package co.obdelor.desktop;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.List;

import kotlin.jvm.functions.Function1;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

import unnamed.CloseHelpers;
import unnamed.CompatHelpers;
import unnamed.TextCharsets;
import unnamed.NumberUtils;
import unnamed.UserMessages;
import unnamed.ListHelpers;
import unnamed.StringUtils;
import unnamed.KeywordMatcher;
import unnamed.FileUtils;
import unnamed.NumberParsing;

public final class ModelFetch {

    /**
     * Paths relative to a package directory, some inside subdirectories, in the form
     * isPackageReady's files list takes.
     */
    public static final List modelFiles = ListHelpers.listOf(new String[]{"model.int8.onnx", "voices.bin", "tokens.txt", "espeak-ng-data/phontab", "espeak-ng-data/phondata", "espeak-ng-data/phonindex", "espeak-ng-data/intonations", "espeak-ng-data/lang/roa/pt-BR"});
    public static final List tinyModelFiles = ListHelpers.listOf(new String[]{"tiny-encoder.int8.onnx", "tiny-decoder.int8.onnx", "tiny-tokens.txt"});
    /**
     * Maps absolute paths to lock objects; the map itself is the monitor in lockFor, and entries
     * are never removed here.
     */
    public static final java.util.HashMap fileLocks = new java.util.HashMap();

    /**
     * The decision from resolveResume: status is one of fresh, done, restart, fail or append, and
     * expectedLength is the full file size to check against, or -1 when unknown.
     */
    public static final class Resume {
        public final String status;
        public final long expectedLength;

        public Resume(String status, long expectedLength) {
            this.status = status;
            this.expectedLength = expectedLength;
        }
    }

    /**
     * Synchronizing on the map makes lookup and insert one step, so two threads asking for the
     * same absolute path get the same object.
     */
    public static Object lockFor(File target) {
        synchronized (fileLocks) {
            String key = target.getAbsolutePath();
            Object lock = fileLocks.get(key);
            if (lock == null) {
                lock = new Object();
                fileLocks.put(key, lock);
            }
            return lock;
        }
    }

    // Um 206 só anexa quando o intervalo começa exatamente no tamanho local; senão o download recomeça.
    public static Resume resolveResume(long resumeFrom, int code, long contentLength, String contentRange) {
        // Total is the number after the last slash of Content-Range; a missing slash or a
        // non-numeric total such as "*" leaves it at -1.
        long total = -1L;
        if (contentRange != null) {
            int slash = contentRange.lastIndexOf('/', contentRange.length() - 1);
            String rawTotal = slash == -1 ? "" : contentRange.substring(slash + 1, contentRange.length());
            String clean = KeywordMatcher.trim(rawTotal).toString();
            Long totalParsed = clean != null ? NumberParsing.toLongOrNull(clean) : null;
            total = totalParsed != null ? totalParsed.longValue() : -1L;
        }
        // servedFrom is the start offset the server says it sent, or -1 when the header is absent
        // or unparsable.
        long servedFrom = -1L;
        if (contentRange != null) {
            String contentRangeClean = KeywordMatcher.trim(contentRange).toString();
            if (contentRangeClean != null) {
                String afterBytes = KeywordMatcher.removePrefix(contentRangeClean, "bytes");
                String startClean = KeywordMatcher.trim(KeywordMatcher.substringBefore(afterBytes, '-')).toString();
                Long servedParsed = startClean != null ? NumberParsing.toLongOrNull(startClean) : null;
                servedFrom = servedParsed != null ? servedParsed.longValue() : -1L;
            } else {
                servedFrom = -1L;
            }
        }

        // A 200 means the server ignored the range and sent the whole body, so the caller rewrites
        // from zero and contentLength, possibly -1, becomes the expected size.
        if (code == 200) {
            return new Resume("fresh", contentLength);
        } else if (code == 416 && resumeFrom > 0 && total == resumeFrom) {
            return new Resume("done", resumeFrom);
        } else if (code == 416) {
            return new Resume("restart", -1L);
        } else if (code != 206) {
            return new Resume("fail", -1L);
        } else {
            // If the partial body starts anywhere but the local size, appending would corrupt the
            // file, so it restarts; e.g. resumeFrom 1000 but the server sends from 0.
            if (servedFrom != resumeFrom) {
                return new Resume("restart", -1L);
            } else if (total >= 0) {
                return new Resume("append", total);
            } else if (contentLength >= 0) {
                // Without a total, the full size is the local bytes plus this body: resumeFrom
                // 1000 and contentLength 4000 expect 5000.
                return new Resume("append", resumeFrom + contentLength);
            } else {
                return new Resume("append", -1L);
            }
        }
    }

    /**
     * Reads expected.length() bytes in one read call and compares them as UTF-8 text; a missing
     * file or a short read gives false, and I/O errors propagate unchecked through sneakyThrow.
     */
    public static boolean fileContentEquals(File file, String expected) {
        try {
            if (!file.isFile()) {
                return false;
            }
            int length = expected.length();
            byte[] bytes = new byte[length];
            java.io.FileInputStream input = new java.io.FileInputStream(file);
            boolean complete;
            try {
                complete = input.read(bytes) == length;
            } catch (Throwable e) {
                CloseHelpers.closeFinally(input, e);
                throw e;
            }
            input.close();
            if (complete) {
                if (new String(bytes, TextCharsets.UTF_8).equals(expected)) {
                    return true;
                }
            }
            return false;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Resumes from any existing ".part" file through a Range request, reports the running byte
     * count to onProgress, and on a dropped connection keeps the partial data so a later call can
     * continue from it.
     */
    public static void downloadFile(String url, File target, String label, Function1 onProgress) {
        try {
            // The partial file sits in the same directory as the target, so the final renameTo
            // moves it within one directory.
            File partFile = new File(target.getParentFile(), target.getName() + ".part");
            String droppedNetworkMessage = StringUtils.concat("A conex\u00e3o caiu durante o download de \"", label, "\". O trecho j\u00e1 baixado foi mantido.");
            File parentDir = target.getParentFile();
            if (parentDir != null) {
                parentDir.mkdirs();
            }

            // Allows exactly one restart: the first "restart" deletes the part file and loops, and
            // a second one throws.
            boolean retried = false;
            attempt:
            while (true) {
                long resumeFrom = partFile.isFile() ? partFile.length() : 0L;
                URL current = new URL(url);
                int hops = 0;
                // Redirects are followed by hand, up to 5 hops; running out of hops reaches the
                // "redirecionou demais" failure below.
                while (hops < 5) {
                    HttpURLConnection http = (HttpURLConnection) current.openConnection();
                    // Automatic redirects are disabled so each Location can be checked for https
                    // before it is followed.
                    http.setInstanceFollowRedirects(false);
                    http.setConnectTimeout(20000);
                    http.setReadTimeout(30000);
                    http.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/128.0.0.0 Mobile Safari/537.36");
                    // Asking for uncompressed bytes keeps byte counts consistent with
                    // Content-Length and the Range offsets.
                    http.setRequestProperty("Accept-Encoding", "identity");
                    if (resumeFrom > 0) {
                        http.setRequestProperty("Range", "bytes=" + resumeFrom + "-");
                    }
                    int code = http.getResponseCode();
                    if (300 <= code && code < 400) {
                        String nextLocation = http.getHeaderField("Location");
                        if (nextLocation != null) {
                            http.disconnect();
                            // The Location is resolved against the current URL, so relative
                            // redirects work.
                            current = new URL(current, nextLocation);
                            if (NumberUtils.areEqual(current.getProtocol(), "https")) {
                                hops++;
                                continue;
                            }
                            UserMessages.fail("O download saiu do https.");
                            return;
                        }

                        UserMessages.fail("Download sem destino.");
                        return;
                    }

                    boolean restart = false;
                    try {
                        int responseCode = http.getResponseCode();
                        long contentLength = http.getContentLengthLong();
                        String contentRange = http.getHeaderField("Content-Range");
                        // Headers of the final, non-redirect response decide what happens to the
                        // part file.
                        Resume resumePlan = resolveResume(resumeFrom, responseCode, contentLength, contentRange);
                        String status = resumePlan.status;
                        // A "done" status writes nothing and falls through to the rename, because
                        // the part file already holds the whole file.
                        if (!status.equals("done")) {
                            if (status.equals("restart") && !retried) {
                                partFile.delete();
                                restart = true;
                            } else {
                                if (status.equals("restart") || status.equals("fail")) {
                                    throw new IllegalStateException("Não consegui baixar \"" + label + "\": HTTP " + responseCode + ". Toque em Tentar novamente.");
                                }

                                boolean append = status.equals("append");
                                // A fresh 200 body truncates the part file and restarts the
                                // progress count from zero.
                                if (!append) {
                                    resumeFrom = 0L;
                                }

                                java.io.FileOutputStream partOut = new java.io.FileOutputStream(partFile, append);
                                try {
                                    InputStream body = http.getInputStream();
                                    try {
                                        byte[] buffer = new byte[262144];
                                        while (true) {
                                            int read;
                                            try {
                                                read = body.read(buffer);
                                            } catch (Throwable ex) {
                                                // Any read failure becomes the dropped-connection
                                                // message; the part file is left in place, so the
                                                // next call resumes from its length.
                                                throw new IllegalStateException(droppedNetworkMessage);
                                            }
                                            if (read < 0) {
                                                break;
                                            }
                                            partOut.write(buffer, 0, read);
                                            resumeFrom += read;
                                            // resumeFrom now counts every byte in the part file,
                                            // so progress includes bytes saved before this call.
                                            onProgress.invoke(resumeFrom);
                                        }
                                    } catch (Throwable ex) {
                                        CloseHelpers.closeFinally(body, ex);
                                        throw ex;
                                    }
                                    body.close();
                                } catch (Throwable e) {
                                    CloseHelpers.closeFinally(partOut, e);
                                    throw e;
                                }
                                partOut.close();

                                long completed = partFile.length();
                                long expectedLength = resumePlan.expectedLength;
                                // A short file keeps its partial data and is reported as a dropped
                                // connection, so retrying resumes it.
                                if (expectedLength >= 0 && completed < expectedLength) {
                                    throw new IllegalStateException(droppedNetworkMessage);
                                }

                                // A file longer than the server's stated size cannot be trusted,
                                // so it is deleted rather than resumed.
                                if (expectedLength >= 0 && completed > expectedLength) {
                                    partFile.delete();
                                    throw new IllegalStateException("O download de \"" + label + "\" passou do tamanho que o servidor informou e foi apagado. Toque em Tentar novamente.");
                                }
                            }
                        }
                    } finally {
                        // Disconnects on every path, including exceptions from the status check or
                        // the body loop.
                        http.disconnect();
                    }

                    if (restart) {
                        retried = true;
                        continue attempt;
                    }
                    break attempt;
                }

                UserMessages.fail("Download redirecionou demais.");
                return;
            }

            // If renameTo fails, the part file is copied instead; a failed copy removes the
            // half-written target and rethrows, keeping the part file.
            boolean renamed = partFile.renameTo(target);
            if (!renamed) {
                try {
                    FileUtils.copy(partFile, target);
                } catch (Throwable move) {
                    target.delete();
                    throw move;
                }
                partFile.delete();
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Checks each entry against the canonical destination before writing and throws
     * IllegalStateException on paths that escape it or on a total past the byte cap.
     */
    public static void extractTarBz2(File tarBz2, File destDir) throws IOException, IllegalAccessException, InvocationTargetException {
        try {
            File destCanonical = destDir.getCanonicalFile();
            java.io.FileInputStream fis = new java.io.FileInputStream(tarBz2);
            BufferedInputStream bufferedIs = new BufferedInputStream(fis, 8192);
            BZip2CompressorInputStream bzipStream;
            try {
                bzipStream = new BZip2CompressorInputStream(bufferedIs);
            } catch (Throwable ex) {
                CloseHelpers.closeFinally(bufferedIs, ex);
                throw ex;
            }
            try {
                TarArchiveInputStream tarIn = new TarArchiveInputStream(bzipStream);
                TarArchiveEntry entry = tarIn.getNextEntry();
                long spaceNeeded = 0L;

                while (entry != null) {
                    String entryName = entry.getName();
                    String normalized = KeywordMatcher.removePrefix(entryName, "./");
                    // Names containing ".." or starting with "/" are rejected before any file is
                    // created.
                    if (KeywordMatcher.contains(normalized, "..") || normalized.startsWith("/")) {
                        throw new IllegalStateException("Pacote inválido.");
                    }

                    File outFile = new File(destDir, normalized);
                    File canonicalOut = outFile.getCanonicalFile();
                    if (!NumberUtils.areEqual(canonicalOut, destCanonical)) {
                        String filePath = canonicalOut.getPath();
                        // Adding the separator keeps a sibling such as "dest2" from passing as
                        // inside "dest"; the destination itself is allowed by the equality check
                        // above.
                        String destPath = destCanonical.getPath() + File.separator;
                        if (!filePath.startsWith(destPath)) {
                            throw new IllegalStateException("Pacote inválido.");
                        }
                    }

                    if (entry.isDirectory()) {
                        outFile.mkdirs();
                    } else {
                        File parent = outFile.getParentFile();
                        if (parent != null) {
                            parent.mkdirs();
                        }

                        java.io.FileOutputStream output = new java.io.FileOutputStream(outFile);
                        long copied;
                        try {
                            copied = CompatHelpers.copyStream(tarIn, output);
                        } catch (Throwable ex) {
                            CloseHelpers.closeFinally(output, ex);
                            throw ex;
                        }
                        spaceNeeded += copied;
                        output.close();
                        // The cap is checked after each file is fully written, so the entry that
                        // crosses it is already on disk when the exception is thrown.
                        if (spaceNeeded > 943718400L) {
                            throw new IllegalStateException("O pacote passou do limite.");
                        }
                    }

                    entry = tarIn.getNextEntry();
                }

                // Consome o restante do fluxo comprimido.
                byte[] trash = new byte[65536];
                while (bzipStream.read(trash) >= 0) {
                }
            } catch (Throwable ex) {
                CloseHelpers.closeFinally(bzipStream, ex);
                throw ex;
            }
            // Closing the bzip2 stream also closes the buffered and file streams it wraps.
            bzipStream.close();
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * A package is ready only when its .tar.bz2 is gone and every listed file under root/pkg
     * exists as a file with length above zero; an empty list with no archive gives true.
     */
    public static boolean isPackageReady(File root, String pkg, List files) {
        // A leftover archive means an install is still pending or failed, so the package counts as
        // not ready.
        if (!new File(root, pkg.concat(".tar.bz2")).exists()) {
            if (!files.isEmpty()) {
                for (Object rel : files) {
                    File file = new File(new File(root, pkg), (String) rel);
                    if (!file.isFile() || file.length() <= 0) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Extracts into root itself, so the archive's own paths decide where files land; the archive
     * is deleted on both success and failure.
     */
    public static void installPackage(File archive, File root, String pkg, String label) {
        File staged = new File(root, pkg);
        // Clears the old root/pkg first so files from an earlier install cannot mix with the new
        // ones.
        FileUtils.deleteRecursively(staged);

        try {
            extractTarBz2(archive, root);
        } catch (Throwable ex) {
            // On a failed extraction, the partial directory and the archive are removed, so the
            // next download starts over from nothing.
            Log.w("KyberSetup", "pacote " + archive.getName(), ex);
            FileUtils.deleteRecursively(staged);
            archive.delete();
            UserMessages.fail(StringUtils.concat("O pacote \"", label, "\" chegou corrompido e foi apagado. Toque em Tentar novamente."));
            return;
        }

        // Deleting the archive only after a successful extraction is what lets isPackageReady
        // report the package as ready.
        archive.delete();
    }

    /**
     * Throws any Throwable, checked ones included, without declaring it; the return type only lets
     * callers write "throw sneakyThrow(e)", since the method never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
