/*
 * Stand-in for the device that the app talks to over its custom protocol: a plain TCP peer,
 * not the real device. It listens on 127.0.0.1 at the given port (0 picks a free one) and, on
 * each connection, reads each request up to and including ETX (0x03) and writes it back
 * unchanged as the reply, until the app closes the connection.
 *
 * Run: java stubs/DeviceStub.java <port>
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class DeviceStub implements Runnable {
    private static final int ETX = 0x03;

    private final ServerSocket server;

    public DeviceStub(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                ByteArrayOutputStream request = new ByteArrayOutputStream();
                int read;
                while ((read = in.read()) != -1) {
                    request.write(read);
                    if (read == ETX) {
                        out.write(request.toByteArray());
                        out.flush();
                        request.reset();
                    }
                }
            } catch (IOException e) {
                System.err.println("Device stand-in: " + e);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        DeviceStub device = new DeviceStub(Integer.parseInt(args[0]));
        System.out.println("Device stand-in listening on 127.0.0.1:" + device.getPort());
        device.run();
    }
}
