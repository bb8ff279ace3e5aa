/*
 * Keeps the STB choice list in step with UDP discovery. A UDPHelper is started in onResume and
 * stopped in onPause, and each STB_AVAILABLE_MESSAGE it posts makes the handler rebuild the
 * ListPreference from getAvailableStbs. onResume also rebuilds the list before discovery starts,
 * so the manual option is there before any STB answers.
 */
package tv.privara.rc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import java.util.List;

/**
 * Settings: choose one of the STBs found in the network, or the manually entered IP address
 */
public class SettingsActivity extends PreferenceActivity {
    private UDPHelper mUdpHelper;
    private ListPreference mStbPreference;

    // rebuilds the list of STBs each time the UDP helper finds a new one
    private final Handler mStbAvailableHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == UDPHelper.STB_AVAILABLE_MESSAGE) {
                updateStbList();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        mStbPreference = (ListPreference) findPreference(getString(R.string.pref_stb));
        mUdpHelper = new UDPHelper(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateStbList();
        mUdpHelper.start(mStbAvailableHandler);
    }

    @Override
    protected void onPause() {
        mUdpHelper.stop();
        super.onPause();
    }

    // found STBs (label: vendor and MAC, value: IP), then the manual option
    private void updateStbList() {
        List<StbModel> stbs = mUdpHelper.getAvailableStbs();
        // One slot more than the STBs found, for the manual entry at the end; with none found,
        // both arrays hold only that entry.
        CharSequence[] entries = new CharSequence[stbs.size() + 1];
        CharSequence[] values = new CharSequence[stbs.size() + 1];
        for (int i = 0; i < stbs.size(); i++) {
            StbModel stb = stbs.get(i);
            entries[i] = stb.getVendor() + " " + stb.getMacaddr();
            values[i] = stb.getIpAddress();
        }
        // Label and value are the same manual string. The test of createClient shows that a
        // pref_stb equal to it is treated like no choice, so the manual IP is used.
        entries[stbs.size()] = values[stbs.size()] = getString(R.string.settings_choose_stb_manual);
        mStbPreference.setEntries(entries);
        mStbPreference.setEntryValues(values);
    }
}
