package weltavia.sip;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Hashtable;

import myspeedserver.rta.AgentTest;
import myspeedserver.rta.ErrorCode;
import myspeedserver.rta.IP;
import myspeedserver.rta.RTAPluginTest;
import weltavia.conference.RTT;
import weltavia.conference.U;

/**
* Sip Test
*/
public class SipTest extends RTAPluginTest implements IMyTimer
{
	// Set when the test is stopped or the current run times out.
	private volatile boolean stopRequested = false;
	private volatile boolean running;
	
	// Resolved IP address of control server.
	private String resolvedHost;
	private String host;
	private int testSpecId;
	private String instanceId;
	private String userId;
	private String passId;
	private String sendTo;
	private String protocol;
	private int port;
	private int intervalMillis;
	private int timeoutMillis;
	private long durationMillis;
	private int rttNumTests;
	private int rttPort;

	// Data needed to produce detailed results.
	private float[] registerLatencies = null;
	private float[] optionsLatencies = null;
	private float[] inviteLatencies = null;
	private float[] cancelLatencies = null;
	private int[] statuses = null;
	private int[] rttMins = null;
	private int[] rttMaxes = null;
	private int[] rttAvgs = null;

	// How long the latest test run has progressed.
	private double percentComplete;
	// Used while test is running to detect if the call timed out.
	private MyTimer timer;

	// Test results status codes.  These are placed in the statuses array.
	public static final int STATUS_SUCCESS = 9000;
	public static final int STATUS_SERVER_DOWN = 9001;
	public static final int STATUS_ABORTED = 9002;


	/**
	* Reads the test options; rttport 0 means the SIP port is used for the RTT test.
	*/
	public SipTest(Hashtable pluginInfo, AgentTest testSpec)
	{
		super(pluginInfo, testSpec);
		instanceId = testSpec.getInstanceId();
		testSpecId = testSpec.getTestSpecId();
		// The option is in minutes: the default of 5 gives 5 * 60 * 1000 = 300000 ms.
		durationMillis = getTestOption("duration", 5) * 60 * 1000;
		intervalMillis = getTestOption("interval", 5000);
		timeoutMillis = getTestOption("timeout", 8000);
		// The SIP server (ip address or hostname).
		host = getTestOption("host", "localhost");
		port = getTestOption("port", 5000);
		userId = getTestOption("userid", null);
		passId = getTestOption("passid", null);
		sendTo = getTestOption("sendto", null);
		protocol = getTestOption("type", "udp");

		rttNumTests = getTestOption("rttnumtests", 4);
		rttPort = getTestOption("rttport", 0);
		// An rttport of 0 falls back to the SIP port, so the default RTT probe targets the same
		// port as the SIP traffic.
		rttPort = (rttPort != 0) ? rttPort : port;
	}
	
	/**
	* Not used.
	*/
	public int doMore(int moreTime)
	{
		return 0;
	}
	
	/**
	* Twice the test duration, in seconds.
	*/
	public int getTestTimeout()
	{
		// The int cast applies to durationMillis before the division; with the default of 300000
		// ms this returns 600 seconds.
		return ((int)durationMillis/1000) * 2;
	}

	/**
	* Test the server availability by opening a TCP connection.
	*/
	public boolean isServerListening(String ip, int port)
	{
		boolean serverStatus = false;
		Socket socket = null;
		
		OUT("Sip serverListening check ip="+ ip +" port="+ port);
		try
		{
			InetAddress serverAddress = InetAddress.getByName(ip);
			socket = new Socket();
			socket.bind(null);
			// The connect attempt gives up after 2000 ms, so a down server costs at most about
			// that much per run.
			socket.connect(new InetSocketAddress(serverAddress, port), 2000);
			// A linger of 2 seconds makes close() wait up to that long to send unsent data.
			socket.setSoLinger(true, 2);
			serverStatus = true;
		} catch (Exception ex) {
			// Ignore - expected to throw when server not accessible
		}
		// The socket is closed on every path, whether or not the connect succeeded.
		try { if(socket!=null) socket.close(); } catch (Exception ex) {}
		
		return serverStatus;
	}

	/**
	* Called by the RTA to stop processing on the current test.
	*/
	public void stopTest()
	{
		running = false;
		stopRequested = true;
	}

	/**
	* No detailed error code is provided.
	*/
	public ErrorCode getErrorCode() { return null; }

