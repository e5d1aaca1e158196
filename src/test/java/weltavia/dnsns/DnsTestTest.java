package weltavia.dnsns;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.CompletableFuture;

import org.junit.Test;

import weltavia.Services;

public class DnsTestTest {
    @Test
    public void nameGivesAddressAddressGivesNameAndDeadSecondServerFails() throws Exception {
        Services.dnsmasq();
        // Each run is an agent JVM of its own, so the four lookups run at once.
        CompletableFuture<String> ptr = CompletableFuture.supplyAsync(() -> run("name=" + Services.ADDRESS));
        // A name with three dots that is no address: the trailing dot of a full name.
        CompletableFuture<String> dot = CompletableFuture.supplyAsync(() -> run("name=" + Services.NAME + "."));
        // Nothing answers port 53 on 127.0.0.2: dnsmasq binds only 127.0.0.1.
        CompletableFuture<String> dead = CompletableFuture.supplyAsync(
                () -> run("name=" + Services.NAME, "host2=127.0.0.2", "host3=127.0.0.1", "timeout=2000"));
        // The plain name lookup runs on this thread while the others run.
        String a = run("name=" + Services.NAME);

        assertEquals(Services.ADDRESS, Services.field(a, "RESULTS ", "dnsns.nsrslt"));
        assertEquals(0.0, Services.number(a, "dnsns.failure"), 0);
        assertEquals(Services.ADDRESS, Services.field(dot.get(), "RESULTS ", "dnsns.nsrslt"));
        // The PTR name is its wire form made printable: each label length byte shows as '.'.
        assertEquals("." + Services.NAME + ".", Services.field(ptr.get(), "RESULTS ", "dnsns.nsrslt"));
        // Only the silent second server fails, at 100 percent.
        assertEquals(100.0, Services.number(dead.get(), "dnsns.failure2"), 0);
        // The silent second server fails alone: every round still runs, the servers around it answer.
        assertEquals("0,0,0", Services.field(dead.get(), "DETAILS ", "detail.failure"));
        assertEquals("0,0,0", Services.field(dead.get(), "DETAILS ", "detail.failure3"));
    }

    private static String run(String... options) {
        // Five fixed arguments, then the options: one round of one second with one RTT test.
        String[] args = new String[options.length + 5];
        args[0] = "weltavia.dnsns.DnsTest";
        args[1] = "host=127.0.0.1";
        args[2] = "duration=1";
        args[3] = "interval=20000";
        args[4] = "rttnumtests=1";
        System.arraycopy(options, 0, args, 5, options.length);
        try {
            return Services.agent(args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
