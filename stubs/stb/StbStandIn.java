/*
 * Backs RemoteControlTest as well as manual runs. Each WebSocket text message is also added to the
 * public received queue, which tests poll. The hello thread replies with the same bytes built once
 * in the constructor, whatever the datagram holds.
 */
package stb;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the set-top box, a device that is not rebuilt here. It runs a WebSocket server on
 * 127.0.0.1:9993 that prints every message it receives, and answers each hello datagram that comes
 * to port 9994 with its own {"macaddr": ..., "vendor": ...}, sent to the sender's address on port
 * 9995. Arguments: MAC address and vendor.
 */
public class StbStandIn extends WebSocketServer {
    private static final int PORT = 9993;
    private static final int HELLO_PORT = 9994;
    private static final int REPLY_PORT = 9995;

    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final byte[] mReply;
    private DatagramSocket mHelloSocket;

    public StbStandIn(String macaddr, String vendor) {
        super(new InetSocketAddress("127.0.0.1", PORT));
        mReply = String.format("{\"macaddr\": \"%s\", \"vendor\": \"%s\"}", macaddr, vendor).getBytes();
    }

    public static void main(String[] args) throws Exception {
        new StbStandIn(args.length > 0 ? args[0] : "02:00:00:00:00:01", args.length > 1 ? args[1] : "StandIn").open();
        System.out.println("STB stand-in: WebSocket on 127.0.0.1:" + PORT + ", hello on port " + HELLO_PORT);
    }

    /**
     * Starts both servers and returns once the WebSocket server takes connections. They run until
     * the process ends: Java-WebSocket 1.3.0's stop() leaves the port bound.
     */
    public void open() throws IOException, InterruptedException {
        mHelloSocket = new DatagramSocket(HELLO_PORT);
        new Thread(this::answerHellos, "STB hello thread").start();
        start();
        while (true) {
            try (Socket probe = new Socket("127.0.0.1", PORT)) {
                return;
            } catch (IOException e) {
                Thread.sleep(10);
            }
        }
    }

    private void answerHellos() {
        byte[] buf = new byte[1024];
        while (!mHelloSocket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                mHelloSocket.receive(packet);
                System.out.println("hello from " + packet.getAddress().getHostAddress() + ": " + new String(buf, 0, packet.getLength()));
                mHelloSocket.send(new DatagramPacket(mReply, mReply.length, packet.getAddress(), REPLY_PORT));
            } catch (IOException e) {
                // the socket was closed
            }
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println("received: " + message);
        received.add(message);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }
}
