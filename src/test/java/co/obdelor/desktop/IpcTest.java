/*
 * Drives the page-to-native IPC path under Robolectric. Each test wraps a JSON string in an
 * InvocationHandler that answers getData, then hands it to KyberActionsListener.onPostMessage with
 * an origin and a main-frame flag. A second handler collects every postMessage reply into a list.
 * Assertions compare the exact reply JSON for each request id, plus the services started or
 * stopped and the permission screens opened. setUp builds a live MainActivity and clears both
 * NeuralVoice readiness flags, so speak and listen start out not ready in every test.
 */
package co.obdelor.desktop;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.KyberActionsListener;

// The page's IPC, posted to the "KyberActions" listener as the WebView calls it.
@RunWith(RobolectricTestRunner.class)
public class IpcTest {
    /**
     * Origin the listener answers. post(String) sends from here with mainFrame true; any other
     * origin, or a subframe, gets no reply.
     */
    private static final Uri APP = Uri.parse("https://tauri.localhost");
    /**
     * Every string passed to postMessage, in call order; tests index it by position, so
     * replies.get(i) is the i-th reply sent.
     */
    private final List<String> replies = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Application app;
    /**
     * Not final: answersBadArgsAndFailed swaps in a throwing handler, and post reads the field at
     * each call, so the swap affects only later posts.
     */
    private InvocationHandler reply = (p, m, a) -> {
        if (m.getName().equals("postMessage")) replies.add((String) a[0]);
        return null;
    };

    @Before
    public void setUp() {
        // setup() runs the lifecycle through resume, so the activity and its WebView exist before
        // any message is posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        app = activity.getApplication();
        // NeuralVoice is a shared singleton; resetting it here keeps the not-ready errors in
        // answersEachOp independent of test order.
        NeuralVoice.INSTANCE.setSpeakReady(false);
        NeuralVoice.INSTANCE.setHearReady(false);
    }

    private void post(String data) {
        post(data, APP, true);
    }

    private void post(String data, Uri origin, boolean mainFrame) {
        // Only getData is answered; any other method called on the message proxy returns null.
        InvocationHandler message = (p, m, a) -> m.getName().equals("getData") ? data : null;
        WebView webView = MainActivity.findWebView(activity.getWindow().getDecorView());
        new KyberActionsListener().onPostMessage(webView, message, origin, mainFrame, reply);
    }

    // answers the system's permission screen as Android does
    private void answerPermission(int result) {
        // Result 0 stands for granted and -1 for denied, as in PackageManager; on 0 the shadow
        // application also grants RECORD_AUDIO so later permission checks see it.
        String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Fails if the activity asked for anything but exactly RECORD_AUDIO.
        assertArrayEquals(new String[]{RECORD_AUDIO}, ask.getStringArrayExtra(names));
        if (result == 0) shadowOf(app).grantPermissions(RECORD_AUDIO);
        Intent answer = new Intent().putExtra(names, new String[]{RECORD_AUDIO})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // Delivering the result to the activity, as the system screen would, is what lets a held
        // request go on.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, answer);
    }

