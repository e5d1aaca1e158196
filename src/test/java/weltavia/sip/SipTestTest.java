package weltavia.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;

import weltavia.Services;

public class SipTestTest {
    @Test
    public void answeredOverUdpAndTcpLostWithoutServerAndCancelsARingingCallAndClosesADroppedConnection() throws Exception {
        Kamailio.start();
        // A cached pool gives each task its own thread. answer never returns until the socket
        // closes, so a fixed pool could starve the agent runs.
        ExecutorService pool = Executors.newCachedThreadPool();
        try (DatagramSocket bob = new DatagramSocket(0, InetAddress.getLoopbackAddress());
                ServerSocket dropping = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            register(bob);
            pool.execute(() -> answer(bob));
            int closed = Services.freePort();
            CompletableFuture<String> tcp = CompletableFuture.supplyAsync(() -> run("port=5060", "type=tcp"), pool);
            CompletableFuture<String> none = CompletableFuture.supplyAsync(() -> run("port=" + closed), pool);
            CompletableFuture<String> call = CompletableFuture.supplyAsync(() -> run("port=5060", "sendto=bob@127.0.0.1:5060"), pool);
            // Starts accepting on dropping while the dropped run connects to it;
            // closesDroppedConnection closes that server itself.
            CompletableFuture<Boolean> hungUp = CompletableFuture.supplyAsync(() -> closesDroppedConnection(dropping), pool);
            CompletableFuture<String> dropped = CompletableFuture.supplyAsync(() -> run("port=" + dropping.getLocalPort(), "type=tcp"), pool);
            String udp = run("port=5060");

            for (String out : Arrays.asList(udp, tcp.get())) {
                assertTrue(out, Services.number(out, "sip.rlatency") > 0);
                assertTrue(out, Services.number(out, "sip.olatency") > 0);
                assertTrue(out, Services.number(out, "sip.ilatency") > 0);
                assertEquals(out, 0.0, Services.number(out, "sip.loss"), 0);
                assertTrue(out, out.contains("&ttype=7&loss=0&"));
            }
            assertEquals(100.0, Services.number(none.get(), "sip.loss"), 0);
            assertTrue(call.get(), Services.number(call.get(), "sip.clatency") > 0);
            assertEquals(call.get(), 0.0, Services.number(call.get(), "sip.loss"), 0);
            assertTrue(dropped.get(), hungUp.get());
        } finally {
            // Interrupts the agent runs still going; answer ends when the try closes bob's socket.
            pool.shutdownNow();
        }
    }

    /** Registers the callee bob, who needs no password, with the socket's own address. */
    private static void register(DatagramSocket bob) throws IOException {
        // After connect, send needs no address in the packet, and only datagrams from 5060 are
        // received.
        bob.connect(InetAddress.getLoopbackAddress(), 5060);
        bob.setSoTimeout(5000);
        String address = "127.0.0.1:" + bob.getLocalPort();
        send(bob, "REGISTER sip:127.0.0.1 SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP " + address + ";branch=z9hG4bK-bob\r\n"
                + "Max-Forwards: 70\r\n"
                + "From: <sip:bob@127.0.0.1>;tag=bob\r\n"
                + "To: <sip:bob@127.0.0.1>\r\n"
                + "Call-ID: bob-register\r\n"
                + "CSeq: 1 REGISTER\r\n"
                + "Contact: <sip:bob@" + address + ">\r\n"
                + "Expires: 300\r\n"
                + "Content-Length: 0\r\n\r\n");
        String response = receive(bob);
        assertTrue(response, response.startsWith("SIP/2.0 200 "));
        bob.setSoTimeout(0);
    }

    /**
     * Ends the first SIP connection after its first bytes, then closes the server; true when the
     * client closes its side at once.
     */
    private static boolean closesDroppedConnection(ServerSocket server) {
        // An accept that waits over 20 s, or a client that keeps its side open over 5 s, ends in
        // SocketTimeoutException and gives false.
        try (ServerSocket s = server) {
            s.setSoTimeout(20000);
            while (true) {
                try (Socket connection = s.accept()) {
                    InputStream in = connection.getInputStream();
                    // the listening check connects and closes without a byte
                    if (in.read() < 0) continue;
                    // Sends FIN, and the loop then reads until the client closes its side too.
                    connection.shutdownOutput();
                    connection.setSoTimeout(5000);
                    while (in.read() >= 0) { }
                    return true;
                }
            }
        } catch (SocketTimeoutException open) {
            return false;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Rings on each INVITE; a CANCEL gets 200 and its INVITE 487. Returns when the socket closes. */
    private static void answer(DatagramSocket bob) {
        String invite = null;
        try {
            while (true) {
                String request = receive(bob);
                if (request.startsWith("INVITE ")) {
                    invite = request;
                    reply(bob, invite, "180 Ringing");
                } else if (request.startsWith("CANCEL ")) {
                    reply(bob, request, "200 OK");
                    reply(bob, invite, "487 Request Terminated");
                }
            }
        } catch (IOException closed) {
        }
    }

    private static void reply(DatagramSocket bob, String request, String status) throws IOException {
        StringBuilder response = new StringBuilder("SIP/2.0 " + status + "\r\n");
        for (String line : request.split("\r\n")) {
            // The To line gets bob's tag, and Via, From, Call-ID and CSeq are copied, so the
            // response matches its request's transaction.
            if (line.startsWith("To:")) response.append(line + ";tag=bob\r\n");
            else if (line.matches("(Via|From|Call-ID|CSeq):.*")) response.append(line + "\r\n");
        }
        send(bob, response + "Content-Length: 0\r\n\r\n");
    }

    private static void send(DatagramSocket socket, String message) throws IOException {
        byte[] data = message.getBytes("UTF-8");
        socket.send(new DatagramPacket(data, data.length));
    }

    private static String receive(DatagramSocket socket) throws IOException {
        // 65535 is the largest UDP datagram, so no SIP message is cut.
        DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
        socket.receive(packet);
        // getLength counts only the bytes received, not the whole buffer.
        return new String(packet.getData(), 0, packet.getLength(), "UTF-8");
    }

    private static String run(String... options) {
        List<String> args = new ArrayList<String>(Arrays.asList("weltavia.sip.SipTest", "host=127.0.0.1",
                "userid=" + Kamailio.USER, "passid=" + Kamailio.PASSWORD, "duration=1", "interval=30000", "rttnumtests=1"));
        args.addAll(Arrays.asList(options));
        try {
            return Services.agent(args.toArray(new String[0]));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
