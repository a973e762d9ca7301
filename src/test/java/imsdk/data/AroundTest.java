/*
 * Tests the library's nearby-users feature against the server. It places 30 wire peers at known
 * positions east of a fixed point, logs the library user in, and feeds a position through
 * Robolectric's LocationManager shadow. The first test checks the page sizes, the nearest-first
 * order, the stored coordinates and the state moving from Updating to Normal to ReachEnd. The
 * second test checks failures when logged out and when no position arrives. Peers and the library
 * login come from RelationsTest's helpers, and the Pages listener carries each result back to the
 * polling test thread.
 */
package imsdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import imsdk.TestSupport;
import imsdk.WirePeer;
import imsdk.data.around.IMMyselfAround;
import sdkcore.im.protocol.CommandId;

/** Job 21: the library user A sees the WirePeers placed around it, 28 a page, nearest first. */
@RunWith(RobolectricTestRunner.class)
public class AroundTest {
    /**
     * This is the library user's simulated position. Every peer shares its latitude and sits
     * further east.
     */
    private static final double LON = 121.47, LAT = 31.23;

    /**
     * Turns on the GPS and network providers before the library asks for updates. It returns the
     * shadow so a test can see the registered listeners and push a position.
     */
    private ShadowLocationManager locations() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadow = shadowOf(manager);
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadow.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return shadow;
    }

    @Test
    public void updateAndPages() throws Exception {
        List<WirePeer> peers = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            WirePeer peer = RelationsTest.peer("near_" + i);
            // Peer i sits at LON + 0.001 * (i + 1), so near_0 is at 121.471 and near_29 at
            // 121.500. Distance grows with i, and the expected order is near_0 through near_29.
            peer.call(CommandId.IM_CMD_LOCATION_QUERY, "xpos", LON + 0.001 * (i + 1), "ypos", LAT, "type", 0);
            peers.add(peer);
        }
        RelationsTest.login("near_me");
        ShadowLocationManager shadow = locations();
        Pages r = new Pages();
        IMMyselfAround.update(r);
        // The position is simulated only after the library has registered a listener, because a
        // position sent earlier would reach no one.
        TestSupport.await(() -> !shadow.getLocationUpdateListeners().isEmpty(), 10);
        assertEquals(IMMyselfAround.State.Updating, IMMyselfAround.getState());
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLongitude(LON);
        here.setLatitude(LAT);
        shadow.simulateLocation(here);
        TestSupport.await(() -> r.done, 15);
        // The first page holds 28 of the 30 peers: near_0 through near_27.
        assertEquals(28, r.users.size());
        assertEquals("near_0", r.users.get(0));
        assertEquals("near_27", r.users.get(27));
        assertEquals(IMMyselfAround.State.Normal, IMMyselfAround.getState());
        // Stored locations follow the same order, and the first one keeps the exact coordinates
        // that near_0 reported.
        IMUserLocation first = IMMyselfAround.getAllUserLocations().get(0);
        assertEquals("near_0", first.getCustomUserID());
        assertEquals(LON + 0.001, first.getLongitude(), 1e-9);
        assertEquals(LAT, first.getLatitude(), 1e-9);

        Pages next = new Pages();
        IMMyselfAround.nextPage(next);
        TestSupport.await(() -> next.done, 15);
        assertEquals(List.of("near_28", "near_29"), next.users);
        // getAllUsers gathers both pages: 28 + 2 = 30.
        assertEquals(30, IMMyselfAround.getAllUsers().size());
        assertEquals(30, IMMyselfAround.getAllUserLocations().size());
        assertEquals(IMMyselfAround.State.ReachEnd, IMMyselfAround.getState());
        Pages end = new Pages();
        IMMyselfAround.nextPage(end);
        // This is checked without awaiting, so once the state is ReachEnd, nextPage reports
        // failure before it returns.
        assertEquals("Already Reach The End.", end.error);
        for (WirePeer peer : peers) {
            peer.close();
        }
    }

    /** Not logged in: update and nextPage fail; logged in but no position in 10 s: update fails. Each failure leaves the state Normal. */
    @Test
    public void errors() throws Exception {
        // While logged out, only a non-null error is checked for both calls, not its text.
        RelationsTest.logout();
        Pages r = new Pages();
        IMMyselfAround.update(r);
        TestSupport.await(() -> r.done, 5);
        assertFalse(r.error == null);
        Pages p = new Pages();
        IMMyselfAround.nextPage(p);
        TestSupport.await(() -> p.done, 5);
        assertFalse(p.error == null);
        assertEquals(IMMyselfAround.State.Normal, IMMyselfAround.getState());

        RelationsTest.login("near_nowhere");
        // The providers are on, but no position is ever simulated.
        locations();
        Pages none = new Pages();
        IMMyselfAround.update(none);
        // idleFor moves the looper clock 11 s forward, past the 10 s wait for a position, and runs
        // the delayed posts that come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        TestSupport.await(() -> none.done, 5);
        // This is the exact text the code reports when no position arrived.
        assertEquals("无法获取经纬度信息", none.error);
        assertEquals(IMMyselfAround.State.Normal, IMMyselfAround.getState());
        // A failed update leaves the user list empty.
        assertTrue(IMMyselfAround.getAllUsers().isEmpty());
    }

    /**
     * The fields are volatile because the callbacks may run on another thread while await polls.
     * done is written last in each callback, so users or error is already set when done reads
     * true.
     */
    static final class Pages implements IMMyselfAround.OnIMSDKAroundActionListener {
        volatile boolean done;
        volatile List<String> users;
        volatile String error;

        public void onSuccess(ArrayList<String> cachedUsers) { users = cachedUsers; done = true; }
        public void onFailure(String e) { error = e; done = true; }
    }
}
