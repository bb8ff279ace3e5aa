/*
 * Runs MainActivity, SettingsActivity and the helpers under Robolectric against one StbStandIn,
 * checking that touched keys arrive as JSON press and release messages over WebSocket and that UDP
 * discovery fills the settings list. Each test starts with loopback DHCP info and an empty
 * received queue. Time moves with PhoneRunner.pass, which sleeps in real time and idles the main
 * looper, so network threads and posted main-thread work both advance.
 */
package tv.privara.rc;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import phone.PhoneRunner;
import stb.StbStandIn;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
    private static final String OK_PRESS = "{\"key\":\"OK\",\"type\":\"P\"}";
    private static final String OK_RELEASE = "{\"key\":\"OK\",\"type\":\"R\"}";

    private final Context mApp = RuntimeEnvironment.getApplication();
    private static StbStandIn sStb;

    @BeforeClass
    public static void startStb() throws Exception {
        sStb = new StbStandIn("02:00:00:00:00:01", "StandIn");
        sStb.open();
    }

    @Before
    public void setUp() {
        PhoneRunner.setLoopbackDhcpInfo();
        // Clears messages a previous test left, so they are not counted as this test's presses.
        sStb.received.clear();
    }

    private void setPreference(int key, String value) {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString(mApp.getString(key), value).commit();
    }

    /** Lets up to five seconds pass, until done. */
    private static void passUntil(BooleanSupplier done) throws InterruptedException {
        // 500 steps of 10 ms give the five seconds. It returns at the first true check and never
        // fails by itself, leaving that to the assertion after it.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            PhoneRunner.pass(10);
        }
    }

    private static int tint(KeyView key) {
        return ((PorterDuffColorFilter) key.getColorFilter()).getColor();
    }

    @Test
    public void heldKeyIsTintedAndSendsPressesThenOneRelease() throws Exception {
        setPreference(R.string.pref_manual_ip, "127.0.0.1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Map<String, KeyView> keys = PhoneRunner.keys(main);
        assertEquals("[POWER, MENU, BACK, VOLUP, UP, CHUP, LEFT, OK, RIGHT, VOLDOWN, DOWN, CHDOWN, 1, 2, 3, 4, 5, 6, 7, 8, 9, MUTE, 0]", keys.keySet().toString());
        KeyView ok = keys.get("OK");

        // A 700 ms hold must repeat the press at least twice and show the pressed tint while down,
        // then turn white again and send one release.
        ok.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        PhoneRunner.pass(700);
        assertEquals(mApp.getColor(R.color.colorButtonPressed), tint(ok));
        ok.dispatchTouchEvent(MotionEvent.obtain(0, 700, MotionEvent.ACTION_UP, 1, 1, 0));
        PhoneRunner.pass(10);
        assertEquals(0xffffffff, tint(ok));

        int presses = 0;
        String message;
        // Counts presses until the first other message. If nothing comes within five seconds, poll
        // gives null and equals throws, which fails the test.
        while ((message = sStb.received.poll(5, SECONDS)).equals(OK_PRESS)) {
            presses++;
        }
        assertTrue("presses: " + presses, presses >= 2);
        assertEquals(OK_RELEASE, message);
        assertNull(sStb.received.poll(500, MILLISECONDS));
    }

    @Test
    public void keysWithoutAddressOrDisabledSendNothingAndTheAppGoesOn() throws Exception {
        // No IP preference is set yet, so the MENU press has nowhere to go. The test waits for the
        // second WebSocketHelper log line, the failed release, rather than for a fixed time.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        PhoneRunner.press(PhoneRunner.keys(main.get()).get("MENU"), 10);
        passUntil(() -> ShadowLog.getLogsForTag("WebSocketHelper").size() >= 2);
        assertEquals("failed to send message: {\"key\":\"MENU\",\"type\":\"R\"} to  null ", ShadowLog.getLogsForTag("WebSocketHelper").get(1).msg);
        setPreference(R.string.pref_manual_ip, "127.0.0.1");
        // Built with enabled false, so pressing and releasing it must send nothing. This holds
        // only if the OK press below is the very next message queued.
        KeyView disabled = new KeyView(main.get(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.key, "mute").addAttribute(R.attr.enabled, "false").build());
        disabled.setPressed(true);
        disabled.setPressed(false);
        PhoneRunner.press(PhoneRunner.keys(main.get()).get("OK"), 10);
        assertEquals(OK_PRESS, sStb.received.poll(5, SECONDS));
        assertEquals(OK_RELEASE, sStb.received.poll(5, SECONDS));
    }

    @Test
    public void createClientTakesManualIpUnlessAnStbIsChosen() {
        // createClient is called without start, only to read the host it picks: the manual IP
        // while pref_stb is unset or the manual label, and the chosen STB's IP otherwise.
        WebSocketHelper helper = new WebSocketHelper(mApp);
        setPreference(R.string.pref_manual_ip, "127.0.0.2");
        assertEquals("127.0.0.2", helper.createClient().getURI().getHost());
        setPreference(R.string.pref_stb, mApp.getString(R.string.settings_choose_stb_manual));
        assertEquals("127.0.0.2", helper.createClient().getURI().getHost());
        setPreference(R.string.pref_stb, "127.0.0.3");
        assertEquals("127.0.0.3", helper.createClient().getURI().getHost());
    }

    @Test
    public void settingsListsFoundStbAndChoosingItPointsKeysAtIt() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<SettingsActivity> settings = PhoneRunner.openSettings(main);
        ListPreference stbs = PhoneRunner.stbPreference(settings.get());
        // Waits for discovery to add an entry beside the manual one. Labels are vendor then MAC
        // and values are the IP, as updateStbList builds them.
        passUntil(() -> stbs.getEntries().length >= 2);
        assertEquals("[StandIn 02:00:00:00:00:01, Manual]", Arrays.toString(stbs.getEntries()));
        assertEquals("[127.0.0.1, Manual]", Arrays.toString(stbs.getEntryValues()));

        PhoneRunner.choose(stbs, 0);
        PhoneRunner.back(settings, main);
        PhoneRunner.press(PhoneRunner.keys(main.get()).get("OK"), 10);
        assertEquals(OK_PRESS, sStb.received.poll(5, SECONDS));
        assertEquals(OK_RELEASE, sStb.received.poll(5, SECONDS));
    }

    @Test
    public void corruptMacLessAndRepeatedRepliesAddNothing() throws Exception {
        final int[] available = {0};
        UDPHelper udp = new UDPHelper(mApp);
        udp.start(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                available[0]++;
            }
        });
        // Waits for the server's own reply first, so the count is one before the bad replies go
        // out.
        passUntil(() -> available[0] > 0);
        try (DatagramSocket socket = new DatagramSocket()) {
            // Not JSON, no macaddr, an empty macaddr and no vendor: none of these may add an STB.
            for (String reply : new String[]{"{corrupt", "{\"vendor\": \"V\"}", "{\"macaddr\": \"\", \"vendor\": \"V\"}", "{\"macaddr\": \"M\"}"}) {
                socket.send(new DatagramPacket(reply.getBytes(), reply.length(), InetAddress.getLoopbackAddress(), 9995));
            }
        }
        // Leaves 1.5 s for the helper to read these and any repeat of the server's reply, which
        // must not add a second entry.
        PhoneRunner.pass(1500);
        assertEquals(1, udp.getAvailableStbs().size());
        udp.stop();
        // Checked after stop: exactly one message reached the handler, for the first real reply.
        assertEquals(1, available[0]);
    }
}
