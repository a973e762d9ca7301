/*
 * Runs the library, logged in as files_a, against one server shared by the class, with wire peers
 * on the other side exchanging bitmaps, voice messages and main photos through the server's HTTP
 * file service. Most tests give the library a listener that writes "ok" or "failed: ..." into
 * result[0], and awaitResult runs the main looper until that is set. Recording and playback go
 * through Robolectric's MediaRecorder and MediaPlayer shadows. The test writes the recorder's
 * output file itself, registers media info for player paths, and moves the looper clock with
 * idleFor so delayed posts run. A custom recorder shadow that throws checks that a failing
 * recorder is released and the failure reported.
 */
package imsdk.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import app.audio2.AudioCache;
import app.audio2.AudioFile;
import app.im.bridge.AudioPlayer;
import app.im.bridge.AudioRecordManager;
import app.image.ImageCache;
import app.image.ImageFile;
import app.message.user.UserMessage;
import app.storage.CodecUtils;
import app.storage.NotificationCenter;
import imsdk.TestSupport;
import imsdk.WirePeer;
import imsdk.data.mainphoto.IMSDKMainPhoto;
import sdkcore.im.protocol.CommandId;
import stub.chat.StubChatServer;

/** Jobs 9, 10, 13: bitmaps, voice messages and main photos over the file service (the library is "files_a"). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilesTest {
    /**
     * The server is started once, by the first loginA call that finds the field null, and every
     * later test reuses it.
     */
    private static StubChatServer server;
    /**
     * This is files_a's uid as the server knows it; peers need it to address messages to the
     * library user.
     */
    private static long uidA;
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * A one-element array lets the anonymous listeners write the result. JUnit builds a new
     * instance for each test, so it starts at null.
     */
    private final String[] result = new String[1];

    @Before
    public void loginA() throws Exception {
        if (server == null) {
            server = TestSupport.startServer();
            // files_a is registered over the wire first so its uid is known before the library
            // logs in under the same id and password.
            try (WirePeer a = WirePeer.login(server.tcpPort(), "files_a", "secret1")) {
                uidA = a.uid;
            }
        }
        // The library is set up again only when it is logged out or logged in as another user, and
        // the server properties are re-pointed first so init uses this server.
        if (!IMMyself.isLogined() || !"files_a".equals(IMMyself.getCustomUserID())) {
            System.setProperty("imsdk.server", "127.0.0.1:" + server.tcpPort());
            System.setProperty("imsdk.files", "http://127.0.0.1:" + server.httpPort());
            assertTrue(IMMyself.init(RuntimeEnvironment.getApplication(), TestSupport.APP_KEY, "files_a"));
            IMMyself.setPassword("secret1");
            IMMyself.login(false, 0, null);
            TestSupport.await(IMMyself::isLogined, 10);
        }
        Thread.sleep(1100); // one send a second
    }

    /**
     * This listener records every progress value and turns the outcome into "ok" or "failed: "
     * plus the error.
     */
    private IMMyself.OnActionProgressListener progressListener(List<Double> progress) {
        return new IMMyself.OnActionProgressListener() {
            @Override public void onSuccess() { result[0] = "ok"; }
            @Override public void onFailure(String error) { result[0] = "failed: " + error; }
            @Override public void onProgress(double p) { progress.add(p); }
        };
    }

    private String awaitResult() {
        // This waits up to 20 s, idling the main looper, for whichever callback sets result[0].
        TestSupport.await(() -> result[0] != null, 20);
        return result[0];
    }

    /**
     * Fetches a stored file's raw bytes from the file service by its id.
     */
    private static byte[] download(String fid) throws Exception {
        return new URL("http://127.0.0.1:" + server.httpPort() + "/file/get/" + fid).openStream().readAllBytes();
    }

    /** Runs the main looper with the clock moved on, for the code's delayed posts (recorder file poll, player). */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void bitmapBothWaysWithProgress() throws Exception {
        List<Double> sent = new ArrayList<>();
        List<Double> received = new CopyOnWriteArrayList<>();
        Bitmap[] bitmap = new Bitmap[1];
        IMMyself.setOnReceiveBitmapListener(new IMMyself.OnReceiveBitmapListener() {
            @Override public void onReceiveBitmapMessage(String msgId, String from, long time) { heard.add("message " + from); }
            @Override public void onReceiveBitmapProgress(double p, String msgId, String from, long time) { received.add(p); }
            @Override public void onReceiveBitmap(Bitmap b, String msgId, String from, long time) { bitmap[0] = b; heard.add("bitmap " + from); }
        });
        try (WirePeer b = WirePeer.login(server.tcpPort(), "files_b1", "secret2")) {
            // The image is a 40x30 solid red PNG decoded to a Bitmap, so the received file's size
            // can be checked.
            Bitmap photo = BitmapFactory.decodeByteArray(TestSupport.png(40, 30, Color.RED), 0, TestSupport.png(40, 30, Color.RED).length);
            IMMyself.sendBitmap(photo, "files_b1", 20, progressListener(sent));
            assertEquals("ok", awaitResult());
            // The last progress value must be exactly 1.0, and the first two must rise and stay
            // below 1, so the send reports at least three values.
            assertEquals(1.0, sent.get(sent.size() - 1), 0);
            assertTrue(sent.toString(), sent.get(0) < sent.get(1) && sent.get(1) < 1.0);
            JSONObject push = b.nextPush(CommandId.IM_PUSH_CMD_IM_USER_MSG, 5);
            // The pushed message has type 3, and its msgcontent is itself a JSON string that
            // carries the fileID.
            assertEquals(3, push.getInt("msgtype"));
            byte[] file = download(new JSONObject(push.getString("msgcontent")).getString("fileID"));
            Bitmap got = BitmapFactory.decodeByteArray(file, 0, file.length);
            // The downloaded file keeps the sender's 40x30 size.
            assertEquals(40, got.getWidth());
            assertEquals(30, got.getHeight());

            // The peer's reply is a 20x10 blue PNG, uploaded first and then sent as type 3 with
            // its fileID, width and height.
            String fid = TestSupport.upload(server, TestSupport.png(20, 10, Color.BLUE));
            b.call(CommandId.IM_CMD_IM_SEND_USER_MSG, "msgtype", 3, "touid", uidA,
                    "msgcontent", new JSONObject().put("fileID", fid).put("width", 20).put("height", 10).toString());
            TestSupport.await(() -> bitmap[0] != null, 15);
            // For one incoming bitmap the library first reports the message and then the decoded
            // bitmap.
            assertEquals("[message files_b1, bitmap files_b1]", heard.toString());
            assertEquals(1.0, received.get(received.size() - 1), 0);
            assertEquals(20, bitmap[0].getWidth());
            assertEquals(Color.BLUE, bitmap[0].getPixel(5, 5));
        }
        // Clearing the listener keeps later tests from writing into this test's arrays.
        IMMyself.setOnReceiveBitmapListener(null);
    }

    @Test
    public void voiceRecordedSentReceivedAndPlayed() throws Exception {
        // These bytes become the recorded file, and the test compares them with what the peer can
        // download.
        byte[] amr = "#!AMR\n recorded voice frames".getBytes(StandardCharsets.US_ASCII);
        try (WirePeer b = WirePeer.login(server.tcpPort(), "files_b2", "secret2")) {
            assertTrue(IMMyself.startRecording("files_b2"));
            // Robolectric's recorder writes nothing: the test writes the file the code told it to write.
            try (FileOutputStream out = new FileOutputStream(shadowOf(recorder()).getOutputPath())) {
                out.write(amr);
            }
            IMMyself.stopRecording(true, 10, new IMMyself.OnActionListener() {
                @Override public void onSuccess() { result[0] = "ok"; }
                @Override public void onFailure(String error) { result[0] = "failed: " + error; }
            });
            // Moving the clock 300 ms lets the code's delayed poll of the recorder file run.
            idleFor(300);
            assertEquals("ok", awaitResult());
            JSONObject push = b.nextPush(CommandId.IM_PUSH_CMD_IM_USER_MSG, 5);
            // Voice messages use type 2, and the content names the AMR_NB format and the uploaded
            // file's id.
            assertEquals(2, push.getInt("msgtype"));
            JSONObject content = new JSONObject(push.getString("msgcontent"));
            assertEquals("AMR_NB", content.getString("format"));
            // The uploaded voice is byte for byte what the test wrote to the recorder's path.
            assertArrayEquals(amr, download(content.getString("fileID")));

            UserMessage[] voice = new UserMessage[1];
            // The library announces a received voice message on the "IMReceiveAudio" notification,
            // with the UserMessage as its argument.
            NotificationCenter.getInstance().addObserver("IMReceiveAudio", (o, arg) -> voice[0] = (UserMessage) arg);
            byte[] reply = "#!AMR\n reply frames".getBytes(StandardCharsets.US_ASCII);
            String fid = TestSupport.upload(server, reply);
            b.call(CommandId.IM_CMD_IM_SEND_USER_MSG, "msgtype", 2, "touid", uidA, "msgcontent",
                    new JSONObject().put("fileID", fid).put("durationInMilliSeconds", 1500).put("format", "AMR_NB").toString());
            TestSupport.await(() -> voice[0] != null, 15);
            assertEquals("files_b2", voice[0].senderId);
            // After receipt the audio cache holds the downloaded bytes under the sender's file id.
            assertArrayEquals(reply, AudioCache.getInstance().getAudioFile(fid).data);

            String path = AudioCache.getInstance().getAudioFile(fid).getLocalFullPath();
            // Tells the shadow player that this path lasts 1500 ms, so completion comes after 1500
            // ms of looper time.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1500, 0));
            boolean[] done = new boolean[1];
            assertTrue(AudioPlayer.getInstance().play(voice[0], player -> done[0] = true));
            // The short step runs the player's posted start, and the 1500 ms step plays to the end
            // so the completion listener fires.
            idleFor(10);
            idleFor(1500);
            assertTrue(done[0]);
        }
    }

    /** The recorder of the recording in progress. */
    private static MediaRecorder recorder() throws Exception {
        // Reads AudioRecordManager's private tasks list by reflection and takes its first entry as
        // the recording in progress. Renaming either field breaks this helper.
        Field tasks = AudioRecordManager.class.getDeclaredField("tasks");
        tasks.setAccessible(true);
        Object task = ((List<?>) tasks.get(AudioRecordManager.getInstance())).get(0);
        Field recorder = task.getClass().getDeclaredField("recorder");
        recorder.setAccessible(true);
        return (MediaRecorder) recorder.get(task);
    }

    @Test
    public void mainPhotoBySizeAndByTimeThenLocal() throws Exception {
        // A 64x48 solid green PNG is the photo that b sets as its main photo.
        byte[] photo = TestSupport.png(64, 48, Color.GREEN);
        try (WirePeer b = WirePeer.login(server.tcpPort(), "files_b3", "secret2")) {
            // baseinfo is the Base64 of a JSON object whose "p" holds the uploaded photo's file
            // id.
            b.call(CommandId.IM_CMD_USER_SET_INFO, "baseinfo", CodecUtils.base64Encode("{\"p\":\"" + TestSupport.upload(server, photo) + "\"}"));
        }
        // Nothing is cached for this size before the request.
        assertNull(IMSDKMainPhoto.getLocalData("files_b3", 32, 24));
        List<Double> progress = new CopyOnWriteArrayList<>();
        byte[][] bytes = new byte[1][];
        IMSDKMainPhoto.request("files_b3", 32, 24, photoListener(progress, bytes));
        assertEquals("ok", awaitResult());
        // The listener receives exactly the bytes that were uploaded.
        assertArrayEquals(photo, bytes[0]);
        assertEquals(1.0, progress.get(progress.size() - 1), 0);
        assertTrue(progress.stream().allMatch(p -> p >= 0 && p <= 1));
        // After the request the same size can be read from the local cache, and it still shows
        // green.
        assertEquals(Color.GREEN, IMSDKMainPhoto.getLocalData("files_b3", 32, 24).getPixel(1, 1));

        // result[0] and the progress list are reset so the second request is judged on its own
        // callbacks.
        result[0] = null;
        progress.clear();
        IMSDKMainPhoto.request("files_b3", 20, photoListener(progress, bytes));
        assertEquals("ok", awaitResult());
        assertArrayEquals(photo, bytes[0]);
        assertEquals(1.0, progress.get(progress.size() - 1), 0);
        // The lookup with no size returns the full 64-pixel-wide photo.
        assertEquals(64, IMSDKMainPhoto.getLocalData("files_b3").getWidth());
    }

    private IMSDKMainPhoto.OnBitmapRequestProgressListener photoListener(List<Double> progress, byte[][] bytes) {
        return new IMSDKMainPhoto.OnBitmapRequestProgressListener() {
            @Override public void onProgress(double p) { progress.add(p); }
            // A success that comes without a bitmap is recorded as "no bitmap", so the "ok" checks
            // also prove a bitmap arrived.
            @Override public void onSuccess(Bitmap bitmap, byte[] data) { bytes[0] = data; result[0] = bitmap == null ? "no bitmap" : "ok"; }
            @Override public void onFailure(String error) { result[0] = "failed: " + error; }
        };
    }

    @Test
    public void errors() throws Exception {
        List<Double> progress = new ArrayList<>();
        // The id "bad id!" holds a space, and the call must report the code's exact text for that
        // case.
        IMMyself.sendBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "bad id!", 10, progressListener(progress));
        assertEquals("failed: customUserID不得包含空格", awaitResult());
        // The code has no check for a null bitmap: the call throws before anything is stored or sent.
        assertThrows(NullPointerException.class, () -> IMMyself.sendBitmap(null, "files_b4", 10, progressListener(progress)));

        result[0] = null;
        IMSDKMainPhoto.request("bad id!", 32, 32, photoListener(progress, new byte[1][]));
        assertEquals("failed: customUserID不得包含空格", awaitResult());
        result[0] = null;
        IMSDKMainPhoto.request("files_nobody", 32, 32, photoListener(progress, new byte[1][]));
        // The user files_nobody was never registered, so only the failure prefix is checked.
        assertTrue(awaitResult().startsWith("failed"));

        try (WirePeer b = WirePeer.login(server.tcpPort(), "files_b4", "secret2")) {
            // A main photo that names a file the service does not have fails with "Illegal
            // FileID", and nothing is cached for that user.
            b.call(CommandId.IM_CMD_USER_SET_INFO, "baseinfo", CodecUtils.base64Encode("{\"p\":\"nosuchfile\"}"));
        }
        result[0] = null;
        IMSDKMainPhoto.request("files_b4", 10, photoListener(progress, new byte[1][]));
        assertEquals("failed: Illegal FileID", awaitResult());
        assertNull(IMSDKMainPhoto.getLocalData("files_b4"));
    }

    /** A completion listener that plays the next voice message, and then one that stops. */
    @Test
    public void playbackListenerPlaysTheNextOrStops() throws Exception {
        // Builds a voice file in the cache and saves it locally, so playback needs no server.
        AudioFile audio = AudioCache.getInstance().createAudioFile(null);
        audio.data = "#!AMR\n next frames".getBytes(StandardCharsets.US_ASCII);
        audio.saveFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getLocalFullPath()), new ShadowMediaPlayer.MediaInfo(1500, 0));
        UserMessage voice = new UserMessage();
        voice.type = UserMessage.MessageType.Audio;
        // The message's fileID is the cache's own file name, which ties it to the file just saved.
        voice.rawContent = new JSONObject().put("fileID", audio.fileName).toString();
        int[] played = new int[1];
        assertTrue(AudioPlayer.getInstance().play(voice, new MediaPlayer.OnCompletionListener() {
            @Override public void onCompletion(MediaPlayer player) {
                // The first completion plays the same message again with this same listener, and
                // the second stops the player, so played ends at 2.
                if (++played[0] == 1) {
                    AudioPlayer.getInstance().play(voice, this);
                } else {
                    AudioPlayer.getInstance().stop();
                }
            }
        }));
        // Each round covers one playback: a short step to start it and 1500 ms to finish it.
        for (int i = 0; i < 2; i++) {
            idleFor(10);
            idleFor(1500);
        }
        assertEquals(2, played[0]);
    }

    /** A device's recorder fails to start when the microphone is busy, and to stop on a very short recording. */
    @Implements(MediaRecorder.class)
    public static class FailingRecorder extends ShadowMediaRecorder {
        /**
         * These statics are shared by every shadow instance. failStart makes start throw, and last
         * keeps the most recent recorder that was started.
         */
        static boolean failStart;
        static FailingRecorder last;

        @Implementation
        protected void start() {
            // last is set before the possible throw, so the test can inspect a recorder whose
            // start failed.
            last = this;
            if (failStart) {
                throw new RuntimeException("start failed");
            }
            super.start();
        }

        @Implementation
        protected void stop() {
            // stop always throws, which simulates the failure a very short recording causes.
            throw new RuntimeException("stop failed");
        }
    }

    @Test
    @Config(shadows = FailingRecorder.class)
    public void recorderThatFailsIsReleasedAndTheFailureReported() throws Exception {
        FailingRecorder.failStart = true;
        // A start that throws makes startRecording return false, and the recorder must end up
        // released.
        assertFalse(IMMyself.startRecording("files_b5"));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, FailingRecorder.last.getState());

        FailingRecorder.failStart = false;
        assertTrue(IMMyself.startRecording("files_b5"));
        // An empty output file is created so stopping gets as far as the recorder's stop call,
        // which then throws.
        new FileOutputStream(FailingRecorder.last.getOutputPath()).close();
        IMMyself.stopRecording(true, 10, new IMMyself.OnActionListener() {
            @Override public void onSuccess() { result[0] = "ok"; }
            @Override public void onFailure(String error) { result[0] = "failed: " + error; }
        });
        // This is checked right after the call, without awaiting, so the failure is reported
        // before stopRecording returns.
        assertEquals("failed: IMSDK Error", result[0]);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, FailingRecorder.last.getState());
    }

    /** New voice files and photos each get a name of their own and save the bytes they hold; a photo id the cache refuses finds no photo. */
    @Test
    public void newCacheFilesKeepTheirNamesAndBytes() throws Exception {
        byte[] one = "#!AMR\n one".getBytes(StandardCharsets.US_ASCII);
        // Two voice files made from different bytes get different names.
        AudioFile first = AudioCache.getInstance().createAudioFile(one);
        AudioFile second = AudioCache.getInstance().createAudioFile("#!AMR\n two".getBytes(StandardCharsets.US_ASCII));
        assertNotEquals(first.fileName, second.fileName);
        assertTrue(first.saveFile());
        assertArrayEquals(one, Files.readAllBytes(Paths.get(first.getLocalFullPath())));

        ImageFile red = ImageCache.getInstance().saveBitmap(BitmapFactory.decodeByteArray(TestSupport.png(8, 8, Color.RED), 0, TestSupport.png(8, 8, Color.RED).length));
        ImageFile blue = ImageCache.getInstance().saveBitmap(BitmapFactory.decodeByteArray(TestSupport.png(8, 8, Color.BLUE), 0, TestSupport.png(8, 8, Color.BLUE).length));
        assertNotEquals(red.name, blue.name);
        assertTrue(red.saveFile());
        assertTrue(blue.saveFile());
        // The saved image is checked with a tolerance of 8 on the red channel, because JPEG may
        // shift pixel values.
        assertEquals(255, Color.red(BitmapFactory.decodeFile(red.getLocalFullPath()).getPixel(4, 4)), 8); // a JPEG

        try (WirePeer b = WirePeer.login(server.tcpPort(), "files_b5", "secret2")) {
            // The photo id here is 61 characters long, and requesting this user's photo must end
            // in a failure.
            b.call(CommandId.IM_CMD_USER_SET_INFO, "baseinfo", CodecUtils.base64Encode("{\"p\":\"" + "f".repeat(61) + "\"}"));
        }
        IMSDKMainPhoto.request("files_b5", 32, 32, photoListener(new ArrayList<>(), new byte[1][]));
        assertTrue(awaitResult().startsWith("failed"));
    }
}
