/*
 * Two static helpers: a permission check for this process's own pid and uid, and a stream copy.
 */
package unnamed;

import android.content.Context;
import android.os.Process;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class CompatHelpers {
    private CompatHelpers() {
    }

    // PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1) for this process.
    public static int checkSelfPermission(Context context, String permission) {
        // Context.checkPermission with this process's pid and uid gives the same answer as a
        // self-check.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    // Bytes copied.
    public static long copyStream(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KiB chunks until read returns -1; a read of 0 bytes just loops again.
        // Neither stream is closed here.
        byte[] buffer = new byte[8192];
        long copied = 0L;
        int read;
        while ((read = in.read(buffer)) >= 0) {
            out.write(buffer, 0, read);
            // A long count keeps totals above 2 GiB from overflowing.
            copied += read;
        }
        return copied;
    }
}
