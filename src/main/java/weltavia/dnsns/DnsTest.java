package weltavia.dnsns;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Hashtable;

import myspeedserver.rta.AgentTest;
import myspeedserver.rta.ErrorCode;
import myspeedserver.rta.IP;
import myspeedserver.rta.RTAPluginTest;
import weltavia.conference.DNSCode;
import weltavia.conference.DnsQuery;
import weltavia.conference.DnsReply;
import weltavia.conference.IMyTimer;
import weltavia.conference.MyTimer;
import weltavia.conference.RTT;
import weltavia.conference.U;

/**
 * Runs one DNS check per interval against up to three name servers and reports latency, loss, the
 * reply text and optional round-trip times for each. Arrays with suffix 1, 2 and 3 belong to host,
 * host2 and host3, and are all indexed by iteration.
 */
public class DnsTest
	extends RTAPluginTest
	implements IMyTimer
{
	private boolean running;
	
	private DatagramSocket dnsSocket1 = null;
	private DatagramSocket dnsSocket2 = null;
	private DatagramSocket dnsSocket3 = null;
	private DnsReply reply = null;
	private MyTimer timer;

	private String host1Ip,host2Ip,host3Ip,host,host2,host3;
	private String instanceId;
	private int testSpecId;

	private String qname, check;
	private int interval, timeout;
	private long durationMs;
	private int rttNumTests, rttPort;

	private float[] latency1 = null;
	private int[] status1 = null;
	private String[] nsResult1 = null; // used to report DNS name server return
    private String[] nsPacket1 = null; // used to report DNS name server return
	// rtt
	private int[] rttMin1 = null;
	private int[] rttMax1 = null;
	private int[] rttAvg1 = null;
	
	private float[] latency2 = null;
	private int[] status2 = null;
	private String[] nsResult2 = null; // used to report DNS name server return
    private String[] nsPacket2 = null; // used to report DNS name server return
	// rtt
	private int[] rttMin2 = null;
	private int[] rttMax2 = null;
	private int[] rttAvg2 = null;
	
	private float[] latency3 = null;
	private int[] status3 = null;
	private String[] nsResult3 = null; // used to report DNS name server return
    private String[] nsPacket3 = null; // used to report DNS name server return
	// rtt
	private int[] rttMin3 = null;
	private int[] rttMax3 = null;
	private int[] rttAvg3 = null;

	// DNS query type: 1 = address record, 12 = pointer record
	private int queryType = DNSCode.TYPE_A;

	private double percentComplete;

	// error codes
	public static final int SUCCESS = 9000;
	public static final int NOT_LISTENING = 9001;
	public static final int ERROR = 9002;
	public static final int UNUSED = 9003;

	/**
	 * Reads all options here. Host names are resolved only when runTest starts.
	 */
	public DnsTest(Hashtable p,AgentTest test)
	{
		super(p, test);

		instanceId = test.getInstanceId();
		testSpecId = test.getTestSpecId();

		host = getTestOption("host", "localhost");
		host2 = getTestOption("host2", "");
		host3 = getTestOption("host3", "");
		qname = getTestOption("name", null);
		check = getTestOption("check", "false");
		interval = getTestOption("interval", 10000);
		timeout = getTestOption("timeout", 8000); // 8 seconds
		// The duration option is in minutes: the default 5 gives 5*60*1000 = 300000 ms.
		durationMs = getTestOption("duration",5)*60*1000;
		rttNumTests = getTestOption("rttnumtests", 4);
		rttPort = getTestOption("rttport", 0);
		// A port of 0 means "not set" and becomes 53, so a zero round-trip port is never used.
		rttPort = rttPort==0?53:rttPort; // Change to DNS default port
	}

	// abstract class methods

	public int getTestTimeout()
	{
		// Twice the run length in seconds: the default 300000 ms gives 300/1 * 2 = 600 seconds.
		return ((int)durationMs/1000) * 2; // return seconds plus room for startup and shutdown
	}

	public int doMore(int howMany)
	{
		// Does nothing. The work count is fixed by duration and interval in runTest.
		return 0;
	}

	/**
	 * Clears the flag only. A receive already blocking ends by timeout or timer, not by this call.
	 */
	public void stopTest()
	{
		running = false;
	}

	/**
	 * return last error code
	 */
	public ErrorCode getErrorCode()
	{
		return null;
	}

	/**
		Return percentage of work completed so far.
	*/
	public int getPercentComplete()
	{
		return (int)percentComplete;
	}


	/**
	 * Tests if a server accepts TCP connections on the given
	 * host and port number.
	 * If any error occurs, the server is assumed not to be running
	 * or being unreachable.
	 *
	 * @param ipaddr The host name to be tested.
	 * @param port The port number to be tested.
	 * @return true if and only if a connection to the specified host and port succeeded; false otherwise.
	 */
	public boolean isListening(String ipaddr, int port)
	{
		boolean success = false;
		Socket socket = null;

		OUT("DnsTest serverListening check ip="+ipaddr+" port="+port);

		try
		{
			// Any failure here (resolution, refused connection, or the 2000 ms connect timeout)
			// leaves success false.
			InetAddress ipAddress = InetAddress.getByName(ipaddr);
			socket = new Socket();
			// bind(null) picks an ephemeral local port and address.
			socket.bind(null);
			socket.connect(new InetSocketAddress(ipAddress,port),2000);
			// Linger of 2 seconds bounds how long close() can block on unsent data.
			socket.setSoLinger(true, 2);
			success = true;
		}
		catch(Exception e)
		{
		}

		try
		{
			if(socket!=null) socket.close();
		}
		catch (Exception e)
		{
		}

		return success;
	}

		/**
		 * Parses passed string for ip octets.
		 *
		 * @param ip The ip octets separated by '.' character to be extracted
		 * @return String array containing the four individual octets or null if
		 *         the string does not contain exactly three '.' characters or a part
		 *         is not a number
		 */
		public static String[] parseOctets(String ip)
		{
			int pos = -1;
			int count = 0;
			boolean valid = true;
			int[] dots = {-1, -1, -1};
			String[] octets = new String[4];

			// 46 is the character code of '.'. More than three dots stops the scan and makes the
			// result null.
			while((pos = ip.indexOf(46, pos + 1)) != -1)
			{
				if(count == 3)
				{
					valid = false;
					break;
				}

				dots[count++] = pos;
			}

			// Exactly three dots is required, and each part must be a number, so a host name such
			// as "mail.example.co.uk" or "www.example.test." gives null.
			if(valid && (count == 3))
			{
				boolean stillValid = true;
				String octet = null;

				if(valid)
				{
					int startPos = -1;

					for(int i = 0; i < 4; i++)
					{
						if(!stillValid)
							break;

						try
						{
							// The last part runs from the third dot to the end of the string.
							octet = (i < 3) ? ip.substring(startPos + 1, dots[i]) : ip.substring(startPos + 1);
							octets[i] = octet;
							Integer.parseInt(octet);

							if(i < 3)
								startPos = dots[i];
						}
						catch(NumberFormatException nfe)
						{
							valid = false;
							stillValid = false;
						}
					}
				}
			}
			else
				return null;

			return valid ? octets : null;
		}


	/**
		Sends one DNS query for the given name to the given name server
		over UDP and records the reply, result and latency for iteration i.
		@throws java.io.IOException
	*/
	private boolean runQuery1(String nsHost, String name, int myTimeout, int i)
		throws IOException
	{
		byte[] response;
		InetAddress InetAddr;
		DnsQuery query;
		DatagramPacket replyPacket;
		DatagramPacket queryPacket;
		int port = 53; // default DNS port
		byte[] temp;
		String octets[];

			octets = parseOctets(name);

			if(octets == null)
			{
				// queryType is a shared field, not a local one. It must be set before collectAnswers reads it
				// below, and each query resets it.
				queryType = DNSCode.TYPE_A;
				query = new DnsQuery(null, name, queryType, null);
			}
			else
			{ // reverse name
				String reverseName = ( octets[3] + "." + octets[2] + "." + octets[1] + "." + octets[0] + ".IN-ADDR.ARPA" );
				queryType = DNSCode.TYPE_PTR;
				query = new DnsQuery(null, reverseName, queryType, null);
			}

			dnsSocket1 = new DatagramSocket();
			InetAddr = InetAddress.getByName(nsHost);

			temp = query.getData();
			queryPacket = new DatagramPacket(temp, temp.length, InetAddr, port);

			// A max of 512 bytes is allowed for dns responses.
			replyPacket = new DatagramPacket(new byte[512], 512);
			long start = System.currentTimeMillis();
			// The socket read timeout equals the timer period set in checkDns1. Whichever fires
			// first ends the wait.
			dnsSocket1.setSoTimeout(myTimeout);
			dnsSocket1.send(queryPacket);

			// running is checked after send and again after receive, so stopTest() ends the query. The
			// timer callback closes the socket, so a late reply is not recorded as a success.
			if(!running) return false;
			dnsSocket1.receive(replyPacket);
			if(!running) return false;

        	long stop = System.currentTimeMillis();

			// Copies only the received bytes, so DnsReply never sees leftover buffer contents.
			response = new byte[replyPacket.getLength()];
			nsPacket1[i] = (replyPacket != null && replyPacket.getLength() > 0) ? "y":"n";

			System.arraycopy(replyPacket.getData(), 0, response, 0, response.length);
			reply = new DnsReply(null, response);

			StringBuffer result = new StringBuffer();
			if(reply.collectAnswers(queryType, result))
				nsResult1[i] = result.toString();
			else
				nsResult1[i] = "no dns entry";

			status1[i] = DnsTest.SUCCESS;
			// Clamped to at least 1 ms, so a successful reply never shows 0 latency.
			latency1[i] = Math.max(1, stop-start);
		return true;
	}

	private boolean runQuery2(String nsHost, String name, int myTimeout, int i)
		throws IOException
	{
		byte[] response;
		InetAddress InetAddr;
		DnsQuery query;
		DatagramPacket replyPacket;
		DatagramPacket queryPacket;
		int port = 53; // default DNS port
		byte[] temp;
		String octets[];

		octets = parseOctets(name);

		if(octets == null)
		{
			queryType = DNSCode.TYPE_A;
			query = new DnsQuery(null, name, queryType, null);
		}
		else
		{ // reverse name
			String reverseName = ( octets[3] + "." + octets[2] + "." + octets[1] + "." + octets[0] + ".IN-ADDR.ARPA" );
			queryType = DNSCode.TYPE_PTR;
			query = new DnsQuery(null, reverseName, queryType, null);
		}

		dnsSocket2 = new DatagramSocket();
		InetAddr = InetAddress.getByName(nsHost);

		temp = query.getData();
		queryPacket = new DatagramPacket(temp, temp.length, InetAddr, port);

		// A max of 512 bytes is allowed for dns responses.
		replyPacket = new DatagramPacket(new byte[512], 512);
		long start = System.currentTimeMillis();
		dnsSocket2.setSoTimeout(myTimeout);
		dnsSocket2.send(queryPacket);

		if(!running) return false;
		dnsSocket2.receive(replyPacket);
		if(!running) return false;

		long stop = System.currentTimeMillis();

		response = new byte[replyPacket.getLength()];
		nsPacket2[i] = (replyPacket != null && replyPacket.getLength() > 0) ? "y":"n";

		System.arraycopy(replyPacket.getData(), 0, response, 0, response.length);
		reply = new DnsReply(null, response);

		StringBuffer result = new StringBuffer();
		if(reply.collectAnswers(queryType, result))
			nsResult2[i] = result.toString();
		else
			nsResult2[i] = "no dns entry";

		status2[i] = DnsTest.SUCCESS;
		latency2[i] = Math.max(1, stop-start);
		return true;
	}
	
	private boolean runQuery3(String nsHost, String name, int myTimeout, int i)
		throws IOException
	{
		byte[] response;
		InetAddress InetAddr;
		DnsQuery query;
		DatagramPacket replyPacket;
		DatagramPacket queryPacket;
		int port = 53; // default DNS port
		byte[] temp;
		String octets[];

		octets = parseOctets(name);

		if(octets == null)
		{
			queryType = DNSCode.TYPE_A;
			query = new DnsQuery(null, name, queryType, null);
		}
		else
		{ // reverse name
			String reverseName = ( octets[3] + "." + octets[2] + "." + octets[1] + "." + octets[0] + ".IN-ADDR.ARPA" );
			queryType = DNSCode.TYPE_PTR;
			query = new DnsQuery(null, reverseName, queryType, null);
		}

		dnsSocket3 = new DatagramSocket();
		InetAddr = InetAddress.getByName(nsHost);

		temp = query.getData();
		queryPacket = new DatagramPacket(temp, temp.length, InetAddr, port);

		// A max of 512 bytes is allowed for dns responses.
		replyPacket = new DatagramPacket(new byte[512], 512);
		long start = System.currentTimeMillis();
		dnsSocket3.setSoTimeout(myTimeout);
		dnsSocket3.send(queryPacket);

		if(!running) return false;
		dnsSocket3.receive(replyPacket);
		if(!running) return false;

		long stop = System.currentTimeMillis();

		response = new byte[replyPacket.getLength()];
		nsPacket3[i] = (replyPacket != null && replyPacket.getLength() > 0) ? "y":"n";

		System.arraycopy(replyPacket.getData(), 0, response, 0, response.length);
		reply = new DnsReply(null, response);

		StringBuffer result = new StringBuffer();
		if(reply.collectAnswers(queryType, result))
			nsResult3[i] = result.toString();
		else
			nsResult3[i] = "no dns entry";

		status3[i] = DnsTest.SUCCESS;
		latency3[i] = Math.max(1, stop-start);
		return true;
	}

	// IMyTimer interface methods

		/**
		Call back method executed by MyTimer class when timer expires.
		*/
		public void onTimer(MyTimer timer)
		{
			// Each close is wrapped separately because sockets of unused or not-yet-run servers
			// are still null.
			try { dnsSocket1.close(); } catch(Exception e) { }
			try { dnsSocket2.close(); } catch(Exception e) { }
			try { dnsSocket3.close(); } catch(Exception e) { }
		}

	/**
	 * Builds the result string of iteration i for the first name server.
	 *
	 * @param i The iteration index.
	 * @return The result string to send to the engine.
	 */
	public String buildEngineResult(int i)
	{
		// Loss is all or nothing per iteration: 0 on SUCCESS, otherwise 100. Latency is sent even
		// when the query failed.
		String ls = "&ttype=3&loss="+(status1[i]==DnsTest.SUCCESS?"0":"100");
		String lat = "&ms="+latency1[i];
		return ls+lat;
	}

	// utility methods

	private void performRtt1(int i)
	{
		// The round-trip test runs whatever the DNS status was. The reporting lists show -1 where
		// the DNS check did not succeed.
		U.sleep(250);
		StringBuffer rttLog = new StringBuffer();
		rttLog.append("DnsTest.doRttTest "+host1Ip+" performing "+rttNumTests);
		RTT rtt = new RTT();
		rtt.measure(host1Ip, rttPort, rttNumTests);
		rttMin1[i] = rtt.getMin(); rttMax1[i] = rtt.getMax(); rttAvg1[i] = rtt.getAverage();
		rttLog.append(" max="+rttMax1[i]+" ms, avg="+rttAvg1[i]+" ms, min="+rttMin1[i]+"ms");
		int[] r = rtt.getSamples();
		for(int x=0; x<r.length; x++) rttLog.append(" #"+x+"="+r[x]+" ms");
		OUT(rttLog.toString());
	}

	private void performRtt2(int i)
	{
		U.sleep(250);
		StringBuffer rttLog = new StringBuffer();
		rttLog.append("DnsTest.doRttTest2 "+host2Ip+" performing "+rttNumTests);
		RTT rtt = new RTT();
		rtt.measure(host2Ip, rttPort, rttNumTests);
		rttMin2[i] = rtt.getMin(); rttMax2[i] = rtt.getMax(); rttAvg2[i] = rtt.getAverage();
		rttLog.append(" max="+rttMax2[i]+" ms, avg="+rttAvg2[i]+" ms, min="+rttMin2[i]+"ms");
		int[] r = rtt.getSamples();
		for(int x=0; x<r.length; x++) rttLog.append(" #"+x+"="+r[x]+" ms");
		OUT(rttLog.toString());
	}
	
	private void performRtt3(int i)
	{
		U.sleep(250);
		StringBuffer rttLog = new StringBuffer();
		rttLog.append("DnsTest.doRttTest3 "+host3Ip+" performing "+rttNumTests);
		RTT rtt = new RTT();
		rtt.measure(host3Ip, rttPort, rttNumTests);
		rttMin3[i] = rtt.getMin(); rttMax3[i] = rtt.getMax(); rttAvg3[i] = rtt.getAverage();
		rttLog.append(" max="+rttMax3[i]+" ms, avg="+rttAvg3[i]+" ms, min="+rttMin3[i]+"ms");
		int[] r = rtt.getSamples();
		for(int x=0; x<r.length; x++) rttLog.append(" #"+x+"="+r[x]+" ms");
		OUT(rttLog.toString());
	}

		public void checkDns1(int i)
		{
			try
			{
				// timed test
				timer = new MyTimer(this, timeout);

				// The listening check runs only when the check option is exactly "true". Any other
				// text skips it.
				if("true".equals(check) && !isListening(host1Ip,53))
				{
					OUT("dns server not listening");
					status1[i] = DnsTest.NOT_LISTENING;
				}
				else if(!runQuery1(host1Ip, qname, timeout, i))
				{
					OUT("dnsserver error");
					status1[i] = DnsTest.ERROR;
				}

				timer.cancel();
			}
			catch(Exception e)
			{
				// Exceptions land here, including a receive unblocked by a closed socket or a read
				// timeout.
				status1[i] = DnsTest.ERROR;
				OUT("dns runTest exception:"+e.getMessage());
				if(timer!=null) timer.cancel();
			}

			// Closed on every path. The socket is recreated per query, so the next iteration opens
			// a fresh one.
			try { dnsSocket1.close(); } catch(Exception e) { }
		}
		
		public void checkDns2(int i)
		{
			try
			{
				// timed test
				timer = new MyTimer(this, timeout);

				if("true".equals(check) && !isListening(host2Ip,53))
				{
					OUT("dns server two not listening");
					status2[i] = DnsTest.NOT_LISTENING;
				}
				else if(!runQuery2(host2Ip, qname, timeout, i))
				{
					OUT("dnsserver two error");
					status2[i] = DnsTest.ERROR;
				}

				timer.cancel();
			}
			catch(Exception e)
			{
				status2[i] = DnsTest.ERROR;
				OUT("dns two runTest exception:"+e.getMessage());
				if(timer!=null) timer.cancel();
			}

			try { dnsSocket2.close(); } catch(Exception e) { }
		}
		
		public void checkDns3(int i)
		{
			try
			{
				// timed test
				timer = new MyTimer(this, timeout);

				if("true".equals(check) && !isListening(host3Ip,53))
				{
					OUT("dns server three not listening");
					status3[i] = DnsTest.NOT_LISTENING;
				}
				else if(!runQuery3(host3Ip, qname, timeout, i))
				{
					OUT("dnsserver three error");
					status3[i] = DnsTest.ERROR;
				}

				timer.cancel();
			}
			catch(Exception e)
			{
				status3[i] = DnsTest.ERROR;
				OUT("dns three runTest exception:"+e.getMessage());
				if(timer!=null) timer.cancel();
			}

			try { dnsSocket3.close(); } catch(Exception e) { }
		}

		/**
			Runs the test iterations against the configured name servers.
		*/
		public void runTest()
		{
			running = true;
			percentComplete = 0.0;
			
			if (!IP.isIP(host)) // if the host is a name
			{
				// If the name does not resolve, host1Ip keeps the name, so each query and round-trip
				// test of this server fails instead of going to the local machine.
				try { host1Ip = IP.getAllByName(host)[0].toIP(); } catch (Exception e) { host1Ip = host; }
			}
			else
				host1Ip = host ; //if it is already an ip
			
			if (!IP.isIP(host2)) // if the host is a name
			{
				try { host2Ip = IP.getAllByName(host2)[0].toIP(); } catch (Exception e) { host2Ip = host2; }
			}
			else
				host2Ip = host2 ; //if it is already an ip
			
			if (!IP.isIP(host3)) // if the host is a name
			{
				try { host3Ip = IP.getAllByName(host3)[0].toIP(); } catch (Exception e) { host3Ip = host3; }
			}
			else
				host3Ip = host3 ; //if it is already an ip

			// Number of iterations. With the defaults, 300000 / 10000 = 30. If interval exceeds
			// the duration this is 0, so every array is empty and no iteration runs. An interval
			// of 0 throws ArithmeticException here.
			int numTests = (int)durationMs / interval;
			latency1 = new float[numTests];
			status1 = new int[numTests];
			nsResult1 = new String[numTests];
			nsPacket1 = new String[numTests];
			rttMin1 = new int[numTests];
			rttMax1 = new int[numTests];
			rttAvg1 = new int[numTests];
			
			latency2 = new float[numTests];
			status2 = new int[numTests];
			nsResult2 = new String[numTests];
			nsPacket2 = new String[numTests];
			rttMin2 = new int[numTests];
			rttMax2 = new int[numTests];
			rttAvg2 = new int[numTests];
			
			latency3 = new float[numTests];
			status3 = new int[numTests];
			nsResult3 = new String[numTests];
			nsPacket3 = new String[numTests];
			rttMin3 = new int[numTests];
			rttMax3 = new int[numTests];
			rttAvg3 = new int[numTests];
			for(int x=0; x<numTests; x++)
			{
				// 0 matches none of the status codes. An iteration that never runs, or a server
				// that is skipped, therefore counts as a failure in the lists.
				status1[x] = 0;
				status2[x] = 0;
				status3[x] = 0;
			}

			percentComplete = 0.0;

			// stopTest() clearing running ends the loop before the next iteration. The iteration in
			// progress still finishes.
			for(int i=0; i<numTests && running; i++)
			{

				checkDns1(i);
				// rtt test
				if(rttNumTests>0) performRtt1(i);
				
				// An empty host2 skips both the DNS check and the round-trip test. Its status
				// entries then stay 0.
				if (host2 != null && host2.length() > 0){ // second name server is optional
			         checkDns2(i);
			         if(rttNumTests>0) performRtt2(i);
				}
				
				if (host3 != null && host3.length() > 0){ // third name server is optional
			         checkDns3(i);
			         if(rttNumTests>0) performRtt3(i);
				}

				// Only the first server's result for this iteration is sent to the engine.
				sendToEngine(buildEngineResult(i),instanceId,testSpecId);

				// wait
				try { Thread.sleep(interval); }
				catch(Exception e) { }
			}

			// Progress is only ever reported as 0 or 100.
			percentComplete = 100.0;
		}



	// results methods
	
	// IP1 methods for stats
	private String latencyList1()
	{
		StringBuffer result = new StringBuffer();
		int size = latency1.length;
		for(int i=0; i<size; i++)
		{
			// Failed iterations are written as -1, so positions stay aligned with iteration
			// numbers.
			result.append(((i>0) ? "," : "") + ((status1[i] == DnsTest.SUCCESS) ? ""+latency1[i] : "-1") );
		}
		return result.toString();
	}


	private int avgLatency1()
	{
		int avg = 0;
		int count = 0;

				int size = latency1.length;
				for(int i=0; i<size; i++)
				{
					if(status1[i] == DnsTest.SUCCESS)
					{
						// Float latencies are added to an int, so each one is truncated. Two
						// results of 12 and 15 ms give 27 / 2 = 13.
						avg += latency1[i];
						count++;
					}
				}

		// -1 marks "no successful query". The round-trip averages below return 0 in that case
		// instead.
		return (count > 0) ? (avg / count) : -1;
	}
	
	// IP2 methods for stats
	private String latencyList2()
	{
		StringBuffer result = new StringBuffer();
		int size = latency2.length;
		for(int i=0; i<size; i++)
		{
			result.append(((i>0) ? "," : "") + ((status2[i] == DnsTest.SUCCESS) ? ""+latency2[i] : "-1") );
		}
		return result.toString();
	}


	private int avgLatency2()
	{
		int avg = 0;
		int count = 0;

		int size = latency2.length;
		for(int i=0; i<size; i++)
		{
			if(status2[i] == DnsTest.SUCCESS)
			{
				avg += latency2[i];
				count++;
			}
		}

		return (count > 0) ? (avg / count) : -1;
	}
	
	// IP3 methods for stats
	private String latencyList3()
	{
		StringBuffer result = new StringBuffer();
		int size = latency3.length;
		for(int i=0; i<size; i++)
		{
			result.append(((i>0) ? "," : "") + ((status3[i] == DnsTest.SUCCESS) ? ""+latency3[i] : "-1") );
		}
		return result.toString();
	}


	private int avgLatency3()
	{
		int avg = 0;
		int count = 0;

		int size = latency3.length;
		for(int i=0; i<size; i++)
		{
			if(status3[i] == DnsTest.SUCCESS)
			{
				avg += latency3[i];
				count++;
			}
		}

		return (count > 0) ? (avg / count) : -1;
	}

	// IP1 reply lists

	private String nsPacketList1()
	{
		StringBuffer result = new StringBuffer();
		int size = nsPacket1.length;
		for(int i=0; i<size; i++)
		{
			// "y" marks a non-empty reply packet. "-" marks an iteration that did not succeed.
			result.append(((i>0) ? "," : "") + ((status1[i] == DnsTest.SUCCESS) ? nsPacket1[i] : "-") );
		}
		return result.toString();
	}

	private String nsResultList1()
	{
		StringBuffer result = new StringBuffer();
		int size = nsResult1.length;
		for(int i=0; i<size; i++)
		{
			result.append(((i>0) ? "," : "") + ((status1[i] == DnsTest.SUCCESS) ? nsResult1[i] : "-") );
		}
		return result.toString();
	}
	
	// IP2 reply lists

	private String nsPacketList2()
	{
		StringBuffer result = new StringBuffer();
		int size = nsPacket2.length;
		for(int i=0; i<size; i++)
		{
			result.append(((i>0) ? "," : "") + ((status2[i] == DnsTest.SUCCESS) ? nsPacket2[i] : "-") );
		}
		return result.toString();
	}

	private String nsResultList2()
	{
		StringBuffer result = new StringBuffer();
		int size = nsResult2.length;
		for(int i=0; i<size; i++)
		{
			result.append(((i>0) ? "," : "") + ((status2[i] == DnsTest.SUCCESS) ? nsResult2[i] : "-") );
		}
		return result.toString();
	}
	
	// IP3 reply lists

	private String nsPacketList3()
	{
		StringBuffer result = new StringBuffer();
		int size = nsPacket3.length;
		for(int i=0; i<size; i++)
		{
			result.append(((i>0) ? "," : "") + ((status3[i] == DnsTest.SUCCESS) ? nsPacket3[i] : "-") );
		}
		return result.toString();
	}

	private String nsResultList3()
	{
		StringBuffer result = new StringBuffer();
		int size = nsResult3.length;
		for(int i=0; i<size; i++)
		{
			result.append(((i>0) ? "," : "") + ((status3[i] == DnsTest.SUCCESS) ? nsResult3[i] : "-") );
		}
		return result.toString();
	}
	
	private String failureList1()
	{
		StringBuffer result = new StringBuffer();
		int size = status1.length;
		for(int i=0; i<size; i++)
		{
			result.append(((i>0) ? "," : "") + ((status1[i] == DnsTest.SUCCESS) ? "0" : "100") );
		}
		return result.toString();
	}

	
	private float failurePercent1()
	{
		int num = 0;

		int size = status1.length;
		for(int i=0; i<size; i++)
		{
			if(status1[i] != DnsTest.SUCCESS)
			{
				num++;
			}
		}

		// Returns -1 when no iteration ran, and 0 when nothing failed. For example, 3 failures out
		// of 30 gives 3/30*100 = 10.0. When every iteration fails it gives 100.0.
		return (size > 0) ? (((float)num / (float)size) * 100.0f) : -1.0f;
	}

	// IP2 methods
	
	private String failureList2()
	{
		StringBuffer result = new StringBuffer();
		int size = status2.length;
		for(int i=0; i<size; i++)
		{
			result.append(((i>0) ? "," : "") + ((status2[i] == DnsTest.SUCCESS) ? "0" : "100") );
		}
		return result.toString();
	}

	
	private float failurePercent2()
	{
		int num = 0;

		int size = status2.length;
		for(int i=0; i<size; i++)
		{
			if(status2[i] != DnsTest.SUCCESS)
			{
				num++;
			}
		}

		return (size > 0) ? (((float)num / (float)size) * 100.0f) : -1.0f;
	}
	
	// IP3 methods
	
	private String failureList3()
	{
		StringBuffer result = new StringBuffer();
		int size = status3.length;
		for(int i=0; i<size; i++)
		{
			result.append(((i>0) ? "," : "") + ((status3[i] == DnsTest.SUCCESS) ? "0" : "100") );
		}
		return result.toString();
	}

	
	private float failurePercent3()
	{
		int num = 0;

		int size = status3.length;
		for(int i=0; i<size; i++)
		{
			if(status3[i] != DnsTest.SUCCESS)
			{
				num++;
			}
		}

		return (size > 0) ? (((float)num / (float)size) * 100.0f) : -1.0f;
	}
	
	// IP1 methods for RTT	
		
	private String rttMinList1()
	{
		StringBuffer result = new StringBuffer();
		int size = rttMin1.length;
		for(int i=0; i<size; i++)
		{
			result.append(((i>0) ? "," : "") + ((status1[i] == DnsTest.SUCCESS) ? ""+rttMin1[i] : "-1") );
		}
		return result.toString();
	}


	private int avgRttMin1()
	{
		int avg = 0;
		int count = 0;

		int size = rttMin1.length;
		for(int i=0; i<size; i++)
		{
			if(status1[i] == DnsTest.SUCCESS)
			{
				avg += rttMin1[i];
				count++;
			}
		}

		// 0 when no iteration succeeded, unlike the latency average, which gives -1.
		return (count > 0) ? (avg / count) : 0;
	}
	
	// IP2 methods for RTT	
		
	private String rttMinList2()
	{
		StringBuffer result = new StringBuffer();
		int size = rttMin2.length;
		for(int i=0; i<size; i++)
		{
			result.append(((i>0) ? "," : "") + ((status2[i] == DnsTest.SUCCESS) ? ""+rttMin2[i] : "-1") );
		}
		return result.toString();
	}


	private int avgRttMin2()
	{
		int avg = 0;
		int count = 0;

		int size = rttMin2.length;
		for(int i=0; i<size; i++)
		{
			if(status2[i] == DnsTest.SUCCESS)
			{
				avg += rttMin2[i];
				count++;
			}
		}

		return (count > 0) ? (avg / count) : 0;
	}
	
	// IP3 methods for RTT	
		
	private String rttMinList3()
	{
		StringBuffer result = new StringBuffer();
		int size = rttMin3.length;
		for(int i=0; i<size; i++)
		{
			result.append(((i>0) ? "," : "") + ((status3[i] == DnsTest.SUCCESS) ? ""+rttMin3[i] : "-1") );
		}
		return result.toString();
	}


	private int avgRttMin3()
	{
		int avg = 0;
		int count = 0;

		int size = rttMin3.length;
		for(int i=0; i<size; i++)
		{
			if(status3[i] == DnsTest.SUCCESS)
			{
				avg += rttMin3[i];
				count++;
			}
		}

		return (count > 0) ? (avg / count) : 0;
	}
	
	// Max IP1
	
	private String rttMaxList1()
	{
		StringBuffer result = new StringBuffer();
		int size = rttMax1.length;
		for(int i=0; i<size; i++)
		{
			result.append(((i>0) ? "," : "") + ((status1[i] == DnsTest.SUCCESS) ? ""+rttMax1[i] : "-1") );
		}
		return result.toString();
	}


	private int avgRttMax1()
	{
		int avg = 0;
		int count = 0;

		int size = rttMax1.length;
		for(int i=0; i<size; i++)
		{
			if(status1[i] == DnsTest.SUCCESS)
			{
				avg += rttMax1[i];
				count++;
			}
		}

		return (count > 0) ? (avg / count) : 0;
	}
	
	// Max IP2
	
	private String rttMaxList2()
	{
		StringBuffer result = new StringBuffer();
		int size = rttMax2.length;
		for(int i=0; i<size; i++)
		{
			result.append(((i>0) ? "," : "") + ((status2[i] == DnsTest.SUCCESS) ? ""+rttMax2[i] : "-1") );
		}
		return result.toString();
	}


	private int avgRttMax2()
	{
		int avg = 0;
		int count = 0;

		int size = rttMax2.length;
		for(int i=0; i<size; i++)
		{
			if(status2[i] == DnsTest.SUCCESS)
			{
				avg += rttMax2[i];
				count++;
			}
		}

		return (count > 0) ? (avg / count) : 0;
	}
	
	// Max IP3
	
	private String rttMaxList3()
	{
		StringBuffer result = new StringBuffer();
		int size = rttMax3.length;
		for(int i=0; i<size; i++)
		{
			result.append(((i>0) ? "," : "") + ((status3[i] == DnsTest.SUCCESS) ? ""+rttMax3[i] : "-1") );
		}
		return result.toString();
	}


	private int avgRttMax3()
	{
		int avg = 0;
		int count = 0;

		int size = rttMax3.length;
		for(int i=0; i<size; i++)
		{
			if(status3[i] == DnsTest.SUCCESS)
			{
				avg += rttMax3[i];
				count++;
			}
		}

		return (count > 0) ? (avg / count) : 0;
	}

	// IP1 methods for RTT
	
	private String rttAvgList1()
	{
		StringBuffer result = new StringBuffer();
		int size = rttAvg1.length;
		for(int i=0; i<size; i++)
		{
			result.append(((i>0) ? "," : "") + ((status1[i] == DnsTest.SUCCESS) ? ""+rttAvg1[i] : "-1") );
		}
		return result.toString();
	}


	private int avgRttAvg1()
	{
		int avg = 0;
		int count = 0;

		int size = rttAvg1.length;
		for(int i=0; i<size; i++)
		{
			if(status1[i] == DnsTest.SUCCESS)
			{
				avg += rttAvg1[i];
				count++;
			}
		}

		return (count > 0) ? (avg / count) : 0;
	}
	
	// IP2 methods for RTT
	
	private String rttAvgList2()
	{
		StringBuffer result = new StringBuffer();
		int size = rttAvg2.length;
		for(int i=0; i<size; i++)
		{
			result.append(((i>0) ? "," : "") + ((status2[i] == DnsTest.SUCCESS) ? ""+rttAvg2[i] : "-1") );
		}
		return result.toString();
	}


	private int avgRttAvg2()
	{
		int avg = 0;
		int count = 0;

		int size = rttAvg2.length;
		for(int i=0; i<size; i++)
		{
			if(status2[i] == DnsTest.SUCCESS)
			{
				avg += rttAvg2[i];
				count++;
			}
		}

		return (count > 0) ? (avg / count) : 0;
	}
	
	// IP3 methods for RTT
	
	private String rttAvgList3()
	{
		StringBuffer result = new StringBuffer();
		int size = rttAvg3.length;
		for(int i=0; i<size; i++)
		{
			result.append(((i>0) ? "," : "") + ((status3[i] == DnsTest.SUCCESS) ? ""+rttAvg3[i] : "-1") );
		}
		return result.toString();
	}


	private int avgRttAvg3()
	{
		int avg = 0;
		int count = 0;

		int size = rttAvg3.length;
		for(int i=0; i<size; i++)
		{
			if(status3[i] == DnsTest.SUCCESS)
			{
				avg += rttAvg3[i];
				count++;
			}
		}

		return (count > 0) ? (avg / count) : 0;
	}
		
	public String getDetailResults()
	{
		// Per-iteration lists joined by commas. The second and third server sections appear only
		// when host2 or host3 is non-empty.
		return "&detail.qname="	+qname
                + "&detail.failure="+failureList1() + "&detail.latency="+latencyList1()
				+ (rttNumTests>0?("&detail.rttmin="+rttMinList1() + "&detail.rttmax="+rttMaxList1() + "&detail.rttavg="+rttAvgList1()):"")
				+ ((nsResult1.length > 0)?"&detail.nsrslt="+nsResultList1():"") + ((nsPacket1.length > 0)?"&detail.nspckt="+nsPacketList1():"") + ((host2 != null && host2.length() >=1)?"&detail.failure2="+failureList2()+"&detail.latency2="+latencyList2()+ (rttNumTests>0?("&detail.rttmin2="+rttMinList2() + "&detail.rttmax2="+rttMaxList2() + "&detail.rttavg2="+rttAvgList2()):"")
						+ ((nsResult2.length > 0)?"&detail.nsrslt2="+nsResultList2():"") + ((nsPacket2.length > 0)?"&detail.nspckt2="+nsPacketList2():""):"") + ((host3 != null && host3.length() >=1)?"&detail.failure3="+failureList3()+"&detail.latency3="+latencyList3()+ (rttNumTests>0?("&detail.rttmin3="+rttMinList3() + "&detail.rttmax3="+rttMaxList3() + "&detail.rttavg3="+rttAvgList3()):"")
						+ ((nsResult3.length > 0)?"&detail.nsrslt3="+nsResultList3():"") + ((nsPacket3.length > 0)?"&detail.nspckt3="+nsPacketList3():""):"")
;
	}

	public String getResults()
	{
		// Summary values. nsrslt and nspckt come from the first iteration only and are omitted
		// when no iteration ran.
		return "&dnsns.qname="	+qname
				+ "&dnsns.failure="+failurePercent1()
				+ "&dnsns.latency="+avgLatency1()
				+ (rttNumTests>0?("&dnsns.rttmin="+avgRttMin1() + "&dnsns.rttmax="+avgRttMax1() + "&dnsns.rttavg="+avgRttAvg1()):"")
				+ ((nsResult1.length > 0)?("&dnsns.nsrslt="+nsResult1[0]):"") + ((nsPacket1.length > 0)?("&dnsns.nspckt="+nsPacket1[0]):"")
				+ ((host2 != null && host2.length() >=1)?("&dnsns.failure2="+failurePercent2()+ "&dnsns.latency2="+avgLatency2()+ (rttNumTests>0?("&dnsns.rttmin2="+avgRttMin2() + "&dnsns.rttmax2="+avgRttMax2() + "&dnsns.rttavg2="+avgRttAvg2()):"")+ ((nsResult2.length > 0)?"&dnsns.nsrslt2="+nsResult2[0]:"") + ((nsPacket2.length > 0)?"&dnsns.nspckt2="+nsPacket2[0]:"")):"")
				+ ((host3 != null && host3.length() >=1)?("&dnsns.failure3="+failurePercent3()+ "&dnsns.latency3="+avgLatency3()+ (rttNumTests>0?("&dnsns.rttmin3="+avgRttMin3() + "&dnsns.rttmax3="+avgRttMax3() + "&dnsns.rttavg3="+avgRttAvg3()):"")+ ((nsResult3.length > 0)?"&dnsns.nsrslt3="+nsResult3[0]:"") + ((nsPacket3.length > 0)?"&dnsns.nspckt3="+nsPacket3[0]:"")):"")
;
	}
	

}
