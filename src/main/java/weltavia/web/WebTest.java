/*
 * Runs a repeated web-page fetch test and reports its timings as query-string fragments. The
 * constructor reads the host, port, url, timing, credential, scheme, check and count options;
 * runTest then resolves the host, allocates one slot per sample in six parallel arrays and starts
 * a WebRequest per sample, spaced by the interval, until all samples are started or stopTest
 * clears the running flag. Replies arrive through replyReceived, which files each measurement
 * under its request id and forwards it to the engine. getResults and getDetailResults summarise or
 * list those arrays, so they need runTest to have allocated them first.
 */
package weltavia.web;

import java.util.Hashtable;

import myspeedserver.rta.AgentTest;
import myspeedserver.rta.ErrorCode;
import myspeedserver.rta.IP;
import myspeedserver.rta.RTAPluginTest;

public class WebTest
    extends RTAPluginTest
    implements IWebReply
{
    /**
     * Volatile so that a stopTest call from another thread is seen by the request loop in runTest
     * on its next pass.
     */
    private volatile boolean running;
    private String host;
    private int port;
    private String resolvedIp;
    private String url;
    private String instanceId;
    private String scheme;
    private String check;
    private int testSpecId;
    private int interval;
    private int timeout;
    /**
     * Test length in milliseconds, converted from the minutes given in the options.
     */
    private long duration;
    private int count;

    private String userCode = null;
    private String password = null;

    /**
     * Parallel per-sample arrays indexed by request id; they stay null until runTest sizes them,
     * and unfilled slots keep their zero default.
     */
    private float[] latencies = null;
    private float[] connectTimes = null;
    private float[] findTimes = null;
    private float[] readTimes = null;
    private float[] pageSizes = null;
    private int[] failures = null;

    /**
     * Holds only 0 while running and 100 once the request loop ends; there is no partial progress.
     */
    private double percentComplete;

    public static final int STATE_INITIAL = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_FINDING = 3;
    public static final int STATE_READING = 4;
    public static final int STATE_PAGE_SIZE = 5;
    public static final int STATE_FAILED = 6;
    public static final int STATE_THROUGHPUT = 7;
    public static final int STATE_DONE = 8;

    public WebTest(Hashtable options, AgentTest agentTest)
    {
        super(options, agentTest);
        instanceId = agentTest.getInstanceId();
        testSpecId = agentTest.getTestSpecId();
        
        host = getTestOption("host", "localhost");
        port = getTestOption("port", 0);
        url = getTestOption("url", "/");
        // Makes a relative path absolute, so "index.html" becomes "/index.html"; "/" and values
        // starting with "http" are left as they are.
        if (url.length() > 1 && !url.startsWith("/") && !url.startsWith("http"))
        {
            url = "/" + url;
        }
        interval = getTestOption("interval", 10000);
        // Converts minutes to milliseconds: the default 5 gives 300000.
        duration = getTestOption("duration", 5) * 60 * 1000; // in milliseconds
        timeout = getTestOption("timeout", 8000);
        userCode = getTestOption("usercode", null);
        password = getTestOption("password", null);
        // Only the value "yes" for the "https" option selects https; any other value, including
        // the default, gives http.
        scheme = getTestOption("https", "http");
        scheme = scheme.equals("yes")? "https" : "http";
        check = getTestOption("check", "false");
        count = getTestOption("count", 0);
        // A port of 0 means "not given", so the scheme's standard port is used instead.
        if (port == 0)
        {
            port = scheme.startsWith("https")? 443 : 80;
        }
    }

    public int doMore(int state)
    {
        return 0;
    }

    public int getTestTimeout()
    {
        // Allows twice the test length, in seconds: 300000 ms gives 300, then 600. The cast binds
        // to duration before the division.
        return ((int) duration / 1000) * 2;
    }

    public void stopTest()
    {
        running = false;
    }

    public ErrorCode getErrorCode()
        { return null; }

    public int getPercentComplete()
        { return (int) percentComplete; }

    public void onElapsed(long millseconds)
    {
    }

    /* IWebReply implementation --------------------------*/

    public void replyReceived(WebReply reply, int requestId)
    {
        // requestId must lie in 0..samples-1 and runTest must already have allocated the arrays,
        // or the stores below throw.
        reply.setId(requestId);
        latencies [requestId] = reply.getTotalMs ();
        connectTimes [requestId] = reply.getConnectMs ();
        findTimes [requestId] = reply.getFindMs ();
        readTimes [requestId] = reply.getReadMs ();
        pageSizes [requestId] = reply.getBytes ();
        failures [requestId] = reply.getResultCode ();
        // Each reply is also sent on to the engine right away, apart from the summary built later.
        sendToEngine(reply.toQueryString(), instanceId, testSpecId);
    }

    /* Computation methods --------------------------------*/

    private String latencyList ()
    {
        StringBuffer returnBuffer = new StringBuffer();
        for (int i = 0, samples = latencies.length; i < samples; i++)
        {
            returnBuffer.append((i>0? ",":"") + latencies[i]);
        }
        return returnBuffer.toString();
    }

    /**
     * Averages only positive samples, so unfilled or zero slots are left out; returns -1 when none
     * are positive. The compound int addition truncates after each add, so 120.6 and 80.2 give
     * 120, then 200, and an average of 100.
     */
    private int averageLatency ()
    {
        int latencySum = 0;
        int countSamples = 0;

        for (int i = 0, samples = latencies.length; i < samples; i++)
        {
            if (latencies [i] > 0)
            {
                latencySum += latencies[i];
                ++countSamples;
            }
        }

        return countSamples > 0? latencySum/countSamples : -1;
    }

    private String connectList ()
    {
        StringBuffer returnBuffer = new StringBuffer();
        for (int i = 0, samples = connectTimes.length; i < samples; i++)
        {
            returnBuffer.append((i>0? ",":"") + connectTimes[i]);
        }
        return returnBuffer.toString();
    }

    private int averageConnect ()
    {
        int connectTimeSum = 0;
        int countSamples = 0;

        for (int i = 0, samples = connectTimes.length; i < samples; i++)
        {
            if (connectTimes [i] > 0)
            {
                connectTimeSum += connectTimes[i];
                ++countSamples;
            }
        }

        return countSamples > 0? connectTimeSum/countSamples : -1;
    }

    private String findList ()
    {
        StringBuffer returnBuffer = new StringBuffer();
        for (int i = 0, samples = findTimes.length; i < samples; i++)
        {
            returnBuffer.append((i>0? ",":"") + findTimes[i]);
        }
        return returnBuffer.toString();
    }

    private int averageFind ()
    {
        int findTimeSum = 0;
        int countSamples = 0;

        for (int i = 0, samples = findTimes.length; i < samples; i++)
        {
            if (findTimes [i] > 0)
            {
                findTimeSum += findTimes[i];
                ++countSamples;
            }
        }

        return countSamples > 0? findTimeSum/countSamples : -1;
    }

    private String readList ()
    {
        StringBuffer returnBuffer = new StringBuffer();
        for (int i = 0, samples = readTimes.length; i < samples; i++)
        {
            returnBuffer.append((i>0? ",":"") + readTimes[i]);
        }
        return returnBuffer.toString();
    }

    private int averageRead ()
    {
        int readTimeSum = 0;
        int countSamples = 0;

        for (int i = 0, samples = readTimes.length; i < samples; i++)
        {
            if (readTimes [i] > 0)
            {
                readTimeSum += readTimes[i];
                ++countSamples;
            }
        }

        return countSamples > 0? readTimeSum/countSamples : -1;
    }

    private String failureList ()
    {
        StringBuffer returnBuffer = new StringBuffer();
        for (int i = 0, samples = failures.length; i < samples; i++)
        {
            returnBuffer.append((i>0? ",":"") + failures[i]);
        }
        return returnBuffer.toString();
    }

    /**
     * Reports the largest result code, or -1 when there are no samples; unlike the other helpers
     * it checks for a null array.
     */
    private long maxFailure ()
    {
        long max = -1;
        for (int i = 0, samples = (failures == null)? 0 : failures.length; i < samples; i++)
        {
            max = Math.max (max, failures[i]);
        }
        return max;
    }

    private String pageSizeList ()
    {
        StringBuffer returnBuffer = new StringBuffer();
        for (int i = 0, samples = pageSizes.length; i < samples; i++)
        {
            returnBuffer.append((i>0? ",":"") + pageSizes[i]);
        }
        return returnBuffer.toString();
    }

    /**
     * Unlike the other averages, this returns 0 rather than -1 when no sample is positive.
     */
    private long averagePageSize ()
    {
        int pageSizeSum = 0;
        int countSamples = 0;
        for (int i = 0, samples = pageSizes.length; i < samples; i++)
        {
            if (pageSizes [i] > 0)
            {
                pageSizeSum += pageSizes[i];
                ++countSamples;
            }
        }
        return countSamples > 0? pageSizeSum/countSamples : 0;
    }

    /**
     * Gives one rate per sample, for example 25000 bytes in 200 ms is 25000*8/200 = 1000.0; a
     * sample without a positive latency is written as -1.
     */
    private String throughputList ()
    {
        // bytes * 8 / milliseconds = kbit/sec
        StringBuffer returnBuffer = new StringBuffer();
        for (int i = 0, samples = pageSizes.length; i < samples; i++)
        {
            returnBuffer.append((i>0? ",":"") + ((latencies[i] > 0)? String.valueOf(pageSizes [i]*8f/latencies[i]) : "-1"));
        }
        return returnBuffer.toString();
    }

    /**
     * Divides total bits by total time over samples with positive latency, so longer fetches weigh
     * more. For example, 10000 and 30000 bytes, each taking 100 ms, give 40000*8/200 = 1600 rather
     * than the mean of the two separate rates.
     */
    private float averageThroughput ()
    {
        long sum = 0;
        long latencySum = 0;
        int countSamples = 0;

        for (int i = 0, samples = pageSizes.length; i < samples; i++)
        {
            if (latencies [i] > 0)
            {
                sum += pageSizes[i];
                latencySum += latencies[i];
                ++countSamples;
            }
        }
        return countSamples > 0? (float) (sum*8)/latencySum : -1;
    }

    /* Test methods --------------------------*/

    public void runTest()
    {
        percentComplete = 0f;
        running = true;
        // Names are resolved once, and only the first address is used for every request. A lookup
        // failure is swallowed, so resolvedIp keeps its earlier value.
        if (!IP.isIP(host))
        {
            try
            {
                IP [] ip = IP.getAllByName(host);
                resolvedIp = ip[0].toIP();
                if (ip != null && ip.length > 1)
                {
                    OUT ("WebTest.runTest() host=" + host + " ip address size=" + ip.length);
                }
            } catch (Exception e) {}
        }
        else
        {
            resolvedIp = host;
        }

        // With no explicit count, the number of samples is the test length divided by the
        // interval: 300000/10000 gives 30.
        int samples = count == 0? (int) duration/interval : count;

        latencies = new float [samples];             //  detail.latency
        connectTimes = new float [samples]; // detail.connect
        findTimes = new float [samples];       // detail.find
        readTimes = new float [samples];       // detail.read
        pageSizes = new float [samples];     // detail.pagesize
        failures = new int [samples];           // detail.failure

        for (int i = 0; i < samples; i++) { failures [i] = 0;}

        // When stopTest ends the loop early, the slots it never reached stay zero. They are left
        // out of the averages but still appear in the lists as 0.0.
        for (int i = 0; i < samples && running; i++)
        {
            new WebRequest (this, resolvedIp, host, url, port, i, timeout, userCode, password, scheme, check);
            // The pause comes after each request is started, so the requests are spaced by the
            // interval; an interrupted sleep is ignored.
            try { Thread.sleep(interval); } catch (Exception e) { }
        }
        // Set when the loop ends, whether because every sample was started or because the test was
        // stopped.
        percentComplete =  100.0f;
    }

    public String getDetailResults()
    {
        // Each field is a comma-separated per-sample list in request-id order, and each key starts
        // with "&" so the result can be appended to an existing query string.
        String returnString  =   "&detail.failure="  + failureList() +
                             "&detail.latency="     + latencyList  () +
                             "&detail.url="         + url +
                             "&detail.connect="     + connectList  () +
                             "&detail.find="        + findList  () +
                             "&detail.read="        + readList  () +
                             "&detail.pagesize="    + pageSizeList () +
                             "&detail.kbsec="       + throughputList ();
        return returnString;
    }

    public String getResults()
    {
        // The summary counterpart of the detail lists: the worst failure code, the average of each
        // timing, the page size and the overall throughput.
        String returnString =  "&web.failure="  + maxFailure () +
                             "&web.latency="     + averageLatency  () +
                             "&web.url="      + url +
                             "&web.connect="     + averageConnect  () +
                             "&web.find="        + averageFind() +
                             "&web.read="        + averageRead   () +
                             "&web.pagesize="    + averagePageSize() +
                             "&web.kbsec="       + averageThroughput ();
        return returnString;
    }
}
