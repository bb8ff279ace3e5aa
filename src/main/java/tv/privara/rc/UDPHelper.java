package tv.privara.rc;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

/**
 * Helper for sending & receiving data via UDP
 */
public class UDPHelper {
    private static final String TAG = UDPHelper.class.getSimpleName();

    public static final int STB_AVAILABLE_MESSAGE = 0;

    private static final int SEND_PORT = 9994;
    private static final int RECEIVE_PORT = 9995;
    private static final String HELLO = "{\"hello\" : -1}";

    // time, after which we should once again send hello message
    private static final int SEND_INTERVAL = 1000;

    private final Context mContext; // application context

    /**
     * Volatile because start and stop set it on the caller's thread while the receive thread reads
     * it.
     */
    private volatile Handler mStbAvailableHandler = null; // handler for new STBs
    /**
     * Synchronized because the receive thread adds to it while other threads copy or clear it.
     */
    private Set<StbModel> mAvailableStb = Collections.synchronizedSet(new HashSet<StbModel>());

    private DatagramSocket mSocket = null; // socket for receiving data

    private HandlerThread mSendThread; // thread for sending hello messages
    private Handler mSendHandler;

    public UDPHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Returns a copy, so callers can iterate without holding the set's lock.
     */
    public List<StbModel> getAvailableStbs() {
        return new ArrayList<>(mAvailableStb);
    }

    // receive data thread runnable
    private Runnable mReceiveRunnable = new Runnable() {
        @Override
        public void run() {
            // If the receive port is already bound, the thread logs the error and exits without
            // retrying. If stop ran before this thread got here, it binds nothing and exits.
            DatagramSocket socket; // this thread's own socket: a later start sets mSocket anew
            try {
                synchronized (UDPHelper.this) {
                    if (mStbAvailableHandler == null) {
                        return;
                    }
                    socket = mSocket = new DatagramSocket(RECEIVE_PORT);
                }
            } catch (SocketException e) {
                Log.e(TAG, "udp receive thread error: " + e);
                return;
            }
            Log.i(TAG, "udp receive thread start");
            // The loop ends only when stop closes the socket. The blocked receive then throws, and
            // the next check sees that the socket is closed.
            while (!socket.isClosed()) {
                // Datagrams longer than 1024 bytes are cut off, usually fail JSON parsing and are
                // dropped.
                byte[] buf = new byte[1024];
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(packet); // receiving data here
                    String message = new String(packet.getData(), 0, packet.getLength());
                    String ip = packet.getAddress().getHostAddress();

                    Log.i(TAG, "received udp: " + message);

                    StbModel stbModel = null;
                    try {
                        stbModel = new StbModel(message);
                        stbModel.setIpAddress(ip);
                    } catch (JSONException e) {
                        // just ignore corrupted data
                    }

                    // if data is valid and new to application, then send it to all active handlers
                    if (stbModel != null && !TextUtils.isEmpty(stbModel.getMacaddr()) && !mAvailableStb.contains(stbModel)) {
                        // stop closes, clears and nulls under the same lock, so nothing is added after it
                        synchronized (UDPHelper.this) {
                            if (mStbAvailableHandler != null) {
                                mAvailableStb.add(stbModel);
                                mStbAvailableHandler.sendEmptyMessage(STB_AVAILABLE_MESSAGE);
                            }
                        }
                    }
                } catch (IOException e) {
                    Log.i(TAG, "udp receive thread stop: " + e);
                }
            }

            socket.close();
        }
    };

    // thread for periodically sending hello messages to other network devices
    private Runnable mSendHelloRunnable = new Runnable() {
        @Override
        public void run() {
            // Sends the first hello immediately, then one every SEND_INTERVAL ms until stop
            // removes the callback.
            sendHello();
            mSendHandler.postDelayed(this, SEND_INTERVAL);
        }
    };

    public void start(Handler stbAvailableHandler) {
        mStbAvailableHandler = stbAvailableHandler;
        // start receiving threads
        new Thread(mReceiveRunnable, "UDP receive thread").start();

        mSendThread = new HandlerThread("UDP send thread");
        mSendThread.start();
        mSendHandler = new Handler(mSendThread.getLooper());
        mSendHandler.post(mSendHelloRunnable);
    }

    // clear all lingering active handlers and exit from threads
    public synchronized void stop() {
        // Closing the socket is what unblocks receive and ends the receive thread.
        if (mSocket != null && !mSocket.isClosed()) {
            mSocket.close();
        }
        mSendHandler.removeCallbacks(mSendHelloRunnable);
        mSendThread.quit();

        mAvailableStb.clear();
        mStbAvailableHandler = null;
    }

    // send message, hello it's name
    private void sendHello() {
        try {
            send(HELLO);
            Log.i(TAG, "udp hello message sent: " + HELLO);
        } catch (IOException e) {
            e.printStackTrace(); // we just ignore exception here, maybe problem with network
        }
    }

    // broadcast the message to the local network
    private void send(String msg) throws IOException {
        DatagramSocket clientSocket = new DatagramSocket();
        try {
            clientSocket.setBroadcast(true);
            byte[] sendData = msg.getBytes();
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, getBroadcastAddress(), SEND_PORT);
            clientSocket.send(sendPacket);
        } finally {
            clientSocket.close();
        }
    }

    // broadcast - address to which all devices in current network will receive message
    // we compute it by inverting subnet mask and add it to ip address
    InetAddress getBroadcastAddress() throws IOException {
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();
        // Without DHCP info, falls back to the limited broadcast address.
        if (dhcp == null) {
            return InetAddress.getByName("255.255.255.255");
        }

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; ++k)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }
}
