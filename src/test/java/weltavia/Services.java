package weltavia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * What the tests share: runs of the agent stand-in in a JVM of their own, and the Debian services,
 * each started once on 127.0.0.1 and stopped when the tests end.
 */
public class Services {
    /** The name dnsmasq serves, with its address; the address's PTR names it. */
    public static final String NAME = "www.example.test";
    public static final String ADDRESS = "127.0.0.5";
    /** The SRV record's domain: _sip._udp.DOMAIN names the SIP server 127.0.0.1:5060. */
    public static final String DOMAIN = "example.test";

    /**
     * Every started service is kept here, so the shutdown hook can destroy it.
     */
    private static final List<Process> started = new ArrayList<Process>();
    private static boolean dnsmasq;
    private static int snmpPort;
    private static int[] testServer;

    static {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                for (Process p : started) p.destroy();
            }
        });
    }

    /** Runs standin.Agent with these arguments and returns all it printed. */
    public static String agent(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "standin.Agent"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Reading to the end of the output first keeps the child from blocking on a full pipe;
        // waitFor then only bounds the wait for its exit.
        String out = readAll(p.getInputStream());
        p.waitFor(10, TimeUnit.SECONDS);
        return out;
    }

    /** The value of a field in the line that starts with the prefix, such as "RESULTS ". */
    public static String field(String output, String prefix, String name) {
        for (String line : output.split("\n")) {
            if (line.startsWith(prefix)) {
                for (String pair : line.split("&")) {
                    // Matching name plus "=" keeps "loss1" from matching "loss10=".
                    if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1).trim();
                }
            }
        }
        throw new AssertionError("no " + name + " in " + prefix + " of:\n" + output);
    }

    public static double number(String output, String name) {
        return Double.parseDouble(field(output, "RESULTS ", name));
    }

    /** The test server stand-in, started once in this JVM: its HTTP port and its capacity UDP port. */
    public static synchronized int[] testServer() throws Exception {
        if (testServer == null) {
            int httpPort = freePort(), udpPort;
            try (DatagramSocket s = new DatagramSocket()) {
                udpPort = s.getLocalPort();
            }
            new standin.TestServer().start(httpPort, udpPort);
            testServer = new int[] {httpPort, udpPort};
        }
        return testServer;
    }

    /** dnsmasq on 127.0.0.1:53 that never forwards, its records on its command line. */
    public static synchronized void dnsmasq() throws Exception {
        if (dnsmasq) return;
        start("dnsmasq", "-C", "/dev/null", "--keep-in-foreground", "--no-resolv", "--no-hosts",
                "--listen-address=127.0.0.1", "--bind-interfaces", "--port=53", "--pid-file=",
                "--host-record=" + NAME + "," + ADDRESS,
                "--srv-host=_sip._udp." + DOMAIN + ",127.0.0.1,5060");
        // The process starts before it binds, so the port is polled.
        waitForPort("udp", 53);
        dnsmasq = true;
    }

    /** snmpd on a free udp port of 127.0.0.1 with community public and the given sysDescr. */
    public static synchronized int snmpd(String sysDescr) throws Exception {
        // The first call's sysDescr wins; later calls get the same port whatever they pass.
        if (snmpPort != 0) return snmpPort;
        int port;
        try (DatagramSocket s = new DatagramSocket()) {
            port = s.getLocalPort();
        }
        File conf = File.createTempFile("snmpd", ".conf");
        conf.deleteOnExit();
        try (PrintWriter w = new PrintWriter(conf)) {
            w.println("rocommunity public 127.0.0.1");
            w.println("sysDescr " + sysDescr);
        }
        // -f keeps snmpd in the foreground, -Lo logs to stdout, -C skips the default config files,
        // and -c reads the file written above.
        start("snmpd", "-f", "-Lo", "-C", "-c", conf.getPath(), "udp:127.0.0.1:" + port);
        waitForPort("udp", port);
        snmpPort = port;
        return port;
    }

    /** Starts a service whose output is thrown away; it is stopped when the tests end. */
    public static Process start(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        started.add(p);
        return p;
    }

    /** A TCP port that nothing listens on. */
    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Waits until a socket of the protocol ("udp" or "tcp") is bound to the port. */
    public static void waitForPort(String protocol, int port) throws Exception {
        // /proc/net lists the local address as hex IP:port with a four-digit upper-case port: port
        // 53 is ":0035 ".
        String local = String.format(":%04X ", port);
        // 100 tries, 100 ms apart: about 10 seconds at most.
        for (int i = 0; i < 100; i++) {
            for (String line : Files.readAllLines(Paths.get("/proc/net/" + protocol))) {
                String[] cols = line.trim().split("\\s+");
                // Column 1 is the local address; the added space makes the match end at the port,
                // so ":0035" cannot match ":00351". The header line never matches.
                if ((cols[1] + " ").endsWith(local)) return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError(protocol + " port " + port + " is not bound");
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // read returns -1 at the end of the stream.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }
}
