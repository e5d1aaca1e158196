/*
 * Measures TCP reachability of one host on a list of ports by repeatedly opening and closing
 * connections over a fixed duration. The constructor reads host, ports, interval, timeout and
 * duration from the test options. runTest resolves the host and sizes per-round arrays as duration
 * divided by interval. In each round it connects once to every port, recording latency and counts
 * of opened, failed, refused and timed-out attempts, then sends that round's result string to the
 * engine. getResults and getDetailResults summarise the arrays, and stopTest ends the loop at the
 * next round boundary.
 */
package weltavia.port;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Hashtable;
import java.util.StringTokenizer;

import myspeedserver.rta.AgentTest;
import myspeedserver.rta.ErrorCode;
import myspeedserver.rta.IP;
import myspeedserver.rta.RTAPluginTest;

/** 
 * Executes a series of measurements of connect times and losses of connections for the given port numbers.<br>
 * <b>Test Options</b><br>
 * <tt>host</tt> - the name or IP of the system to check<br>
 * <tt>port</tt> - the space separated port numbers to check<br>
 * <tt>interval</tt> - how long, in milliseconds, to sleep between each check<br>
 * <tt>timeout</tt> - the connect timeout in milliseconds<br>
 * <tt>duration</tt> - how many minutes to run the test.<br>
 */
public class PortTest extends RTAPluginTest {

    /**
     * Cleared by stopTest; volatile so the round loop in runTest sees the change when it is made
     * on another thread.
     */
    private volatile boolean running;
    private String resolvedHost;
    private String host;
    private String instanceId;
    private int testSpecId;
    private int intervalMs;
    private int timeoutMs;
    private String portsOption;
    private int portCount;
    private long durationMs;
    /**
     * Per-round arrays with one slot per round, null until runTest allocates them; the list and
     * summary methods dereference them, and latencies holds the mean connect time of ports opened
     * in that round.
     */
    private int[] latencies = null;
    private int[] losses = null;
    private int[] opened = null;
    private int[] failed = null;
    private int[] refused = null;
    private int[] timedOut = null;
    /**
     * Rounds finished times 100, kept as a double; getPercentComplete truncates it to an int.
     */
    private volatile double percentComplete;
    /**
     * Socket of the attempt in progress; runTest assigns it and closeSocket closes and clears it.
     */
    private Socket socket;
    /**
     * Connect time of the latest successful attempt in any round, so a round with no successful
     * connect reports the previous value (0 before any success).
     */
    private int lastLatency;

    public PortTest(Hashtable options, AgentTest parent) {
        super(options, parent);
        instanceId = parent.getInstanceId();
        testSpecId = parent.getTestSpecId();
        // The duration option is in minutes, so 5 gives 5 * 60 * 1000 = 300000 ms.
        durationMs = getTestOption("duration", 5) * 60 * 1000;
        host = getTestOption("host", "localhost");
        intervalMs = getTestOption("interval",5000);
        portsOption = getTestOption("port", "80");
        timeoutMs = getTestOption("timeout", 8000);
    }

    public int doMore(int param) {
        return 0;
    }

    public int getTestTimeout() {
        // The cast binds to durationMs before the division, so 5 minutes gives 300000 / 1000 * 2 =
        // 600, twice the run length in seconds.
        return (int) durationMs / 1000 * 2;
    }

    public void stopTest() {
        running = false;
    }

    public ErrorCode getErrorCode() {
        return null;
    }

    public int getPercentComplete() {
        return (int) percentComplete;
    }