	/** 
	* Returns the percent complete of the current test.
	*/
	public int getPercentComplete() { return (int)percentComplete; }

	private String registerLatencyList()
	{
		StringBuffer latencies = new StringBuffer();
		for (int i = 0, num = registerLatencies.length; i < num; i++) {
			// Runs that did not end in STATUS_SUCCESS are reported as -1, so list positions still
			// match run numbers.
			latencies.append(((i > 0) ? "," : "") +
						(((statuses[i] == STATUS_SUCCESS)) ? "" + registerLatencies[i] : "-1"));
		}
		return latencies.toString();
	}
	private int averageRegisterLatency()
	{
		int latency = 0;
		int num = 0;
		for (int i = 0, numSamples = registerLatencies.length; i < numSamples; i++) {
			if (statuses[i] == STATUS_SUCCESS) {
				// The float is added into an int, so the fractional part of each latency is
				// truncated.
				latency += registerLatencies[i];
				num++;
			}
		}
		// Integer division; with no successful run -1 is returned rather than dividing by zero.
		return (num > 0) ? latency / num : -1;
	}

	private String optionsLatencyList()
	{
		StringBuffer latencies = new StringBuffer();
		for (int i = 0, num = optionsLatencies.length; i < num; i++) {
			latencies.append(((i > 0) ? "," : "") +
							(((statuses[i] == STATUS_SUCCESS)) ? "" + optionsLatencies[i] : "-1"));
		}
		return latencies.toString();
	}
	private int averageOptionsLatency()
	{
		int latency = 0;
		int num = 0;
		for (int i = 0, numSamples = optionsLatencies.length; i < numSamples; i++) {
			if (statuses[i] == STATUS_SUCCESS) {
				latency += optionsLatencies[i];
				num++;
			}
		}
		return (num > 0) ? latency / num : -1;
	}

	private String inviteLatencyList()
	{
		StringBuffer latencies = new StringBuffer();
		for (int i = 0, num = inviteLatencies.length; i < num; i++) {
			latencies.append(((i > 0) ? "," : "") +
							(((statuses[i] == STATUS_SUCCESS)) ? "" + inviteLatencies[i] : "-1"));
		}
		return latencies.toString();
	}
	private int averageInviteLatency()
	{
		int latency = 0;
		int num = 0;
		for (int i = 0, numSamples = inviteLatencies.length; i < numSamples; i++) {
			if (statuses[i] == STATUS_SUCCESS) {
				latency += inviteLatencies[i];
				num++;
			}
		}
		return (num > 0) ? latency / num : -1;
	}

	private String cancelLatencyList()
	{
		StringBuffer latencies = new StringBuffer();
		for (int i = 0, num = cancelLatencies.length; i < num; i++) {
			latencies.append(((i > 0) ? "," : "") +
						(((statuses[i] == STATUS_SUCCESS)) ? "" + cancelLatencies[i] : "-1"));
		}
		return latencies.toString();
	}
	private int averageCancelLatency()
	{
		int latency = 0;
		int num = 0;
		for (int i = 0, numSamples = cancelLatencies.length; i < numSamples; i++) {
			if (statuses[i] == STATUS_SUCCESS) {
				latency += cancelLatencies[i];
				num++;
			}
		}
		return (num > 0) ? latency / num : -1;
	}

	private String lossList()
	{
		int i, num = 0;
		StringBuffer lossList = new StringBuffer();
		// A null statuses array, before runTest has run, gives an empty list instead of an
		// exception.
		if (statuses != null) num = statuses.length;
		for (i = 0; i < num; i++) {
			lossList.append(((i > 0) ? "," : "") + ((statuses[i] != STATUS_SUCCESS) ? "100" : "0"));
		}
		return lossList.toString();
	}
	private float lossPercent()
	{
		int i, num = 0, lost = 0;
		if (statuses != null) num = statuses.length;
		for (i = 0; i < num; i++) {
			lost += (statuses[i] != STATUS_SUCCESS) ? 1 : 0;
		}
		// Return the loss average as a percentage (0-100)
		return (num > 0) ? ((float)lost / num) * 100f : -1f;
	}

