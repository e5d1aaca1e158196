package weltavia.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

import weltavia.Services;

public class PortTestTest {
    @Test
    public void listeningPortOpensAndClosedPortIsRefused() throws Exception {
        try (ServerSocket listening = new ServerSocket(0)) {
            int closed = Services.freePort();
            CompletableFuture<String> none = CompletableFuture.supplyAsync(() -> run("port=" + closed));
            String out = run("port=" + listening.getLocalPort() + " " + closed);

            assertEquals(50.0, Services.number(out, "port.failure"), 0);
            assertEquals(100.0, Services.number(out, "port.refused"), 0);
            assertTrue(out.contains("&ttype=1&loss=50&"));
            assertEquals(100.0, Services.number(none.get(), "port.failure"), 0);
        }
    }

    private static String run(String ports) {
        try {
            return Services.agent("weltavia.port.PortTest", "host=127.0.0.1", ports, "duration=1", "interval=20000", "timeout=2000");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
