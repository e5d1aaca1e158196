package weltavia.capacity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

import weltavia.Services;

public class CapacityTestTest {
    @Test
    public void measuresDownloadAndUploadCapacity() throws Exception {
        // server[0] is the HTTP port and server[1] the capacity UDP port.
        int[] server = Services.testServer();
        // A rate at the server's own limit (2,500,000 bytes/s) ends the search as a lower bound.
        CompletableFuture<String> limited = CompletableFuture.supplyAsync(() -> run(server[0], server[1],
                "capacity_udpinitialbandwidth=2400", "capacity_doupload=no"));
        String out = run(server[0], server[1], "capacity_udpinitialbandwidth=100", "capacity_udpmaxbandwidth=150",
                "capacity_udpmaxubandwidth=100", "capacity_uploadwait=0");

        assertTrue(out, Services.number(out, "capacity.dcapacity") > 0);
        assertTrue(out, Services.number(out, "capacity.ucapacity") > 0);
        double qos = Services.number(out, "capacity.qos");
        assertTrue(out, qos > 0 && qos <= 100);
        for (String list : new String[] {"detail.dms", "detail.dby", "detail.ums", "detail.uby", "detail.dtg", "detail.utg"}) {
            assertTrue(list, Services.field(out, "DETAILS ", list).length() > 0);
        }

        String top = limited.get();
        assertTrue(top, top.contains("limited by server config (server permits max bandwidth of 2500000)"));
        // The limit is in bytes a second and dmaxbandwidth in bits: 8 x 2,500,000 = 20,000,000.
        assertEquals(8 * 2500000.0, Services.number(top, "capacity.dmaxbandwidth"), 0);
        assertTrue(top, Services.number(top, "capacity.dcapacity") > 0);
    }

    @Test
    public void noServerLeavesCapacitiesZero() throws Exception {
        int silent;
        try (DatagramSocket s = new DatagramSocket()) {
            // The socket closes on leaving the block, so nothing answers this port.
            silent = s.getLocalPort();
        }
        String out = run(Services.freePort(), silent, "capacity_doupload=no");

        // The HTTP port from freePort has no listener either, so the connect fails.
        assertTrue(out, out.contains("Download connect failure"));
        assertEquals(0, Services.number(out, "capacity.dcapacity"), 0);
        assertEquals(0, Services.number(out, "capacity.ucapacity"), 0);
    }

    @Test
    public void allDataLostEndsTheSearch() throws Exception {
        // Answers the connect and drops every data request, as a firewall that passes only the connect does.
        try (DatagramSocket server = new DatagramSocket()) {
            // The thread ends when the socket closes at the end of the try: receive throws, and
            // the catch swallows it.
            new Thread(() -> {
                try {
                    DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
                    while (true) {
                        // Every datagram but the connect is read and dropped.
                        server.receive(p);
                        ByteBuffer in = ByteBuffer.wrap(p.getData());
                        // The connect is a 10-byte datagram whose first short is 0x204, followed
                        // by a long the reply echoes.
                        if (p.getLength() == 10 && in.getShort() == 0x204) {
                            // The reply's fields add up to 2 + 8 + 20 + 8 + 8 + 4 = 50 bytes.
                            ByteBuffer reply = ByteBuffer.allocate(50).putShort((short) 0x205).putLong(in.getLong())
                                    .put(new byte[20]).putLong(2500000).putLong(20000000).putInt(5000);
                            server.send(new DatagramPacket(reply.array(), 50, p.getSocketAddress()));
                        }
                    }
                } catch (Exception closed) {
                }
            }).start();
            // 1000 bytes/s is one packet a second; the halved rate is less than one.
            String out = run(Services.freePort(), server.getLocalPort(), "capacity_doupload=no",
                    "capacity_udpinitialbandwidth=1", "capacity_losswait=0");

            assertTrue(out, out.contains("Final reading"));
            assertEquals(0, Services.number(out, "capacity.dcapacity"), 0);
        }
    }

    private static String run(int httpPort, int udpPort, String... options) {
        // Five fixed arguments, then the options, which can override them.
        String[] args = new String[5 + options.length];
        args[0] = "weltavia.capacity.CapacityTest";
        args[1] = "mss.host=127.0.0.1";
        args[2] = "mss.httpport=" + httpPort;
        args[3] = "mss.capacity.port=" + udpPort;
        args[4] = "capacity_testtime=2000";
        System.arraycopy(options, 0, args, 5, options.length);
        try {
            return Services.agent(args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