	private String rttMinList()
	{
		// Return as array string.
		StringBuffer rttMinValues = new StringBuffer();
		for (int i = 0, num = rttMins.length; i < num; i++) {
			rttMinValues.append(((i > 0) ? "," : "") +
							(((statuses[i] == STATUS_SUCCESS)) ? "" + rttMins[i] : "-1"));
		}
		return rttMinValues.toString();
	}
	private int averageRttMin()
	{
		int num = 0, value = 0;
		for (int i = 0, numStatuses = rttMins.length; i < numStatuses; i++) {
			if (statuses[i] == STATUS_SUCCESS) {
				value += rttMins[i];
				num++;
			}
		}
		// Unlike the latency averages, the RTT averages return 0 when no run succeeded.
		return (num > 0) ? value / num : 0;
	}

	private String rttMaxList()
	{
		// Return as array string.
		StringBuffer rttMaxValues = new StringBuffer();
		for (int i = 0, num = rttMaxes.length; i < num; i++) {
			rttMaxValues.append(((i > 0) ? "," : "") +
							(((statuses[i] == STATUS_SUCCESS)) ? "" + rttMaxes[i] : "-1"));
		}
		return rttMaxValues.toString();
	}
	private int averageRttMax()
	{
		int num = 0, value = 0;
		for (int i = 0, numStatuses = rttMaxes.length; i < numStatuses; i++) {
			if (statuses[i] == STATUS_SUCCESS) {
				value += rttMaxes[i];
				num++;
			}
		}
		return (num > 0) ? value / num : 0;
	}

	private String rttAvgList()
	{
		// Return as array string.
		StringBuffer rttAvgValues = new StringBuffer();
		for (int i = 0, num = rttAvgs.length; i < num; i++) {
			rttAvgValues.append(((i > 0) ? "," : "") +
							(((statuses[i] == STATUS_SUCCESS)) ? "" + rttAvgs[i] : "-1"));
		}
		return rttAvgValues.toString();
	}
	private int averageRttAvg()
	{
		int num = 0, value = 0;
		for (int i = 0, numStatuses = rttAvgs.length; i < numStatuses; i++) {
			if (statuses[i] == STATUS_SUCCESS) {
				value += rttAvgs[i];
				num++;
			}
		}
		return (num > 0) ? value / num : 0;
	}

	/**
	* Called by the timer created at the start of each sip test run when the run
	* does not complete within 'timeout' milliseconds. The timer is cancelled at
	* the end of each run.
	*/
	public void onTimer(MyTimer timer)
	{
		// Treat as a timeout.
		stopRequested = true;
	}

	/**
	* Runs an RTT probe against the resolved host and rttPort and records
	* the min, max and average values for this run.
	*/
	private void runRttTest(int testNum)
	{
		// Short pause before the probe.
		U.sleep(250L);
		StringBuffer status = new StringBuffer();
		status.append("SipTest.doRttTest "+ resolvedHost +" performing "+ rttNumTests);
		RTT p = new RTT();
		p.measure(resolvedHost, rttPort, rttNumTests);
		rttMins[testNum] = p.getMin();
		rttMaxes[testNum] = p.getMax();
		rttAvgs[testNum] = p.getAverage();
		status.append(" max="+ rttMaxes[testNum] +" ms, avg="+ rttAvgs[testNum] +" ms, min="+ rttMins[testNum] +"ms");
		int[] samples = p.getSamples();
		for (int i = 0; i < samples.length; i++) {
			status.append(" #"+ i +"="+ samples[i] +" ms");
		}
		OUT(status.toString());
	}

