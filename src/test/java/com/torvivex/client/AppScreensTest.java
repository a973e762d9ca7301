package com.torvivex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.iflytek.cloud.speech.SpeechRecognizer;
import com.torvivex.client.activity2494.R;
import com.torvivex.client.util.SharedPreUtil;
import com.torvivex.client.view.FeedBackView;
import com.torvivex.client.xunfei.XunFeiSpeeker;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.config.ConfigStore;
import imsdk.TestSupport;
import stub.chat.StubChatServer;

@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {

    private static Activity feedbackScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new FeedBackView(activity);
        return activity;
    }

    @Test
    public void feedbackRefusesEmptyFieldsThenSendsAndLeaves() throws Exception {
        StubChatServer server = TestSupport.startServer();
        ConfigStore.init();
        Activity activity = feedbackScreen();
        TextView send = activity.findViewById(R.id.send);
        send.performClick();
        assertEquals(activity.getString(R.string.subject_hint), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.subject)).setText("Hi");
        send.performClick();
        assertEquals(activity.getString(R.string.message_hint), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.message)).setText("it works & well");
        send.performClick();
        TestSupport.await(activity::isFinishing, 10);
        assertEquals(activity.getString(R.string.send_success), ShadowToast.getTextOfLatestToast());
        assertEquals("Hi", server.feedbacks().get(0).get("subject"));
        assertEquals("it works & well", server.feedbacks().get(0).get("message"));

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
        edit.setSelection(1);
        XunFeiSpeeker speeker = new XunFeiSpeeker(activity, edit);
        speeker.initSpeeker(activity);
        speeker.openSpeekerDialog(edit);
        Field popup = XunFeiSpeeker.class.getDeclaredField("speeker");
        popup.setAccessible(true);
        PopupWindow window = (PopupWindow) popup.get(speeker);
        assertTrue(window.isShowing());
        SpeechRecognizer.hear("hello");
        TestSupport.await(() -> edit.getText().toString().equals("ahellob"), 5);
        window.getContentView().findViewById(R.id.speeker_cancle).performClick();
        assertEquals("ab", edit.getText().toString());
        assertFalse(window.isShowing());

        speeker.openSpeekerDialog(edit);
        window = (PopupWindow) popup.get(speeker);
        TextView language = window.getContentView().findViewById(R.id.xunfei_speeker_language);
        language.performClick();
        assertEquals(activity.getString(R.string.speeker_language_zh_tw), language.getText().toString());
        assertEquals("cantonese", SharedPreUtil.getSetUpInfo(activity, "xfl"));
        long restarted = System.currentTimeMillis() + 1500;
        TestSupport.await(() -> System.currentTimeMillis() > restarted, 5);
        window.getContentView().findViewById(R.id.speeker_cancle).performClick();
        speeker.openSpeekerDialog(edit);
        window = (PopupWindow) popup.get(speeker);
        assertEquals(activity.getString(R.string.speeker_language_zh_tw),
                ((TextView) window.getContentView().findViewById(R.id.xunfei_speeker_language)).getText().toString());
        window.getContentView().findViewById(R.id.speeker_cancle).performClick();
    }
}
