/*
 * Sends remote key press and release events to the chosen set-top box as JSON text over WebSocket,
 * all on one HandlerThread. Each message opens its own connection to the IP read from shared
 * preferences, sends once and closes. A press posts a runnable that re-posts itself every 300 ms,
 * so the press repeats until a release or resetMessages removes it. start must run before any key
 * call, since mHandler is created there.
 */
package tv.privara.rc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Helper for sending messages with websockets
 */
public class WebSocketHelper {
    private static final String TAG = WebSocketHelper.class.getSimpleName();

    private static final int PORT = 9993;

    // timeout for connection to other "unknown" device in network
    private static final int CONNECT_TIMEOUT = 200;

    // headers are same for all connections
    private static final Map<String, String> HEADERS = Collections.unmodifiableMap(new HashMap<String, String>() {{
        // Sub-protocol header sent in every connection handshake.
        put("Sec-WebSocket-Protocol", "snowflake-notify");
    }});

    // interval for resending press message while button is held
    private static final long SEND_PRESS_INTERVAL = 300;

    /**
     * The key fills %s; type P marks a press and R a release, so key "OK" gives
     * {"key":"OK","type":"P"}.
     */
    private static final String BUTTON_PRESS_MESSAGE = "{\"key\":\"%s\",\"type\":\"P\"}";
    private static final String BUTTON_RELEASE_MESSAGE = "{\"key\":\"%s\",\"type\":\"R\"}";

    private final Context mContext; // application context

    /**
     * A single looper runs all sends in the order they were posted and keeps the blocking connects
     * off the caller's thread.
     */
    private HandlerThread mThread; // all connections should be done on separate thread
    private Handler mHandler;


    public WebSocketHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public void start() {
        mThread = new HandlerThread("WebSocket thread");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    public void stop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // quitSafely still runs messages that are already due, such as a queued release,
            // before the looper stops, while quit drops every pending message.
            mThread.quitSafely();
        } else {
            mThread.quit();
        }
    }

    public WebSocketClient createClient() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String ip = prefs.getString(mContext.getString(R.string.pref_stb), null);
        // When no box is chosen or the manual-entry choice is stored, the address comes from the
        // manual IP preference instead.
        if (ip == null || ip.equals(mContext.getString(R.string.settings_choose_stb_manual))) {
            ip = prefs.getString(mContext.getString(R.string.pref_manual_ip), null);
        }
        return create(ip);
    }


    public WebSocketClient create(String ip) {
        URI uri;
        try {
            uri = new URI("ws", null, ip, PORT, null, null, null);
        } catch (URISyntaxException e) {
            // A null client makes connectBlocking in send throw, which send's catch turns into a
            // logged failure.
            return null;
        }
        return new WebSocketClient(uri, new Draft_17(), HEADERS, CONNECT_TIMEOUT) {
            @Override
            public void onOpen(ServerHandshake handshakedata) {
                Log.i(TAG, "connection open");
            }

            @Override
            public void onMessage(String message) {
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.i(TAG, "connection close:  code " + code + " " + reason + " " + remote);
            }

            @Override
            public void onError(Exception ex) {
                Log.w(TAG, ex.toString());
                ex.printStackTrace();
            }
        };
    }

    /**
     * Returns false on any exception, including a failed connect or a null client, and true once
     * the message is handed to the client.
     */
    private boolean send(String message) {
        WebSocketClient client = null;
        try {
            client = createClient();
            // Blocks the handler thread until the handshake ends, so later posted messages wait
            // behind this one.
            client.connectBlocking();

            client.send(message);
        } catch (Exception e) {
            Log.w(TAG, "failed to send message: " + message + " to " + (client != null ? client.getURI() : " null "));
            e.printStackTrace();
            return false;
        } finally {
            // Runs on success and failure alike, so no connection outlives its single message.
            if (client != null) client.close();
        }
        return true;
    }

    private void sendKeyPress(String key) {
        String message = String.format(BUTTON_PRESS_MESSAGE, key);
        send(message);
    }

    private void sendKeyRelease(String key) {
        String message = String.format(BUTTON_RELEASE_MESSAGE, key);
        send(message);
    }

    public void onKeyPressed(final String key) {
        // Cancels an earlier press repeat first, so only one key repeats at a time.
        resetMessages();
        mSendPressRunnable = new Runnable() {
            @Override
            public void run() {
                // Re-posting before sending keeps the repeat alive even when a send fails. A key
                // held for about 1 s sends at 0, 300, 600 and 900 ms if each send is quick, and
                // later if a send blocks longer.
                mHandler.postDelayed(this, SEND_PRESS_INTERVAL);
                sendKeyPress(key);
            }
        };
        mHandler.post(mSendPressRunnable);
    }

    private Runnable mSendPressRunnable;
    private Runnable mSendReleaseRunnable;

    public void onKeyReleased(final String key) {
        // Stops the press repeat before the release is queued, so no press goes out after it.
        resetMessages();
        mSendReleaseRunnable = new Runnable() {
            @Override
            public void run() {
                sendKeyRelease(key);
            }
        };
        mHandler.post(mSendReleaseRunnable);
    }

    /**
     * Stops resending of the pending key press message
     */
    public void resetMessages() {
        // Only the press repeat is removed; a queued release still runs.
        mHandler.removeCallbacks(mSendPressRunnable);
    }
}
