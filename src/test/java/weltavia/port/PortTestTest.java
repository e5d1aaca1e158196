package weltavia.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.junit.Test;

import weltavia.Services;

public class PortTestTest {
    @Test
    public void listeningPortOpensClosedPortIsRefusedAndFullPortTimesOut() throws Exception {
        try (ServerSocket listening = new ServerSocket(0)) {
            int closed = Services.freePort();
            // a thread each: the common pool may have a single thread
            Executor pool = r -> new Thread(r).start();
            CompletableFuture<String> none = CompletableFuture.supplyAsync(() -> run("port=" + closed), pool);
            CompletableFuture<String> silent = CompletableFuture.supplyAsync(PortTestTest::fullBacklog, pool);
            // One option lists two ports, space-separated: one open and one refused.
            String out = run("port=" + listening.getLocalPort() + " " + closed);

            // One of the two ports fails, which gives 50; the refused port gives 100 of its own.
            assertEquals(50.0, Services.number(out, "port.failure"), 0);
            assertEquals(100.0, Services.number(out, "port.refused"), 0);
            assertTrue(out.contains("&ttype=1&loss=50&"));
            assertEquals(100.0, Services.number(none.get(), "port.failure"), 0);
            assertEquals(100.0, Services.number(silent.get(), "port.timedout"), 0);
        }
    }

    /** A port whose full accept queue drops further connects, so they time out (after 200 ms). */
    private static String fullBacklog() {
        InetAddress local = InetAddress.getLoopbackAddress();
        // A backlog of 1, and nothing ever accepts, so a and b stay queued.
        try (ServerSocket full = new ServerSocket(0, 1, local); Socket a = new Socket(); Socket b = new Socket()) {
            a.connect(new InetSocketAddress(local, full.getLocalPort()));
            b.connect(new InetSocketAddress(local, full.getLocalPort()));
            // The 200 ms timeout keeps this run short next to the others' 2000.
            return run("port=" + full.getLocalPort(), "timeout=200");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String run(String ports) {
        return run(ports, "timeout=2000");
    }

    private static String run(String ports, String timeout) {
        try {
            return Services.agent("weltavia.port.PortTest", "host=127.0.0.1", ports, "duration=1", "interval=20000", timeout);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
