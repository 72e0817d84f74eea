/*
 * Drives the page bridge of a Robolectric-built MainActivity against loopback TCP peers and reads
 * each outcome from the WebView's last loaded URL. Calls carry JSON with ip, port and msgs, an
 * array of hex strings; replies are expected as androidReceiveCustomProtocolMsgResponse with the
 * reply in hex, failures as androidReceiveCustomProtocolError('socket').
 */
package com.jalsaren.foodmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.DeviceStub;

@RunWith(RobolectricTestRunner.class)
public class CustomProtocolTest {
    private static final String PAGE = "file:///android_asset/index.html";
    private static final String ERROR = "javascript:androidReceiveCustomProtocolError('socket')";

    private WebView webView;
    private MainActivity bridge;

    @Before
    public void startApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView_home);
        // The bridge comes from the WebView's registered interfaces, so the tests call the same
        // object page scripts would.
        bridge = (MainActivity) shadowOf(webView).getJavascriptInterface("Android");
    }

    private void send(int port, String msgs) {
        bridge.sendCustomProtocolMsgs("{\"ip\": \"127.0.0.1\", \"port\": " + port + ", \"msgs\": " + msgs + "}");
    }

    private String pageAfterIdle() {
        // Runs every queued main-looper task first, since the tests expect page updates to arrive
        // through that queue.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void sendsEachPacketAndHandsEachReplyToThePageInOrder() throws IOException {
        // Port 0 lets the stub pick a free port; it echoes each request up to ETX, so each
        // expected reply equals the hex that was sent.
        DeviceStub device = new DeviceStub(0);
        Thread thread = new Thread(device);
        thread.setDaemon(true);
        thread.start();

        send(device.getPort(), "[\"0241424303\", \"02444503\"]");

        // runOneTask runs a single queued task, so each assertion pins the page state after
        // exactly one reply and so proves the order.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("javascript:androidReceiveCustomProtocolMsgResponse('0241424303')", shadowOf(webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("javascript:androidReceiveCustomProtocolMsgResponse('02444503')", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void bytesFrom0x80GoOutAndComeBackUnchanged() throws Exception {
        byte[] request = new byte[4];
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread thread = new Thread(() -> {
                try (Socket socket = peer.accept()) {
                    new DataInputStream(socket.getInputStream()).readFully(request);
                    // Reading exactly four bytes and echoing them checks both the outgoing and the
                    // incoming hex conversion of 0x80 and 0xff, which are negative as Java bytes.
                    socket.getOutputStream().write(request);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            thread.start();

            send(peer.getLocalPort(), "[\"0280ff03\"]");
            thread.join();
        }

        assertArrayEquals(new byte[] {0x02, (byte) 0x80, (byte) 0xff, 0x03}, request);
        assertEquals("javascript:androidReceiveCustomProtocolMsgResponse('0280ff03')", pageAfterIdle());
    }

    @Test
    public void jsonWithoutIpSendsNothing() {
        bridge.sendCustomProtocolMsgs("{\"port\": 1, \"msgs\": [\"0203\"]}");

        assertEquals(PAGE, pageAfterIdle());
    }

    @Test
    public void refusedConnectionReachesThePageAsSocketError() throws IOException {
        int port;
        // Binding and then closing a socket leaves a loopback port that most likely has no
        // listener, so connecting to it is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }

        send(port, "[\"0203\"]");

        assertEquals(ERROR, pageAfterIdle());
    }

    @Test
    public void peerClosingBeforeEtxReachesThePageAsSocketError() throws IOException {
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    // The peer accepts and closes at once, so the connection ends without any
                    // reply bytes.
                    peer.accept().close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }).start();

            send(peer.getLocalPort(), "[\"0203\"]");
        }

        assertEquals(ERROR, pageAfterIdle());
    }
}
