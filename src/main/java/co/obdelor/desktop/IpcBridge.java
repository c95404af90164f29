/*
 * Routes a message from the web page to KyberActions and answers it through the reply proxy.
 * dispatch filters by frame, exact origin and string payload, then parses the JSON and needs a
 * usable "id" before anything can be answered. After that the outcome goes through Done: run
 * receives it, and each caught exception or a missing activity becomes a failure code. refuse
 * raises a Refusal through rethrow without any throws clause.
 */
package co.obdelor.desktop;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.webkit.WebView;

import org.json.JSONObject;

import unnamed.HostActivity;
import unnamed.IpcMessage;
import unnamed.NumberUtils;
import unnamed.ReplyProxy;

// handles IPC messages from the bundled app origin; malformed messages are ignored
public final class IpcBridge {
    /**
     * Never returns normally: the Refusal always escapes, passed through rethrow so no throws
     * clause is needed.
     */
    public static void refuse(String reason) {
        try {
            throw new KyberAccessApi.Refusal(reason);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static void dispatch(WebView webView, IpcMessage message, Uri uri, boolean isMainFrame, ReplyProxy replyProxy) {
        // The whole URI string must equal the origin, so a trailing slash or any path fails the
        // check and the message is dropped, as are subframe messages.
        if (isMainFrame && NumberUtils.areEqual(uri.toString(), "https://tauri.localhost")) {
            int type = message.type;
            // Only type 0 payloads, read as a String, are handled; other types fall through with
            // no reply.
            if (type == 0) {
                if (type != 0) {
                    throw new IllegalStateException("Wrong data accessor type detected. " + (type != 0 ? type != 1 ? "Unknown" : "ArrayBuffer" : "String") + " expected, but got " + "String");
                }
                String data = (String) message.data;
                JSONObject json;
                try {
                    // Null data or invalid JSON returns without a reply, because no id is known
                    // yet to answer under.
                    if (data == null) {
                        return;
                    }
                    json = new JSONObject(data);
                } catch (Exception e) {
                    return;
                }
                Object opt = json.opt("id");
                String id = opt instanceof String ? (String) opt : null;
                // The id must be a JSON string of 1 to 64 characters; a numeric id such as 7 reads
                // as null and the message is dropped.
                if (id == null || id.length() <= 0 || id.length() > 64) {
                    return;
                }
                // Each later outcome, success or failure code, is answered under this id.
                final KyberActions.Done done = new KyberActions.Done(id, replyProxy);
                HostActivity activity = (HostActivity) KyberActions.activityRef.get();
                if (activity != null) {
                    JSONObject args = json.optJSONObject("args");
                    // Missing or non-object args become an empty object, so run never receives
                    // null args.
                    if (args == null) {
                        args = new JSONObject();
                    }
                    try {
                        // lets the checked BadArgs be caught below
                        if (false) {
                            throw (KyberActions.BadArgs) null;
                        }
                        // A missing op becomes the empty string and is still passed to run.
                        String op = json.optString("op");
                        KyberActions.run(activity, op, args, done);
                        return;
                    } catch (KyberActions.BadArgs e) {
                        done.fail("bad_args");
                        return;
                    } catch (ActivityNotFoundException e) {
                        done.fail("app_missing");
                        return;
                    } catch (SecurityException e) {
                        done.fail("no_permission");
                        return;
                    } catch (Exception e) {
                        done.fail("failed");
                        return;
                    }
                }
                // Reached only when the activity reference is empty.
                done.fail("no_activity");
            }
        }
    }

    // throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so there is no runtime check and the original throwable is
        // thrown unchanged; the RuntimeException return type lets callers write throw
        // rethrow(...).
        throw (T) thrown;
    }
}
