/*
 * Dispatches the page's named operations to voice and wake-word code. Each request is answered
 * through Done as one JSON message tagged with its request id. run switches on op. "speak" and
 * "listen" answer later from NeuralVoice callbacks, "stop" answers at once, and "wake" starts or
 * stops the KyberWake service. Operations that need the microphone go through withMic, which asks
 * the activity for RECORD_AUDIO first. Bad arguments leave as the checked BadArgs through badArgs,
 * with no throws clause.
 */
package co.obdelor.desktop;

import android.Manifest;
import android.content.Intent;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.HostActivity;
import unnamed.ReplyProxy;
import unnamed.TaskResult;
import unnamed.Unit;

// The page's actions posted through the "KyberActions" listener.
public final class KyberActions {
    /** The activity attachBridge registered; empty until then. */
    public static WeakReference activityRef = new WeakReference(null);

    private KyberActions() {
    }

    /** Runs op; a missing argument or an unknown op throws BadArgs, undeclared. */
    static void run(HostActivity activity, String op, JSONObject args, Done done) {
        // The host must be a MainActivity; any other HostActivity fails this cast with
        // ClassCastException.
        MainActivity main = (MainActivity) activity;
        switch (op) {
            case "speak": {
                Object text = args.opt("text");
                // opt yields null for a missing key, so both a missing and a non-string text, e.g.
                // {"text": 5}, are rejected.
                if (!(text instanceof String)) throw badArgs();
                NeuralVoice.INSTANCE.speak(main, (String) text, () -> done.ok(null), message -> {
                    done.fail((String) message);
                    return Unit.INSTANCE;
                });
                return;
            }
            case "listen":
                withMic(main, done, () -> NeuralVoice.INSTANCE.listen(main, result -> {
                    TaskResult heard = (TaskResult) result;
                    // A failed listen is answered with the exception's message as the error code.
                    if (heard.isFailure()) done.fail(heard.exceptionOrNull().getMessage());
                    else done.ok(heard.value);
                    return Unit.INSTANCE;
                }));
                return;
            case "stop":
                NeuralVoice.INSTANCE.stop();
                done.ok(null);
                return;
            case "wake": {
                Object on = args.opt("on");
                // Only a JSON boolean passes; the string "true" is rejected.
                if (!(on instanceof Boolean)) throw badArgs();
                Intent intent = new Intent(main, KyberWake.class);
                if ((Boolean) on) {
                    withMic(main, done, () -> {
                        // Reached only from withMic's callback after the permission came back
                        // granted.
                        main.startForegroundService(intent);
                        done.ok(null);
                    });
                } else {
                    // Turning the wake word off needs no permission, so it is answered at once.
                    main.stopService(intent);
                    done.ok(null);
                }
                return;
            }
            default:
                throw badArgs();
        }
    }

    // runs action once RECORD_AUDIO is granted (askPermissions checks it first); a refusal answers no_permission
    private static void withMic(MainActivity activity, Done done, Runnable action) {
        activity.askPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, granted -> {
            if ((Boolean) granted) action.run();
            else done.fail("no_permission");
            return Unit.INSTANCE;
        });
    }

    // throws the checked BadArgs without declaring it
    private static <T extends Throwable> RuntimeException badArgs() throws T {
        // At call sites T is inferred as RuntimeException, so throwing the checked BadArgs
        // compiles; the return type lets callers write "throw badArgs()" to end a branch.
        throw (T) new BadArgs();
    }

    /** Answers one request through the page's reply proxy. */
    public static final class Done {
        private final String id;
        private final ReplyProxy reply;

        public Done(String id, ReplyProxy reply) {
            this.id = id;
            this.reply = reply;
        }

        public void ok(Object result) {
            // null becomes JSONObject.NULL because put with a null value would drop the "result"
            // key instead of sending null.
            send(true, "result", result == null ? JSONObject.NULL : result);
        }

        public void fail(String code) {
            send(false, "error", code);
        }

        /**
         * Sends {"id":…,"ok":true,"result":…} or {"id":…,"ok":false,"error":code} as a string.
         */
        private void send(boolean ok, String key, Object value) {
            try {
                reply.postMessage(new JSONObject().put("id", id).put("ok", ok).put(key, value).toString());
            } catch (JSONException e) {
                // put throws JSONException for values such as NaN or infinite doubles; it is
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class BadArgs extends Exception {
    }
}