	/**
	* Runs the REGISTER, OPTIONS, INVITE and CANCEL sequence once per interval
	* for the configured duration and sends each run's results to the engine.
	*/
	public void runTest()
	{
		running = true;
		percentComplete = 0;
	
		if (!IP.isIP(host))
		{
			try {
				// If resolution fails the name itself is kept, so the run fails as unreachable.
				resolvedHost = IP.getAllByName(host)[0].toIP();
			} catch (Exception ex) { resolvedHost = host; }
		} else {
			resolvedHost = host;
		}

		// With the defaults, 300000 / 5000 gives 60 runs. An interval of 0 throws
		// ArithmeticException here.
		int numSessions = (int)durationMillis / intervalMillis;
		registerLatencies = new float[numSessions];
		optionsLatencies = new float[numSessions];
		inviteLatencies = new float[numSessions];
		cancelLatencies = new float[numSessions];
		statuses = new int[numSessions];
		rttMins = new int[numSessions];
		rttMaxes = new int[numSessions];
		rttAvgs = new int[numSessions];
		for (int i = 0; i < numSessions; i++) {
			statuses[i] = 0;
		}

		SipTester sip = null;

		long sendTime = 0, recvTime = 0;

		// Break into user and host sections.
		String sendToUser = null;
		String sendToAddress = null;
		int pos = (sendTo == null) ? -1 : sendTo.indexOf("@");
		// A sendTo with no "@", or with "@" as its first character, is taken as a bare user at the
		// SIP server itself.
		if (pos <= 0)
		{
			sendToUser = sendTo;
			sendToAddress = "sip:" + resolvedHost + ":" + port;
		}
		else
		{
			String destination = sendTo;
			// Remove sip: reference if present.
			if (sendTo.toLowerCase().startsWith("sip:")) {
				destination = sendTo.substring(4);
				// pos was found in the original string, so it is shifted to index the string with
				// "sip:" removed.
				pos -= 4;
			}
			// destination is now user@host with an optional port.
			sendToUser = destination.substring(0, pos);
			sendToAddress = "sip:" + destination;
		}

		for (int i = 0; (i < numSessions) && running; i++)
		{
			// A fresh timer per run; if the run takes longer than timeoutMillis, onTimer sets
			// stopRequested, which marks the run as aborted below.
			timer = new MyTimer(this, timeoutMillis);
			// Reset after the timer is created, so each run begins without the previous run's
			// timeout flag.
			stopRequested = false;
			boolean serverAlive = isServerListening(resolvedHost, port);
			if (!serverAlive)
			{
				OUT("SipTest server not listening");
				// The SIP sequence is still attempted; this status stays only if the run is later
				// stopped or an exception is thrown.
				statuses[i] = STATUS_SERVER_DOWN;
			}
			try {
				// A random non-negative long is used as the call id for each run.
				long randomCallId = (long)(Math.random() * Long.MAX_VALUE);
				sip = new SipTester(this, resolvedHost, port, userId, ""+randomCallId, passId, protocol);
				String destination =  "sip:" + resolvedHost + ":" + port;

				OUT("SipTest prot="+ protocol +" uri="+ destination);

				OUT("SipTest --- REGISTER start ---");
				sendTime = System.currentTimeMillis();
				sip.sendRequest("REGISTER", destination, userId, null, null);
				sip.waitForResponse();
				recvTime = System.currentTimeMillis();
				registerLatencies[i] = (float)(recvTime - sendTime);
				OUT("SipTest --- REGISTER finish ---");
				// The status is cleared only if the run has not already timed out, so a
				// SERVER_DOWN mark survives a timed-out REGISTER.
				if (!stopRequested) statuses[i] = 0;


				OUT("SipTest --- OPTIONS start ---");
				sendTime = System.currentTimeMillis();
				sip.newRequest();
				sip.sendRequest("OPTIONS", destination, userId, null, null);
				sip.waitForResponse();
				recvTime = System.currentTimeMillis();
				optionsLatencies[i] = (float)(recvTime - sendTime);
				OUT("SipTest --- OPTIONS finish ---");


				OUT("SipTest --- INVITE start ---");
				sendTime = System.currentTimeMillis();
				String sdp = "v=0\r\n" +
				"o=3cxVCE 224074095 152547165 IN IP4 "+ sip.getLocalIp() +"\r\n" +
				"s=3cxVCE Audio Call\r\n" +
				"c=IN IP4 "+ sip.getLocalIp() +"\r\n" +
				"t=0 0\r\n" +
				"m=audio 40004 RTP/AVP 0 8 3 101\r\n" +
				"a=rtpmap:0 PCMU/8000\r\n" +
				"a=rtpmap:8 PCMA/8000\r\n" +
				"a=rtpmap:3 GSM/8000\r\n" +
				"a=rtpmap:101 telephone-event/8000\r\n" +
				"a=fmtp:101 0-15\r\n" +
				"a=ptime:20\r\n" +
				"a=sendrecv\r\n";
				sip.newRequest();
				sip.prepareInvite();
				sip.sendRequest("INVITE", sendToAddress, sendToUser, sdp.getBytes(), "application/sdp");
				int responseCode;
				do {
					sip.waitForResponse();
					responseCode = sip.getResponseCode();
					OUT("SipTest INVITE response="+ responseCode);
				} while (responseCode == 100);
				recvTime = System.currentTimeMillis();
				inviteLatencies[i] = (float)(recvTime - sendTime);
				OUT("SipTest --- INVITE finish ---");
			
			
				// Hold the call for 3000 milliseconds before cancelling.
				try { Thread.sleep(3000); } catch (Exception ex) { }


				OUT("SipTest --- CANCEL start --- "+ responseCode);
				// Only cancel after a response between 180 and 200.
				if ((responseCode >= 180) && (responseCode <= 200)) {
					sendTime = System.currentTimeMillis();
					sip.sendRequest("CANCEL", sendToAddress, sendToUser, null, null);
					sip.waitForResponse();
					responseCode = sip.getResponseCode();
					recvTime = System.currentTimeMillis();
					cancelLatencies[i] = (float)(recvTime - sendTime);
				} else {
					cancelLatencies[i] = -1;
				}

				sip.close();

				OUT("SipTest --- CANCEL stop --- "+ responseCode);

				// Reached only if no exception was thrown, so a run that threw keeps its earlier
				// status.
				statuses[i] = STATUS_SUCCESS;

				// Perform an RTT (Round Trip Time) test.
				if (rttNumTests > 0) {
					runRttTest(i);
				}
			}
			catch (Exception ex) {
				OUT("SipTest.runTest host "+ host +" exception:"+ ex.getMessage());
				if (sip != null) sip.close();
			}
			// The run's timer is cancelled before the stopRequested check, so the timer cannot
			// change the result after this point.
			if (timer != null) timer.cancel();

			// If the plug-in did not complete the test, then don't report a value.
			if (stopRequested) {
				// A stopped or timed-out run is marked aborted unless it was already marked as
				// server down.
				statuses[i] = (statuses[i] != STATUS_SERVER_DOWN) ? STATUS_ABORTED : STATUS_SERVER_DOWN;
			}
			String engineParams = buildEngineParams(i);
			// Send results to the engine.
			sendToEngine(engineParams, instanceId, testSpecId);
			
			// The pause follows the run, so one cycle lasts the run time plus intervalMillis, not
			// intervalMillis.
			try { Thread.sleep(intervalMillis); } catch (Exception ex) {}
		}
		percentComplete = 100;
	}
	
