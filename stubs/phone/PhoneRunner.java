/*
 * Drives the app under Robolectric the way a phone user would. run turns typed lines into touches,
 * menu clicks and preference changes, and RemoteControlTest calls the same static helpers. The
 * Wi-Fi DhcpInfo it sets is a fixed loopback value, not read from any network.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import tv.privara.rc.KeyView;
import tv.privara.rc.MainActivity;
import tv.privara.rc.R;
import tv.privara.rc.SettingsActivity;

/**
 * Stand-in for the phone: it starts the app's launcher activity in Robolectric, the app's host
 * here, sets the Wi-Fi DhcpInfo to this machine's loopback and turns typed lines into touches.
 * JUnitCore runs it through exec:java (see README); surefire does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneRunner {
    private ActivityController<MainActivity> mMain;
    private ActivityController<SettingsActivity> mSettings;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        setLoopbackDhcpInfo();
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        Map<String, KeyView> keys = keys(mMain.get());
        System.out.println("keys on screen: " + String.join(" ", keys.keySet()));
        System.out.println("type a key (and the milliseconds to hold it), settings, choose N, ip ADDRESS, back or quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("settings")) {
                mSettings = openSettings(mMain);
                pass(2000);
                ListPreference stbs = stbPreference(mSettings.get());
                for (int i = 0; i < stbs.getEntries().length; i++) {
                    System.out.println(i + ": " + stbs.getEntries()[i] + " (" + stbs.getEntryValues()[i] + ")");
                }
            } else if (words[0].equals("choose")) {
                choose(stbPreference(mSettings.get()), Integer.parseInt(words[1]));
            } else if (words[0].equals("ip")) {
                EditTextPreference ip = (EditTextPreference) mSettings.get().findPreference(mSettings.get().getString(R.string.pref_manual_ip));
                ip.setText(words[1]);
            } else if (words[0].equals("back")) {
                back(mSettings, mMain);
            } else if (keys.containsKey(words[0].toUpperCase())) {
                press(keys.get(words[0].toUpperCase()), words.length > 1 ? Long.parseLong(words[1]) : 100);
            } else if (!words[0].isEmpty()) {
                System.out.println("unknown: " + line);
            }
        }
        mMain.pause().stop().destroy();
    }

    /** 127.0.0.1 with netmask 255.0.0.0, packed with the first octet in the low byte. */
    public static void setLoopbackDhcpInfo() {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0x000000ff;
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    /** The screen's keys by name, in layout order. */
    public static Map<String, KeyView> keys(Activity activity) {
        Map<String, KeyView> keys = new LinkedHashMap<>();
        addKeys(activity.getWindow().getDecorView(), keys);
        return keys;
    }

    private static void addKeys(View view, Map<String, KeyView> keys) {
        if (view instanceof KeyView) {
            keys.put(ReflectionHelpers.getField(view, "mKey"), (KeyView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                addKeys(((ViewGroup) view).getChildAt(i), keys);
            }
        }
    }

    /** A finger on the key for the given time, then lifted. */
    public static void press(View key, long millis) throws InterruptedException {
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        pass(millis);
        key.dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, 1, 1, 0));
        pass(10);
    }

    /** Lets time pass on this machine and on Robolectric's clock, running the main looper. */
    public static void pass(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** The menu's Settings item, then the screen it starts in front of the main screen. */
    public static ActivityController<SettingsActivity> openSettings(ActivityController<MainActivity> main) {
        shadowOf(main.get()).clickMenuItem(R.id.settings);
        main.pause();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        main.stop();
        return settings;
    }

    public static ListPreference stbPreference(SettingsActivity settings) {
        return (ListPreference) settings.findPreference(settings.getString(R.string.pref_stb));
    }

    /** What a tap on choice N of the open list does. */
    public static void choose(ListPreference list, int n) {
        // Unlike a tap in the real ListPreference dialog, which calls callChangeListener before
        // setValue, this sets the value directly, so a preference change listener never sees or
        // vetoes it.
        String value = list.getEntryValues()[n].toString();
        list.setValue(value);
        System.out.println("chose " + list.getEntries()[n]);
    }

    public static void back(ActivityController<SettingsActivity> settings, ActivityController<MainActivity> main) {
        settings.pause();
        main.restart().resume();
        settings.stop().destroy();
    }
}
