package weltavia.dnsns;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.CompletableFuture;

import org.junit.Test;

import weltavia.Services;

public class DnsTestTest {
    @Test
    public void nameGivesAddressAddressGivesNameAndDeadSecondServerFails() throws Exception {
        Services.dnsmasq();
        CompletableFuture<String> ptr = CompletableFuture.supplyAsync(() -> run("name=" + Services.ADDRESS));
        // Nothing answers port 53 on 127.0.0.2: dnsmasq binds only 127.0.0.1.
        CompletableFuture<String> dead = CompletableFuture.supplyAsync(
                () -> run("name=" + Services.NAME, "host2=127.0.0.2", "timeout=2000"));
        String a = run("name=" + Services.NAME);

        assertEquals(Services.ADDRESS, Services.field(a, "RESULTS ", "dnsns.nsrslt"));
        // The PTR name is its wire form made printable: each label length byte shows as '.'.
        assertEquals("." + Services.NAME + ".", Services.field(ptr.get(), "RESULTS ", "dnsns.nsrslt"));
        assertEquals(100.0, Services.number(dead.get(), "dnsns.failure2"), 0);
    }

    private static String run(String... options) {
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