	/**
	* Builds the result parameters of a single test run that are sent to the engine.
	*/
	public String buildEngineParams(int testNum)
	{
		StringBuffer params = new StringBuffer();
		params.append("&ttype=7");
		// Loss for a single run is all or nothing: 0 for success, 100 otherwise.
		int loss = (statuses[testNum] == STATUS_SUCCESS) ? 0 : 100;
		params.append("&loss="+ loss);
		params.append("&rlatency="+ registerLatencies[testNum]);
		params.append("&olatency="+ optionsLatencies[testNum]);
		params.append("&ilatency="+ inviteLatencies[testNum]);
		params.append("&clatency="+ cancelLatencies[testNum]);
		return params.toString();
	}

	/**
	* Called when building detailed report.
	*/
	public String getDetailResults()
	{
		StringBuffer results = new StringBuffer();
		results.append("&detail.rlatency="+ registerLatencyList());
		results.append("&detail.olatency="+ optionsLatencyList());
		results.append("&detail.ilatency="+ inviteLatencyList());
		results.append("&detail.clatency="+ cancelLatencyList());
		results.append((rttNumTests > 0)
			? "&detail.rttmin="+ rttMinList() +
			  "&detail.rttmax="+ rttMaxList() +
			  "&detail.rttavg="+ rttAvgList() : "");
		results.append("&detail.loss="+ lossList());
		return results.toString();
	}

	/**
	* Return results as a URL encoded string where average latencies are expressed in milliseconds
	* and loss percent is expressed as a percent (0-100).
	*/
	public String getResults()
	{
		StringBuffer results = new StringBuffer();
		results.append("&sip.rlatency="+ averageRegisterLatency());
		results.append("&sip.olatency="+ averageOptionsLatency());
		results.append("&sip.ilatency="+ averageInviteLatency());
		results.append("&sip.clatency="+ averageCancelLatency());
		results.append((rttNumTests > 0)
			? "&sip.rttmin="+ averageRttMin() +
			  "&sip.rttmax="+ averageRttMax() + 
			  "&sip.rttavg="+ averageRttAvg() : "");
		results.append("&sip.loss="+ lossPercent());
		return results.toString();
	}
}
