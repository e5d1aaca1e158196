package weltavia.sip;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import weltavia.Services;

/**
 * Kamailio on 127.0.0.1:5060, UDP and TCP, with src/test/resources/kamailio.cfg: a registrar and
 * proxy that asks USER for the digest password PASSWORD and lets other users register without one.
 */
public class Kamailio {
    public static final String USER = "alice";
    public static final String PASSWORD = "secret";

    private static boolean started;

    /** Starts Kamailio in the foreground once per test JVM; it is stopped when the tests end. */
    public static synchronized void start() throws Exception {
        // Together with synchronized, this starts only one Kamailio when tests call start
        // concurrently.
        if (started) return;
        String cfg = Paths.get(Kamailio.class.getResource("/kamailio.cfg").toURI()).toString();
        File runtimeDir = Files.createTempDirectory("kamailio").toFile();
        // deleteOnExit removes the directory only if it is empty at exit.
        runtimeDir.deleteOnExit();
        Services.start("kamailio", "-DD", "-E", "-f", cfg, "-Y", runtimeDir.getPath());
        // Both transports must answer before started is set. If waiting throws, a later call tries
        // again.
        Services.waitForPort("udp", 5060);
        Services.waitForPort("tcp", 5060);
        started = true;
    }
}