    @Test
    public void answersEachOp() {
        // Granted up front so wake starts the service at once instead of opening the permission
        // screen.
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        post("{\"id\":\"1\",\"op\":\"stop\"}");
        post("{\"id\":\"2\",\"op\":\"wake\",\"args\":{\"on\":true}}");
        // wake with on:true starts KyberWake; on:false at id 3 stops it.
        assertEquals(KyberWake.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        post("{\"id\":\"3\",\"op\":\"wake\",\"args\":{\"on\":false}}");
        assertEquals(KyberWake.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        post("{\"id\":\"4\",\"op\":\"speak\",\"args\":{\"text\":\"oi\"}}");
        post("{\"id\":\"5\",\"op\":\"listen\"}");
        // Speak and listen fail because setUp cleared readiness; the other ops answer ok with a
        // null result.
        assertEquals(Arrays.asList(
                "{\"id\":\"1\",\"ok\":true,\"result\":null}",
                "{\"id\":\"2\",\"ok\":true,\"result\":null}",
                "{\"id\":\"3\",\"ok\":true,\"result\":null}",
                "{\"id\":\"4\",\"ok\":false,\"error\":\"A voz neural ainda não está pronta.\"}",
                "{\"id\":\"5\",\"ok\":false,\"error\":\"A escuta neural ainda não está pronta.\"}"), replies);
    }

    @Test
    public void dropsMalformedMessagesWithoutReply() {
        String good = "{\"id\":\"1\",\"op\":\"stop\"}";
        // A null payload, non-JSON text, a missing id, a numeric id and a 65-character id each end
        // without any reply.
        post(null);
        post("não é json");
        post("{\"op\":\"stop\"}");
        post("{\"id\":7,\"op\":\"stop\"}");
        post("{\"id\":\"" + "x".repeat(65) + "\",\"op\":\"stop\"}");
        // A valid message is also dropped silently when it comes from another origin or from a
        // subframe.
        post(good, Uri.parse("https://outro.example"), true);
        post(good, APP, false);
        assertTrue(replies.isEmpty());
    }

    @Test
    public void answersBadArgsAndFailed() {
        // Unlike the drops above, each of these has a valid string id, so an unknown op, a missing
        // op, array args and a non-boolean on all get a bad_args reply.
        post("{\"id\":\"1\",\"op\":\"voar\"}");
        post("{\"id\":\"2\"}");
        post("{\"id\":\"3\",\"op\":\"speak\",\"args\":[\"oi\"]}");
        post("{\"id\":\"4\",\"op\":\"wake\",\"args\":{\"on\":\"sim\"}}");
        for (int i = 0; i < 4; i++) {
            assertEquals("{\"id\":\"" + (i + 1) + "\",\"ok\":false,\"error\":\"bad_args\"}", replies.get(i));
        }
        // The first reply throws (the page went away): the bridge answers "failed".
        reply = (p, m, a) -> {
            replies.add((String) a[0]);
            // replies already holds the four bad_args answers, so the fifth entry is the first
            // reply to id 5; throwing there makes the listener send a second reply.
            if (replies.size() == 5) throw new IllegalStateException("sem página");
            return null;
        };
        post("{\"id\":\"5\",\"op\":\"stop\"}");
        // Index 5 is that second reply, reporting failed.
        assertEquals("{\"id\":\"5\",\"ok\":false,\"error\":\"failed\"}", replies.get(5));
    }

    @Test
    public void asksForTheMicAndAnswersNoPermission() {
        // No grant yet, so listen opens the permission screen and holds its reply until the
        // answer.
        post("{\"id\":\"1\",\"op\":\"listen\"}");
        answerPermission(-1);
        assertEquals("{\"id\":\"1\",\"ok\":false,\"error\":\"no_permission\"}", replies.get(0));
        // Wake also needs the microphone; posted before any grant, it stays unanswered until
        // answerPermission(0).
        post("{\"id\":\"2\",\"op\":\"wake\",\"args\":{\"on\":true}}");
        assertEquals(1, replies.size());
        // The grant lets the held wake request go on: the service starts and id 2 gets ok.
        answerPermission(0);
        assertEquals(KyberWake.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("{\"id\":\"2\",\"ok\":true,\"result\":null}", replies.get(1));
    }

    @Test
    public void destroyClearsOnlyItsOwnActivityThenNoActivity() {
        // Created after the first, so the second activity is the one KyberActions.activityRef
        // holds.
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        // Destroying the older activity must leave the reference to the newer one in place.
        controller.destroy();
        assertSame(second.get(), KyberActions.activityRef.get());
        second.destroy();
        assertNull(KyberActions.activityRef.get());
        // With no activity left, ops are still answered, with no_activity, rather than dropped.
        post("{\"id\":\"1\",\"op\":\"stop\"}");
        assertEquals("{\"id\":\"1\",\"ok\":false,\"error\":\"no_activity\"}", replies.get(0));
    }

    @Test
    public void refuseThrowsTheRefusalItself() {
        try {
            // fail() runs only if refuse returns; catching Throwable also catches fail()'s
            // AssertionError, which then fails the class check below.
            IpcBridge.refuse("fora da origem");
            fail();
        } catch (Throwable thrown) {
            // The exact Refusal class, not a wrapper, with the message passed through unchanged.
            assertSame(KyberAccessApi.Refusal.class, thrown.getClass());
            assertEquals("fora da origem", thrown.getMessage());
        }
    }
}
