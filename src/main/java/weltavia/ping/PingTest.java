/*
 * Runs a timed ping test as an RTA plugin. The constructor reads the test options and, once across
 * all instances, sets up native ping support and the shared thread pool while holding initLock.
 * runTest resolves the host, builds one PingRequest per interval slot and hands them to the pool
 * one interval apart. Replies arrive through onPingReply, which fills per-trial arrays by index.
 * The volatile running flag ties these together: stopTest clears it to end the send loop, and
 * replies that arrive while it is false are logged, not recorded. getResults and getDetailResults
 * then summarize the arrays as query-string fragments.
 */
package weltavia.ping;

import comx.visualware.win32.Win32;

import java.util.Date;
import java.util.Hashtable;

import myspeedserver.rta.AgentTest;
import myspeedserver.rta.ErrorCode;
import myspeedserver.rta.IP;
import myspeedserver.rta.RTAPluginTest;
import weltavia.conference.OS;
import weltavia.conference.U;

public class PingTest extends RTAPluginTest implements IPingReply {
    private volatile boolean running;
    private String ip;     // dotted ip address

    private String host;   // name or ip
    private String instanceId;
    private int testSpecId;

    private int intervalMs;    // test interval ms
    private int protocol;  // 1=UDP, 2=ICMP, 3=TCP
    private int size, timeoutMs, port;
    /**
     * Parallel per-trial arrays, all sized to the trial count in runTest and indexed by the
     * request index.
     */
    private int[] latencies = null, ids = null, results = null, types = null, codes = null, states = null;
    private long[] sentTimes = null;
    private PingRequest[] requests = null;
    /**
     * Lifecycle of a trial: 0 before runTest builds it, then queued, sent, and done once a
     * matching reply is recorded.
     */
    private static final int STATE_QUEUED = 1, STATE_SENT = 2, STATE_DONE = 3;
    private long durationMs;   // test duration ms
    private double percentComplete;
    /**
     * Marks a trial whose reply had result 0; only trials with this code and a non-negative id
     * count toward latency and against loss.
     */
    public static final int SUCCESS_CODE = 9000;

    // hold around a pool of 4 threads all the time to send pings on
    private static ThreadPool threadPool = new ThreadPool();
    /**
     * Static flag, read and written only inside synchronized(initLock), so the native init and
     * pool init happen once per class rather than once per test.
     */
    private static boolean pingInitialized = false;
    private static Lock initLock = new Lock();

    public PingTest(Hashtable testParms, AgentTest agentTest) {
        super(testParms, agentTest);
        instanceId = agentTest.getInstanceId();
        testSpecId = agentTest.getTestSpecId();

        host = getTestOption("host", "localhost");
        // The duration option is in minutes: the default of 5 gives 300000 ms.
        durationMs = getTestOption("duration", 5) * 60 * 1000;
        intervalMs = getTestOption("interval", 5000);
        protocol = PingRequest.protocolFromName(getTestOption("protocol", "icmp"));
        port = getTestOption("port", 80);
        size = getTestOption("size", 105);
        timeoutMs = getTestOption("timeout", 8 * 1000);

        synchronized (initLock) {
            if (!pingInitialized) {
                pingInitialized = true;
                Win32.pingInit();
                ThreadPool.init(4, 100, "Ping");
            }
        }
    }

    // TEST CONTROL

    public int doMore(int res) {
        return 0;
    }

