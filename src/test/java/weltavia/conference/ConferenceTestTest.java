package weltavia.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

import myspeedserver.rta.AgentTest;
import weltavia.Services;
import weltavia.sip.Kamailio;

public class ConferenceTestTest {
    @Test
    public void measuresRttSrvSipVideoAndFirewall() throws Exception {
        int httpPort = Services.testServer()[0];
        Services.dnsmasq();
        Kamailio.start();
        // Two free TCP port numbers start the two port pairs of testports; items are joined by
        // '+'.
        int tcp = Services.freePort(), udp = Services.freePort();
        String out = Services.agent("weltavia.conference.ConferenceTest", "mss.host=127.0.0.1", "mss.httpport=" + httpPort,
                "conference_dns=127.0.0.1", "conference_service=sip", "conference_proto=udp", "conference_domain=" + Services.DOMAIN,
                "conference_dodnsandsip=yes", "conference_dovid=yes", "conference_dofw=yes",
                "conference_frames1=48", "conference_frames2=48", "conference_frames3=48",
                "testports=" + tcp + "/" + (tcp + 1) + "/tcp/2/a+" + udp + "/" + (udp + 1) + "/udp/2/b");

        assertTrue(out, out.contains("dns srv favoured host 127.0.0.1 on port 5060"));
        assertTrue(out, out.contains("REGISTER response SIP/2.0"));
        assertTrue(out, Services.number(out, "conference.rttmin") >= 1);
        assertTrue(out, Services.number(out, "conference.dlatency") >= 0);
        assertTrue(out, Services.number(out, "conference.slatency") >= 0);
        assertEquals(out, 100.0, Services.number(out, "conference.pass"), 0);
        for (int stream = 1; stream <= 3; stream++) {
            // Each of the three streams sends 48 frames over loopback, and none may be lost.
            assertEquals(out, 0.0, Services.number(out, "conference.loss" + stream), 0);
            assertTrue(out, Services.number(out, "conference.jitter" + stream) >= 0);
        }
    }

    @Test
    public void lostStreamAndPortTheServerCannotOpen() throws Exception {
        int httpPort = Services.testServer()[0];
        int silent;
        try (DatagramSocket s = new DatagramSocket()) {
            silent = s.getLocalPort();
        }
        // This socket holds the port for the whole run, so the server cannot open it.
        try (ServerSocket inUse = new ServerSocket(0)) {
            int port = inUse.getLocalPort();
            String out = Services.agent("weltavia.conference.ConferenceTest", "mss.host=127.0.0.1", "mss.httpport=" + httpPort,
                    "mss.conferencevideoport1=" + silent, "conference_dovid=yes", "conference_dofw=yes",
                    "conference_frames1=24", "conference_frames2=0", "conference_frames3=0",
                    "testports=" + (port - 1) + "/" + port + "/tcp/2/a");

            assertEquals(out, 100.0, Services.number(out, "conference.loss1"), 0);
            assertTrue(out, out.contains("The server socket could not be opened"));
            assertEquals(out, 100.0, Services.number(out, "conference.pass"), 0);
        }
    }

    /** A test of the firewall phase alone, one TCP port, run in this JVM. */
    private static ConferenceTest firewallOnly() throws Exception {
        Hashtable<String, String> options = new Hashtable<String, String>();
        options.put("mss.host", "127.0.0.1");
        options.put("mss.httpport", "" + Services.testServer()[0]);
        options.put("conference_dofw", "yes");
        int port = Services.freePort();
        // A range of one port.
        options.put("testports", port + "/" + port + "/tcp/2/a");
        return new ConferenceTest(options, new AgentTest("1", 1));
    }

    @Test
    public void firewallItemIsNotRunningAfterItsScan() throws Exception {
        ConferenceTest test = firewallOnly();
        test.runTest();
        // The only item is the single TCP port of firewallOnly().
        assertFalse(test.getItems()[0].isRunning());
    }

    @Test
    public void stopBeforeTheFirewallPhaseStillEndsTheTest() throws Exception {
        ConferenceTest test = firewallOnly();
        CompletableFuture<Void> run = CompletableFuture.runAsync(test::runTest);
        Thread.sleep(100); // within the 250 ms pause before the RTT probes
        test.stopTest();
        // get() returns only when runTest ends, so a test that does not stop blocks here.
        run.get();
        assertEquals(100, test.getPercentComplete());
    }

    @Test
    public void writeLinesReportsAFullDisk() {
        // every write to /dev/full fails with "no space left on device"
        assertFalse(IO.writeLines("/dev/full", new String[] {"line"}));
    }
}
