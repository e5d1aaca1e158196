package weltavia.ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

import org.junit.Test;

import weltavia.Services;

public class PingTestTest {
    /** duration=1 and interval=20000 give 3 pings a run. */
    private static final int PINGS = 3;
    /** duration=1 and interval=59 give 1016 pings, more than 1000. */
    private static final int MANY = 1016;

    /**
     * Runs four ping agents against loopback at once and checks each one's losses and reply count.
     */
    @Test
    public void tcpAndIcmpAnswerAndASilentUdpPortLosesAll() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        try (ServerSocket listening = new ServerSocket(0, 50, local);
             DatagramSocket silent = new DatagramSocket(0, local)) {
            // a thread each: the common pool may have a single thread, busy with other tests
            Executor pool = r -> new Thread(r).start();
            CompletableFuture<String> icmp = CompletableFuture.supplyAsync(() -> run("icmp", 0), pool);
            // The bound socket reads nothing and never replies, so every UDP ping waits out its
            // timeout.
            CompletableFuture<String> udp = CompletableFuture.supplyAsync(() -> run("udp", silent.getLocalPort()), pool);
            // a closed port refuses at once, which is the host's answer
            int closed = Services.freePort();
            // Interval 59 against a refused port gives many quick replies, enough to pass index
            // 999.
            CompletableFuture<String> many = CompletableFuture.supplyAsync(() -> run("tcp", closed, 59), pool);
            String tcp = run("tcp", listening.getLocalPort());

            assertAllAnswered(tcp);
            assertAllAnswered(icmp.get());
            String lost = udp.get();
            assertEquals(100.0, Services.number(lost, "ping.loss"), 0);
            assertEquals(PINGS, count(lost, "&ttype=0&loss=100&ms="));
            // every reply keeps its own slot, past index 999 too
            assertEquals(MANY, Services.field(many.get(), "DETAILS ", "detail.loss").split(",").length);
        }
    }

    private static void assertAllAnswered(String out) {
        assertEquals(out, 0.0, Services.number(out, "ping.loss"), 0);
        assertTrue(out, Services.number(out, "ping.avglatency") >= 0);
        assertEquals(out, PINGS, count(out, "&ttype=0&loss=0&ms="));
    }

    private static int count(String out, String text) {
        // The limit -1 keeps trailing empty parts, so a match at the very end still counts: "xAyA"
        // split on "A" gives 3 parts, so 2 matches.
        return out.split(Pattern.quote(text), -1).length - 1;
    }

    private static String run(String protocol, int port) {
        return run(protocol, port, 20000);
    }

    private static String run(String protocol, int port, int interval) {
        try {
            return Services.agent("weltavia.ping.PingTest", "host=127.0.0.1", "protocol=" + protocol, "port=" + port,
                    "duration=1", "interval=" + interval);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
