/*
 * Seeds a local chat server with two users, a direct message and a group, then starts the launcher
 * activity once for each requested screen and renders its windows to a PNG. The seeding runs
 * first, over raw protocol connections that are closed before any activity starts. The group id it
 * produces is passed only to the group screen, and every other screen gets "bob" as its peer. Each
 * activity gets three seconds of main-looper time. All registered root views are then measured,
 * laid out and drawn into one 480x800 bitmap, which is written under target. The server is stopped
 * after the last screen.
 */
package com.torvivex.client.activity2494;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.WindowManagerGlobal;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import imsdk.TestSupport;
import imsdk.WirePeer;
import sdkcore.im.protocol.CommandId;
import stub.chat.StubChatServer;

/**
 * Runs the launcher under Robolectric against the stub chat server, once per screen in the system
 * property "screens" (chat, group, custom, feedback, speech), and writes a PNG of each window to
 * target/launcher-SCREEN.png. The server gets the peer "bob", his greetings and his group first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherRun {

    @Test
    public void run() throws Exception {
        // Both ports are 0, as in TestSupport.startServer, so the server picks its own ports, and
        // tcpPort and httpPort report them for the intents below.
        StubChatServer server = StubChatServer.start(0, 0);
        String group;
        try (WirePeer alice = WirePeer.login(server.tcpPort(), "alice", "secret1");
             WirePeer bob = WirePeer.login(server.tcpPort(), "bob", "secret2")) {
            // alice.uid is the uid returned by the register reply in WirePeer.login, so bob can
            // address her before the library has ever logged in as alice.
            bob.call(CommandId.IM_CMD_IM_SEND_USER_MSG, "msgtype", 0, "touid", alice.uid, "msgcontent", "Hello Alice");
            // getLong throws a JSONException if the reply data has no teamid, which stops the run
            // before any screen is drawn.
            long team = bob.call(CommandId.IM_CMD_TEAM_CREATE, "teamtype", 1, "teamname", "Friends").getLong("teamid");
            bob.call(CommandId.IM_CMD_TEAM_ADD_MEMBER, "teamid", team, "uid", alice.uid);
            bob.call(CommandId.IM_CMD_IM_SEND_TEAM_MSG, "msgtype", 0, "toteamid", team, "msgcontent", "Welcome");
            // The launcher takes the group as the team id in hex, so a team id of 26 becomes "1a".
            group = Long.toHexString(team);
        }
        // Without the property all five screens run; "-Dscreens=chat,group" would run just those
        // two, in that order.
        for (String screen : System.getProperty("screens", "chat,group,custom,feedback,speech").split(",")) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class)
                    .putExtra("server", "127.0.0.1:" + server.tcpPort())
                    .putExtra("files", "http://127.0.0.1:" + server.httpPort())
                    .putExtra("appKey", TestSupport.APP_KEY).putExtra("user", "alice").putExtra("password", "secret1")
                    .putExtra("peer", screen.equals("group") ? group : "bob").putExtra("screen", screen);
            // setup() takes the activity through create, start and resume, so its views exist when
            // drawing begins.
            Activity activity = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
            long until = System.currentTimeMillis() + 3000;
            // The condition only becomes true after three seconds, well inside the 10 s limit, and
            // until then await keeps idling the main looper so the activity's posted work and
            // server replies are handled.
            TestSupport.await(() -> System.currentTimeMillis() > until, 10);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            View decor = activity.getWindow().getDecorView();
            // The activity's window fills the picture; a popup on top of it is drawn centred.
            for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
                View window = WindowManagerGlobal.getInstance().getRootView(name);
                // This is an identity check: any root view other than this activity's decor view
                // is drawn as a popup.
                boolean popup = window != decor;
                window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, popup ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY));
                window.layout(0, 0, 480, window.getMeasuredHeight());
                // A popup measured 300 pixels tall starts at (800 - 300) / 2 = 250, so it sits in
                // the middle of the picture.
                int top = popup ? (800 - window.getMeasuredHeight()) / 2 : 0;
                canvas.translate(0, top);
                window.draw(canvas);
                // Undoing the shift puts the next root view back at the top of the picture.
                canvas.translate(0, -top);
            }
            File file = new File("target", "launcher-" + screen + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("wrote " + file);
        }
        server.stop();
    }
}
