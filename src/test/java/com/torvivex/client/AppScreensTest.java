/*
 * Robolectric tests of the app's screens: the feedback form, the speech popup and the launcher.
 * Each test drives real views by clicks, reads toasts through ShadowToast, and polls with
 * TestSupport.await for results that arrive on other threads. Private XunFeiSpeeker fields are
 * read by reflection to reach the popup window and the recognizer. Tests that start a stub chat
 * server stop it at the end.
 */
package com.torvivex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.iflytek.cloud.speech.SpeechRecognizer;
import com.torvivex.client.activity2494.LauncherActivity;
import com.torvivex.client.activity2494.R;
import com.torvivex.client.util.SharedPreUtil;
import com.torvivex.client.view.FeedBackView;
import com.torvivex.client.xunfei.XunFeiSpeeker;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.config.ConfigStore;
import imsdk.TestSupport;
import imsdk.WirePeer;
import imsdk.data.IMMyself;
import stub.chat.StubChatServer;

@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {

    /**
     * Builds a plain Activity and lets FeedBackView put its layout into it, so the form's ids can
     * be found on the activity.
     */
    private static Activity feedbackScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new FeedBackView(activity);
        return activity;
    }

    @Test
    public void feedbackRefusesEmptyFieldsThenSendsAndLeaves() throws Exception {
        StubChatServer server = TestSupport.startServer();
        // ConfigStore is set up after the server has started; FeedBackService reads its file
        // server from ConfigStore.
        ConfigStore.init();
        Activity activity = feedbackScreen();
        TextView send = activity.findViewById(R.id.send);
        // With both fields empty, the toast is the subject hint; once a subject is filled in, the
        // toast becomes the message hint.
        send.performClick();
        assertEquals(activity.getString(R.string.subject_hint), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.subject)).setText("Hi");
        send.performClick();
        assertEquals(activity.getString(R.string.message_hint), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.message)).setText("it works & well");
        // The message contains '&', which checks that the form encoding keeps it inside one field
        // on the server.
        send.performClick();
        // The post runs on a worker thread, so the test polls until the screen is finishing before
        // it reads the success toast.
        TestSupport.await(activity::isFinishing, 10);
        assertEquals(activity.getString(R.string.send_success), ShadowToast.getTextOfLatestToast());
        assertEquals("Hi", server.feedbacks().get(0).get("subject"));
        assertEquals("it works & well", server.feedbacks().get(0).get("message"));

        // With the server stopped the next post fails, so the second screen must show send_fail
        // and stay open.
        server.stop();
        Activity failing = feedbackScreen();
        ((EditText) failing.findViewById(R.id.subject)).setText("Hi");
        ((EditText) failing.findViewById(R.id.message)).setText("x");
        failing.findViewById(R.id.send).performClick();
        TestSupport.await(() -> failing.getString(R.string.send_fail).equals(ShadowToast.getTextOfLatestToast()), 10);
        assertFalse(failing.isFinishing());
    }

    @Test
    public void speechInsertsAtCursorAndKeepsLanguage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText edit = new EditText(activity);
        activity.setContentView(edit);
        edit.setText("ab");
        // The cursor sits between 'a' and 'b', so recognised text goes there: 'hello' gives
        // 'ahellob'.
        edit.setSelection(1);
        XunFeiSpeeker speeker = new XunFeiSpeeker(activity, edit);
        speeker.initSpeeker(activity);
        speeker.openSpeekerDialog(edit);
        Field popup = XunFeiSpeeker.class.getDeclaredField("speeker");
        popup.setAccessible(true);
        PopupWindow window = (PopupWindow) popup.get(speeker);
        assertTrue(window.isShowing());
        // Delivers 'hello' as a recognised result to the speeker.
        SpeechRecognizer.hear("hello");
        TestSupport.await(() -> edit.getText().toString().equals("ahellob"), 5);
        // Cancel removes the text inserted during this session and closes the popup, leaving 'ab'.
        window.getContentView().findViewById(R.id.speeker_cancle).performClick();
        assertEquals("ab", edit.getText().toString());
        assertFalse(window.isShowing());

        speeker.openSpeekerDialog(edit);
        window = (PopupWindow) popup.get(speeker);
        TextView language = window.getContentView().findViewById(R.id.xunfei_speeker_language);
        // One tap on the language label switches it to the zh_tw text and saves 'cantonese' under
        // key 'xfl' in the set-up info.
        language.performClick();
        assertEquals(activity.getString(R.string.speeker_language_zh_tw), language.getText().toString());
        assertEquals("cantonese", SharedPreUtil.getSetUpInfo(activity, "xfl"));
        // Waits 1.5 seconds so the recognizer's restart after the language change can run before
        // cancelling.
        long restarted = System.currentTimeMillis() + 1500;
        TestSupport.await(() -> System.currentTimeMillis() > restarted, 5);
        window.getContentView().findViewById(R.id.speeker_cancle).performClick();
        // Reopening reads the saved language back, so the label still shows zh_tw.
        speeker.openSpeekerDialog(edit);
        window = (PopupWindow) popup.get(speeker);
        assertEquals(activity.getString(R.string.speeker_language_zh_tw),
                ((TextView) window.getContentView().findViewById(R.id.xunfei_speeker_language)).getText().toString());
        window.getContentView().findViewById(R.id.speeker_cancle).performClick();
    }

    /** The start shows the chat once: the automatic re-login after a dropped connection keeps it. */
    @Test
    public void launcherKeepsItsChatAcrossAReconnect() throws Exception {
        StubChatServer server = TestSupport.startServer();
        // Logs app_a1 in once over a raw WirePeer connection and closes it before the launcher's
        // own login.
        WirePeer.login(server.tcpPort(), "app_a1", "secret1").close();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class).putExtra("appKey", TestSupport.APP_KEY)
                .putExtra("user", "app_a1").putExtra("password", "secret1").putExtra("peer", "app_b1");
        ViewGroup content = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get().findViewById(android.R.id.content);
        // The chat view is added only after the login ends, so the test polls until the content
        // has its single child.
        TestSupport.await(() -> content.getChildCount() == 1, 15);
        View chat = content.getChildAt(0);
        boolean[] reconnected = new boolean[1];
        IMMyself.setOnConnectionChangedListener(new IMMyself.OnConnectionChangedListener() {
            public void onDisconnected(boolean isNetworkConnect) { }
            public void onReconnected() { reconnected[0] = true; }
            public void onAutoLoginSuccess() { }
        });
        // Dropping the connections makes IMMyself reconnect and log in again, which calls the
        // launcher's login listener a second time.
        server.dropConnections();
        TestSupport.await(() -> reconnected[0], 15);
        // Gives the repeated login callback a second to run, then checks that the same view
        // instance is still shown.
        long until = System.currentTimeMillis() + 1000;
        TestSupport.await(() -> System.currentTimeMillis() > until, 5);
        assertSame(chat, content.getChildAt(0));
        // Clears the global listener so it does not outlive this test.
        IMMyself.setOnConnectionChangedListener(null);
        server.stop();
    }

    /** The speaker falls silent: the last words still come in. A popup closed right after a language tap stays closed. */
    @Test
    public void speechKeepsTheLastWordsAndStopsWithThePopup() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText edit = new EditText(activity);
        activity.setContentView(edit);
        XunFeiSpeeker speeker = new XunFeiSpeeker(activity, edit);
        speeker.openSpeekerDialog(edit);
        Field popup = XunFeiSpeeker.class.getDeclaredField("speeker");
        popup.setAccessible(true);
        PopupWindow window = (PopupWindow) popup.get(speeker);
        SpeechRecognizer.hear("one");
        TestSupport.await(() -> edit.getText().toString().equals("one"), 5);
        // hearLast delivers a final result: the popup closes on it, and 'two' is still appended.
        SpeechRecognizer.hearLast("two");
        TestSupport.await(() -> !window.isShowing(), 5);
        assertEquals("onetwo", edit.getText().toString());

        speeker.openSpeekerDialog(edit);
        View view = ((PopupWindow) popup.get(speeker)).getContentView();
        // A language tap followed at once by cancel; after 1.5 s the recognizer, read from
        // iatRecognizer, must not be listening, so the restart the tap scheduled did not reopen
        // it.
        view.findViewById(R.id.xunfei_speeker_language).performClick();
        view.findViewById(R.id.speeker_cancle).performClick();
        Thread.sleep(1500);
        Field recognizer = XunFeiSpeeker.class.getDeclaredField("iatRecognizer");
        recognizer.setAccessible(true);
        assertFalse(((SpeechRecognizer) recognizer.get(speeker)).isListening());
    }
}