    public int getTestTimeout() {
        // The cast applies to durationMs before dividing, so 300000 ms gives 300 s, doubled to
        // 600.
        return (int) durationMs / 1000 * 2; // test should complete in the duration time twice over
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

    public void onPingReply(PingReply reply, long a_id) {
        // The index is what is left after taking off 1000 * test spec id, so it holds for any
        // number of trials.
        int requestIndex = (int) (a_id - 1000L * (testSpecId & 0xffff));  // request id is 1000 * test spec id + index

        // A reply is recorded only while the test runs and its id matches a request; all other
        // replies, including null ones, are logged.
        if (reply != null) {
            if (!running) {
                OUT("PingTest.gotPingReply "
                        + "m_ip=" + ip + " testspec=" + testSpecId + " inx=" + requestIndex
                        + " res=" + reply.getRes() + " after finish");
            } else if (isIdMatch(reply.getId())) {
                // The reply's id is replaced by the slot index, so ids[] later holds a value of at
                // least 0, which the summaries treat as valid.
                reply.setId(requestIndex);
                ids[requestIndex] = reply.getId();
                results[requestIndex] = reply.getRes();
                types[requestIndex] = reply.getPtype();
                sentTimes[requestIndex] = reply.getSentTime();
                states[requestIndex] = STATE_DONE;
                // A failed reply is still marked done but keeps code 0, so the summaries count it
                // as lost.
                if (reply.getRes() == PingReply.RES_NO_ERROR) {
                    latencies[requestIndex] = reply.getMs();
                    codes[requestIndex] = SUCCESS_CODE;
                }
                // Each recorded reply is also forwarded to the engine as it arrives, before the
                // final summary.
                sendToEngine(reply.toResultString(), instanceId, testSpecId);
            } else {
                OUT("PingTest.gotPingReply "
                        + "m_ip=" + ip
                        + " reply ip=" + ((reply.getIp() == null) ? "null" : reply.getIp())
                        + " reply id=" + reply.getId()
                        + " mismatch original ip " + reply.getRequest().getIp()
                );
            }
        } else {
            OUT("PingTest.gotPingReply "
                    + "m_ip=" + ip + " testspec=" + testSpecId + " null reply inx=" + requestIndex);
        }
    }

    /**
     * Linear scan over requests, comparing each request id with the reply id; ids and requests
     * have the same length.
     */
    private boolean isIdMatch(int a_id) {
        boolean for_me = false;

        for (int i = 0; i < ids.length; i++) {
            if (requests[i].getId() == a_id) {
                for_me = true;
                break;
            }
        }
        return for_me;
    }

    // RESULT CONSTRUCTION
    private String getDetailLatency() {
        // Lists only finished trials, giving the latency for a success and -1 otherwise; for
        // example "12,-1,15".
        StringBuffer buffer = new StringBuffer();
        int length = (latencies == null) ? 0 : latencies.length;
        for (int i = 0; i < length; i++)
            if (states[i] == STATE_DONE)
                buffer.append(((i > 0) ? "," : "") + ((codes[i] == SUCCESS_CODE && ids[i] > -1) ? latencies[i] : -1));
        return buffer.toString();
    }

    private int averageLatency() {
        // Integer average over successes only: latencies 10 and 11 give 10, and -1 is returned
        // when there are no successes.
        int sum = 0, count = 0;
        int length = (latencies == null) ? 0 : latencies.length;
        for (int i = 0; i < length; i++)
            if (codes[i] == SUCCESS_CODE && ids[i] > -1) {
                sum += latencies[i];
                count++;
            }
        return count > 0 ? sum / count : -1;
    }

    private int minLatency() {
        // Starts at 10000, so the result never exceeds 10000; -1 means no success.
        int min = 10000, count = 0;
        int length = (latencies == null) ? 0 : latencies.length;
        for (int i = 0; i < length; i++)
            if (codes[i] == SUCCESS_CODE && ids[i] > -1 && latencies[i] != -1) {
                min = Math.min(min, latencies[i]);
                count++;
            }
        return count > 0 ? min : -1;
    }

    private int maxLatency() {
        // Starts at 0, and -1 means no successful trial.
        int max = 0, count = 0;
        int length = (latencies == null) ? 0 : latencies.length;
        for (int i = 0; i < length; i++)
            if (codes[i] == SUCCESS_CODE && ids[i] > -1) {
                max = Math.max(max, latencies[i]);
                count++;
            }
        return count > 0 ? max : -1;
    }

    private String getDetailLoss() {
        // Lists finished trials only, 0 for a success and 100 for a loss.
        StringBuffer buffer = new StringBuffer();
        int length = (codes == null) ? 0 : codes.length;
        for (int i = 0; i < length; i++)
            if (states[i] == STATE_DONE)
                buffer.append(((i > 0) ? "," : "") + ((codes[i] == SUCCESS_CODE && ids[i] > -1) ? 0 : 100));
        return buffer.toString();
    }

    private float lossPercent() {
        // Only finished trials are counted: 60 done with 3 failures gives 5.0.
        int loss = 0, count = 0;
        int length = (codes == null) ? 0 : codes.length;
        for (int i = 0; i < length; i++) {
            if (states[i] == STATE_DONE) {
                count++;
                loss += (codes[i] == SUCCESS_CODE && ids[i] > -1) ? 0 : 1;
            }
        }
        // A run with no finished replies reports -1.
        return count > 0 ? (float) loss / count * 100 : -1;
    }


    /**
     * Runs on the caller's thread for the whole duration and blocks in the send loop;
     * percentComplete is only ever 0 or 100.
     */
    public void runTest() {
        boolean canping = true;
        running = true;
        percentComplete = 0;

        // A name is resolved to its first address; if lookup fails, canping stays false, no
        // requests are built, and every summary returns -1 or an empty string.
        if (!IP.isIP(host)) {
            try {
                ip = IP.getAllByName(host)[0].toIP();
            } catch (Exception e) {
                OUT("PingTest.runTest bad ip lookup for " + host);
                canping = false;
            }
        } else {
            ip = host;
        }

        // define result and run arrays
        int trials = (int) durationMs / intervalMs;
        // Trials are duration over interval: the defaults 300000 / 5000 give 60 slots.
        latencies = new int[trials];
        ids = new int[trials];
        results = new int[trials];
        types = new int[trials];
        states = new int[trials];
        sentTimes = new long[trials];
        codes = new int[trials]; // codes to send in client results
        requests = new PingRequest[trials];

        for (int i = 0; i < trials; i++) {
            latencies[i] = codes[i] = states[i] = 0;
            // The starting id is -1 on Windows and 0 elsewhere; either way the code stays 0, so an
            // unanswered slot never counts as a success.
            ids[i] = OS.isWindows() ? -1 : 0;
        }

        if (canping) {
            // build requests
            for (int i = 0; i < trials; i++) {
                // Each request waits at most the smallest of 8000 ms, the timeout and the
                // interval, so a reply cannot outlast its slot: the defaults give 5000.
                int requestTimeoutMs = Math.min(8000, Math.min(timeoutMs, intervalMs));
                // The spec id is masked to 16 bits, so the id fits in a long and the index is
                // recovered by taking off 1000 * spec id.
                int requestId = 1000 * (testSpecId & 0xffff) + i;
                // The TTL is fixed at 64, and this test is passed as the listener so that replies
                // come back to onPingReply.
                requests[i] = new PingRequest
                        (this, ip, host, 64, size, requestTimeoutMs, requestId, protocol, port);
                states[i] = STATE_QUEUED;
            }

            // Adds a short startup delay from U.random(1000) before the first send.
            U.sleep(U.random(1000));
            // send requests
            for (int i = 0; i < trials; i++) {
                // Checked before each send, so a stopTest call takes effect within one interval.
                if (!running) break;
                // The send time and state are set before handing the request to the pool so the
                // reply can report when it left, and a fast reply's STATE_DONE is not overwritten.
                requests[i].m_sentTime = System.currentTimeMillis();
                states[i] = STATE_SENT;
                threadPool.execute(requests[i]);
                U.sleep(intervalMs);
            }

            // debug
            for (int i = 0; i < trials; i++) {
                // Logs each slot that never finished or finished with a non-zero result.
                if (states[i] != STATE_DONE || results[i] != 0) {
                    OUT("testspec=" + testSpecId +
                            " inx=" + i + "/" + trials +
                            " ip=" + ip +
                            " id=" + ids[i] +
                            " ms=" + latencies[i] +
                            " state=" + states[i] +
                            " res=" + results[i] +
                            " type=" + types[i] +
                            " sent " + new Date(sentTimes[i]).toGMTString()
                    );
                }
            }
        }

        OUT("ip=" + ip +
                " completed lookup=" + (canping ? "true" : "false") +
                " running=" + (running ? "true" : "false")
        );
        // Cleared here so that replies still in flight are logged as arriving after the finish
        // instead of changing the results.
        running = false;
        percentComplete = 100;
    }

    public String getDetailResults() {
        // For example "&detail.avglatency=12,-1&detail.loss=0,100".
        return "&detail.avglatency=" + getDetailLatency() +
                "&detail.loss=" + getDetailLoss()
                ;
    }

    public String getResults() {
        // For example "&ping.avglatency=12&ping.minlatency=10&ping.maxlatency=15&ping.loss=5.0";
        // the loss is a float, so it always has a decimal part.
        return "&ping.avglatency=" + averageLatency() +
                "&ping.minlatency=" + minLatency() +
                "&ping.maxlatency=" + maxLatency() +
                "&ping.loss=" + lossPercent();
    }
}