    /**
     * close the TCP socket
     */
    public void closeSocket() {
        // Close errors are swallowed and the field is nulled, so a second call does nothing.
        try {
            if (this.socket != null) {
                socket.close();
                socket = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Joins the per-round values with commas, e.g. {20,0,35} gives "20,0,35"; the other list
     * methods follow the same pattern.
     */
    private String latencyList() {
        int i, n;
        StringBuffer sb = new StringBuffer();
        n = latencies.length;
        for (i = 0; i < n; i++) {
            sb.append(((i > 0) ? "," : "") + latencies[i]);
        }
        return sb.toString();
    }

    /**
     * Averages only rounds where at least one port opened, with integer division, e.g. rounds at
     * 20 and 31 ms give 25; returns -1 when no round opened a connection.
     */
    private int averageLatency() {
        int i, n, totalMs,totalCalls;

        totalMs = 0;
        totalCalls = 0;
        n = latencies.length;
        for (i = 0; i < n; i++) {
            if (opened[i] > 0) {
                totalMs += latencies[i];
                totalCalls++;
           }
        }
        return (totalCalls > 0) ? totalMs / totalCalls : -1;
    }

    private int minLatency() {
        int totalCalls; 
        int i, totalMs, n;

        // The minimum starts at 10000, so the reported minimum is at most 10000 ms; -1 if no round
        // opened a connection.
        totalMs = 10000;
        totalCalls = 0;
        n = (latencies == null) ? 0 : latencies.length;
        for (i = 0; i < n; i++) {
            if (opened[i] > 0) {   
                totalMs = Math.min(totalMs, latencies[i]);
                totalCalls++;
            }
        }
        return (totalCalls > 0) ? totalMs : -1;
    }

    private int maxLatency() {
        int i, totalMs,  n, totalCalls;

        totalMs = 0;
        totalCalls = 0;
        n = (latencies == null) ? 0 : latencies.length;
        for (i = 0; i < n; i++) {
            if (opened[i] > 0) {
               totalMs = Math.max(totalMs, latencies[i]);
               totalCalls++;
            }
        }    
        return (totalCalls > 0) ? totalMs : -1;
    }

    private String lossList() {
        int i, n;
        StringBuffer sb = new StringBuffer();
        n = losses.length;
        for (i = 0; i < n; i++) {
            sb.append(((i > 0) ? "," : "") + losses[i]);
        }
        return sb.toString();
    }

    /**
     * Mean loss percentage over entries not equal to -1; rounds never reached stay 0 and are
     * included, e.g. 0 and 50 give 25.0.
     */
    private float averageLoss() {
        int i, n, valid;
        long totalLoss;
        valid = 0;
        totalLoss = 0;
        n = losses.length;
        for (i = 0; i < n; i++) {
            if (losses[i] != -1) {
                totalLoss += losses[i];
                valid++;
            }
        }
        return (valid > 0) ? ((float) totalLoss) / ((float) valid) : -1;
    }

    private String openedList() {
        int i, n;
        StringBuffer sb = new StringBuffer();
        n = opened.length;
        for (i = 0; i < n; i++) {
            sb.append(((i > 0) ? "," : "") + opened[i]);
        }
        return sb.toString();
    }

    /**
     * Percentage of rounds with at least one open connection, e.g. 45 of 60 rounds gives 75.0; a
     * count of zero returns -1 rather than 0.
     */
    private float openedPercent() {
        int i, n,openCount;

        openCount = 0;

        n = opened.length;
        for (i = 0; i < n; i++) {
            if (opened[i] > 0) {
                openCount++;
            }
        }
        return (openCount > 0) ? ((float) openCount) / ((float) n) * 100 : -1;
    }

    private String failedList() {
        int i, n;
        StringBuffer sb = new StringBuffer();
        n = failed.length;
        for (i = 0; i < n; i++) {
            sb.append(((i > 0) ? "," : "") + failed[i]);
        }
        return sb.toString();
    }
    /**
     * Same pattern as openedPercent, counting rounds with any failed attempt; the refused and
     * timed-out versions below work the same way.
     */
    private float failedPercent() {
        int i, n,failedCount;

        failedCount = 0;

        n = failed.length;
        for (i = 0; i < n; i++) {
            if (failed[i] > 0) {
                failedCount++;
            }
        }
        return (failedCount > 0) ? ((float) failedCount) / ((float) n) * 100 : -1;
    }
    private String refusedList() {
        int i, n;
        StringBuffer sb = new StringBuffer();
        n = refused.length;
        for (i = 0; i < n; i++) {
            sb.append(((i > 0) ? "," : "") + refused[i]);
        }
        return sb.toString();
    }
    private float refusedPercent() {
        int i, n,refusedCount;

        refusedCount = 0;

        n = refused.length;
        for (i = 0; i < n; i++) {
            if (refused[i] > 0) {
                refusedCount++;
            }
        }
        return (refusedCount > 0) ? ((float) refusedCount) / ((float) n) * 100 : -1;
    }
     private String timedOutList() {
        int i, n;
        StringBuffer sb = new StringBuffer();
        n = timedOut.length;
        for (i = 0; i < n; i++) {
            sb.append(((i > 0) ? "," : "") + timedOut[i]);
        }
        return sb.toString();
    }
    private float timedOutPercent() {
        int i, n,timedOutCount;

        timedOutCount = 0;

        n = timedOut.length;
        for (i = 0; i < n; i++) {
            if (timedOut[i] > 0) {
                timedOutCount++;
            }
        }
        return (timedOutCount > 0) ? ((float) timedOutCount) / ((float) n) * 100 : -1;
    }

    public void runTest() {
        int ix;
        long startTime;
        int rounds;

        running = true;
        percentComplete = 0;

        // A name is resolved once, to its first address; if resolution throws, the exception is
        // ignored and resolvedHost keeps its earlier value.
        if (!IP.isIP(host)) {
            try {
                resolvedHost = IP.getAllByName(host)[0].toIP();
            } catch (Exception e) {
            }
        } else {
            resolvedHost = host;
        }

        // One round per interval, e.g. 300000 ms / 5000 ms gives 60 rounds; the cast applies to
        // durationMs before dividing.
        rounds = (int) durationMs / intervalMs;
        latencies = new int[rounds];
        losses = new int[rounds];
        opened = new int[rounds];
        failed = new int[rounds];
        refused = new int[rounds];
        timedOut = new int[rounds];

        for (ix = 0; ix < rounds; ix++) {
            losses[ix] = 0;
            opened[ix] = 0;
            failed[ix] = 0;
            refused[ix] = 0;
            timedOut[ix] = 0;
        }

        StringTokenizer st;
        int[] callPorts = null;
        int port;
        // Ports are space-separated, and each token must parse as an integer or parseInt throws
        // out of runTest.
        st = new StringTokenizer(portsOption, " ");
        if (st.countTokens() > 0) {
            portCount = st.countTokens();
            callPorts = new int[portCount];
            for (int ux2 = 0; ux2 < portCount; ux2++) {
                callPorts[ux2] = Integer.parseInt(st.nextToken());
            }
        } else {
            portCount = 1;
            port = Integer.parseInt(portsOption);
            callPorts = new int[]{port};
        }
        //-------  start test

        for (ix = 0; ix < rounds && running; ix++) {
            long calltotalLatency = 0;
            for (int ux = 0; ux < portCount; ux++) {
                  startTime = System.currentTimeMillis();
                  try {
                      // A new socket per attempt, bound to an ephemeral local port before
                      // connecting with the timeout.
                      socket = new Socket();
                      socket.bind(null);
                      socket.connect(new InetSocketAddress(resolvedHost, callPorts[ux]), timeoutMs);
                      socket.setSoLinger(true, 2); // linger up to 2 seconds on close
                      // Measured after setSoLinger, so the latency covers bind, connect and that
                      // call.
                      lastLatency = (int) (System.currentTimeMillis() - startTime);
                      opened[ix]++;
                      calltotalLatency += lastLatency;
                      // Running mean over ports opened so far this round, e.g. 20 ms then 40 ms
                      // gives 20 then 30; the cast applies to calltotalLatency before dividing.
                      latencies[ix] = (int) calltotalLatency / opened[ix];
                  } catch (Exception e) {                          
                      failed[ix]++;
                      String buffer = "doPort inx=" + ix + " ip=" + resolvedHost + " port=" + callPorts[ux]+" fail exception:"+e.getMessage();                          
                      OUT(buffer);
                      // The failure is classified by exact exception message text, and a connect
                      // that outlasts timeoutMs as timed out. Any other failure counts as failed
                      // but as neither refused nor timed out.
                      if("Connection refused".equals(e.getMessage())) {
                          refused[ix]++;
                      } else if(e instanceof SocketTimeoutException || "Connection timed out".equals(e.getMessage())) {
                          timedOut[ix]++;
                      }
                  }                
                // Runs after both success and failure, so each attempt's socket is released before
                // the next port.
                closeSocket();
            }
            // Share of ports not opened, with integer division: 3 ports with 2 opened gives 100 -
            // 200/3 = 34, and none opened gives 100.
            losses[ix] = (opened[ix] > 0) ? (100 - (opened[ix] * 100 / portCount)) : 100;
            sendToEngine(resultString(ix), instanceId, testSpecId);
            // Double arithmetic, e.g. the first of 60 rounds gives about 1.67.
            percentComplete = (ix + 1) * 100.0 / rounds;

            try {
                // Sleeps after every round including the last; an interrupt only ends the sleep
                // early.
                Thread.sleep(intervalMs);
            } catch (Exception e) {/* interrupted */}
        }

      // Set to 100 even when stopTest ended the loop early.
      percentComplete = 100;

    }

    /**
     * Results of one test interval
     * @param idx index of the interval
     * @return the result parameters for that interval
     */
    public String resultString(int idx) {
        // Query-string style fields; ms is lastLatency, the latest single connect time, not the
        // round mean held in latencies.
        return "&ttype=1" + "&loss=" + losses[idx] + "&ms=" + lastLatency + "&opened=" + opened[idx] + "&failed=" + failed[idx] + "&refused=" + refused[idx] + "&timedout=" + timedOut[idx];
    }

    public String getDetailResults() {
        // Each detail field is a comma-separated list with one entry per round, including rounds
        // not yet run; port echoes the raw option text.
        return "&detail.avglatency=" + latencyList() + "&detail.minlatency=" + latencyList() + "&detail.maxlatency=" + latencyList() + "&detail.failure=" + lossList() + "&detail.opened=" + openedList() + "&detail.failed=" + failedList() + "&detail.refused=" + refusedList() + "&detail.port=" + portsOption + "&detail.timedout=" + timedOutList();
    }

    public String getResults() {
        // Summary values: latencies in ms or -1, failure as the mean loss percent, and the rest as
        // percentages of rounds with at least one such outcome, or -1 when there are none.
        return "&port.avglatency=" + averageLatency() + "&port.minlatency=" + minLatency() + "&port.maxlatency=" + maxLatency() + "&port.failure=" + averageLoss() + "&port.opened=" + openedPercent() + "&port.failed=" + failedPercent() + "&port.refused=" + refusedPercent()  + "&port.port=" + portsOption + "&port.timedout=" + timedOutPercent();
    }
}
