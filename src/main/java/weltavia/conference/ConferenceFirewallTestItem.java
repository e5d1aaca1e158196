package weltavia.conference;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;

import myspeedserver.rta.ErrorCode;

/** Performs a firewall test on a range of ports of a host.  For each port
 * the server is asked via http to open a listener, which is then connected
 * to and afterwards closed again.
 */
public
class ConferenceFirewallTestItem implements Runnable
{
    private ConferenceTest test;
    private String host;
    private String testName;
    
    private int lowPort;
    private int highPort;
    private boolean tcp;
    private int retries;
    /** Open port on server timeout.*/
    private long openTimeout;
    /** Timeout in ms for a single connection attempt.*/
    private long singleTestTimeout;
    
    private int results[];
    private int testedCount;
    private boolean running;
    private DatagramPacket receivePacket = null;
    private int progress;
    
    private ErrorCode error;
    
    /** Construct an info item which will perform a firewall test on the given port of a host.
     * @param test The firewall test that this is part of.  Reference used for logging and getting the server url.
     * @param host The host to port scan
     * @param lowPort The low port in the range to scan
     * @param highPort The high port in the range to scan
     * @param tcp whether to perform tcp or udp tests
     * @param retries The number of attempts per port.  <b>Capped to 2.</b>
     * @param testName The test name
     * @param openTimeout time in millis for a server port to remain open
     * @param singleTestTimeout time in millis for a single connection attempt
     */
    public
    ConferenceFirewallTestItem(ConferenceTest test, String host,
            int lowPort, int highPort,
            boolean tcp,
            int retries, String testName,
            long openTimeout, long singleTestTimeout)
    {
        this.test = test;
        this.host = host;
        this.lowPort = lowPort;
        this.highPort = highPort;
        this.tcp = tcp;
        // At most two connection attempts are made per opened port, whatever the caller asks for;
        // zero or a negative value means no attempt, leaving -1 in the result.
        this.retries = Math.min(2, retries);
        this.testName = testName;
        this.openTimeout = openTimeout;
        this.singleTestTimeout = singleTestTimeout;
    }// ctor.

    public
    ConferenceFirewallTestItem()
    {
    }// ctor.

    public boolean
    isRunning()
    {
        return running;
    }

    public Object[]
    getDetails(String experiment)
    {
        return null;
    }//getDetails()

    public String[]
    getDetailStrings(String experiment)
    {
        return null;
    }//getDetailStrings()

    /** Get the test results - array of integers representing response time for given port.
     * @return int[] of response times. Ports and times are offset by lowport.
     * Codes:<br>
     * -1  = timeout/failed<br>
     * -2  = not tried<br>
     * other positive numbers represent millisec response time.
     */
    public int[]
    getResults()
    {
        return results;
    }

    public int
    getTestedCount()
    {
        return testedCount;
    }//getTestedCount()

    public String
    getTestName()
    {
        return testName;
    }//getTestName()

    public int
    getHighPort()
    {
        return highPort;
    }//getHighPort()

    public int
    getLowPort()
    {
        return lowPort;
    }//getLowPort()

    public String
    getProtocol()
    {
        return tcp ? "TCP" : "UDP";
    }

    /** Get array of counts for the test.
     * @return int[ok(>-1), filtered(==-1)] counts.  See {@link #getResults()}
     * for meaning of counts.
     */
    public int[]
    getResultCounts()
    {
        int ok = 0;
        int filtered = 0;
        // Codes below -1 (the -2 'not tried' marker) are counted in neither bucket, so ok plus
        // filtered can be less than the array length.
        for(int i = 0; (results != null) && (i < results.length); i++ )
            if( results[i] >= 0 )
                ok++;
            else if( results[i] == -1 )
                filtered++;

        return new int[]{ok, filtered};
    }//getResultCounts()

    /** Return # of ports this test has checked so far.*/
    public int
    getCheckedCount()
    {
        int count = 0;
        for(int i = 0; (results != null) && (i < results.length); i++)
        {
            if( results[i] != -2 ) // 'not tested yet' code
                count++;
        }// for.
        return count;
    }//getCheckedCount()

    /** Return # of ports that were included in this test.*/
    public int
    getPortCount()
    {
        // Inclusive range, so lowPort 1000 and highPort 1009 give 10 ports; this matches the
        // length of the results array.
        return highPort - lowPort + 1;
    }//getPortCount()

    /** Return average response time.*/
    public float
    getAverage()
    {
        // Only non-negative times take part; failures (-1) and untried ports (-2) are left out of
        // the average.
        long total = 0;
        long count = 0;
        for(int i = 0; (results != null) && (i < results.length); i++)
        {
            if( results[i] >= 0 )
            {
                total += results[i];
                count++;
            }
        }
        // Stays -1 when no port answered, so callers can tell "no data" from a real average.
        float avg= -1;
        if( count > 0 )
            avg = ((total * 10) / count / 10.0f);

        return avg;
    }//getAverage()

    /** Run the test.*/
    public void
    run()
    {
        // The receive buffer is made once and reused for every UDP attempt; 0x10000 bytes holds
        // any UDP datagram.
        if( !tcp )
            receivePacket = new DatagramPacket(new byte[0x10000], 0x10000);

        running = true;
        int port = 0;
        try
        {
        	InetAddress inetAddr = InetAddress.getByName(host);
            // Every slot starts as -2, so a port whose server listener could not be opened stays
            // 'not tried' rather than failed.
            results = new int[1+highPort-lowPort];
            for(int i = 0; (results != null) && (i < results.length); i++ )
                results[i] = -2; // dunno yet, not started.
        	log(identity("firewall test ") +lowPort +(highPort > lowPort ? identity("-")+highPort : "")+identity(" ")+(tcp?identity("TCP"):identity("UDP"))+identity(" commencing"));
            long start = System.currentTimeMillis();
        	// Clearing running from another thread ends the scan after the current port; the
        	// remaining slots keep -2.
        	for(port = lowPort; running && (port <= highPort); port++)
            {
                try
                {
                    // Short pause between ports, so the server is not asked to open listeners back
                    // to back.
                    Thread.sleep(10);
                }
                catch(Exception e)
                {
                    break; // interrupted: the scan is cancelled
                }

                // The local probe only makes sense once the server says its listener is up; if it
                // refuses, the port is skipped and not counted.
                if( openPort(getUrl(), port, openTimeout) )
                {
                    testedCount++;
                    int rtt = -1;
                    int retryCount = 0;
                    // Retries stop at the first success, since any successful probe returns at
                    // least 1.
                    while( running && (rtt == -1) && (retryCount < retries) )
                    {
                        rtt = tcp ? tcpTest(inetAddr, port) : udpTest(inetAddr, port);
                        retryCount++;
                    }//while()

                    results[port-lowPort] = rtt;

                    // Always asked once the open succeeded, whether or not the probe worked, so no
                    // listener is left on the server.
                    killPort(getUrl(), port);
                }//if
            }//for ports

            log(identity("firewall test ")
                    +lowPort +
                    (highPort > lowPort ? identity("-")+highPort : "")
                    +identity(" ")
                    +(tcp ? identity("TCP") : identity("UDP"))
                    +identity(" in ")
                    + (System.currentTimeMillis()-start)
                    +identity(" ms"));
        }
        catch(Exception e)
        {
            log(identity("Error running firewall test: ")+host
                    +identity(":")+port+identity(": ")+e);
            e.printStackTrace();
        }
        // Both set even after an exception, so a poller always sees completion.
        progress = 100;
        running = false;
    }//run()

    /** Tell the server via http call to close the listening socket (if any)
     * for the given port/protocol.
     * Note : the {@link #openPort(URL, int, long)} method should have
     * been called to open a listening socket on the port of the server.
     * @param url the base url for the server
     * @param port The port to close.
     */
    private void
    killPort(URL url, int port)
    {
        BufferedReader reader = null;
        try
        {
            // Tell rta to close the socket on server machine
            String ipStr = host != null ? identity("&ip=")+host : "";
            // The path is absolute, so it replaces any path of the base URL and keeps only its
            // scheme, host and port.
            URL killport = new URL(url,identity( "/myspeed/plugin/conference/killport?port=")+port
                    +identity("&prot=")+(tcp ? "tcp" : "udp")
                    +ipStr);
            URLConnection conn = killport.openConnection();
            conn.setDoInput(true);
            reader = new BufferedReader(new InputStreamReader(killport.openStream()));
            boolean ok = false;
            String line;
            String error = null;
            String status = null;
            
            while( (line=reader.readLine()) != null )
            {
                String key = "status=";
                if( line.startsWith(key) )
                {
                    status = line.substring(key.length());
                    continue;
                }
                key = "error=";
                if( line.startsWith(key) )
                    error = line.substring(key.length());
            }//while
            // Only a "status=ok" line, in any case, counts as success; a missing status line is
            // logged as a failure.
            ok = status != null && status.toLowerCase().equals("ok");
            if( !ok )
            {
                log("doKillPort "+port
                        +" error="+(error==null ? "no detail" : error)
                        +" status="+(status==null?"no detail" : status));
            }//if
        }
        catch(Exception e)
        {
            log(identity("Error killing port: ")
                    +e);
        }
        // ensure input stream closed.
        finally
        {
            // reader is null if the URL or connection failed; the empty catch absorbs that as
            // well.
            try{reader.close();}catch(Exception ce){}
        }
    }//killPort()

    /** Tell the server via http call to open the listening socket for the
     * server for the given port/protocol.
     * @param port The port to open
     * @param url the base url for the server
     * @param timeOut number of millis before the server thread ends
     * and server closes a port.
     */
    private boolean
    openPort(URL url, int port, long timeOut)
    {
        BufferedReader reader = null;
        try
        {
            // Tell rta to open up a socket on server machine
            String ipStr = host != null ? identity("&ip=")+host : "";
            // threadtimeout lets the server close the listener by itself if the later killport
            // call never arrives.
            URL openport = new URL(url,identity( "/myspeed/plugin/conference/openport?port=")+port
                    +identity("&threadtimeout=")+timeOut
                    +identity("&prot=")+(tcp ? "tcp" : "udp")
                    +ipStr);
            URLConnection conn = openport.openConnection();
            conn.setDoInput(true);
            reader = new BufferedReader(new InputStreamReader(openport.openStream()));
            String line;
            String error = null;
            String status = null;
            while( (line=reader.readLine()) != null )
            {
                String key = "status=";
                if( line.startsWith(key) )
                {
                    status = line.substring(key.length());
                    continue;
                }
                key = "error=";
                if( line.startsWith(key) )
                    error = line.substring(key.length());
            }
            // Lines other than status= and error= are ignored; if several status lines come, the
            // last one wins.
            if( status != null && status.toLowerCase().equals("ok") )
                return true;
            
            log("The server socket could not be opened to check the port ("
                    +(error==null ? "no detail" : error)+")");
            return false;
        }
        catch(Exception e)
        {
            log(identity("Error opening port: ")+e);
            e.printStackTrace();
            log("The server socket could not be opened to check the port ("+e+")");
            return false;
        }
        // ensure input stream closed.
        finally
        {
            try{reader.close();}catch(Exception ce){}
        }
    }//openPort()

    private void
    setError(int code, String message)
    {
        // Keeps only the low 16 bits of code and puts them under the 0xE0000 prefix, so 0x12345
        // becomes 0xE2345.
        error = new ErrorCode(0xE0000 | (code & 0xFFFF), message);
        error.addDetail("ip", host);
        error.addDetail("lowport", ""+lowPort);
        error.addDetail("highport", ""+highPort);
        error.addDetail("prot", ""+(tcp ? "tcp" : "udp"));
        log("ERROR: "+message);
    }//setError()

    /** Perform a tcp port test, returning rtt or -1 for not reachable.
     * @param addr The address to connect to
     * @param port the port to connect to
     * @return int response time (ok) or -1 for reset/timeout/failed.
     */
    private int
    tcpTest(InetAddress addr, int port)
    {
        long start = 0;
        Socket outSock = null;
        InputStream in = null;
        OutputStream out = null;
        try
        {
            start = U.currentTimeMillis();
            outSock = new Socket();
            outSock.bind(null);
        	// A zero timeout means the connect waits without limit.
        	outSock.connect(new InetSocketAddress(addr, port), (int)singleTestTimeout);

            // Linger is set before closing in finally, so the close waits up to 2 seconds for
            // queued data.
            outSock.setSoLinger(true, 2);
            in = outSock.getInputStream();
            out = outSock.getOutputStream();
        	// Floored at 1 so that a response in under a millisecond is never mistaken for a
        	// failure code or counted as zero.
        	return Math.max(1, (int)(U.currentTimeMillis()-start));
        }
        catch(Exception e)
        {
            log(identity("Error performing firewall test (")+addr.getHostAddress()+identity(":")+port
                    +identity(" TCP"+
                            ") since start="+ (U.currentTimeMillis()-start)
                            + " "
                            +"singletesttimeout="+singleTestTimeout
                            + " :")+e);
			return -1;
        }
        finally
        {
            // ensure streams closed.
            try{in.close();}catch(Exception ce){}
            try{out.close();}catch(Exception ce){}
            try{outSock.close();}catch(Exception ce){}
        }
    }//tcpTest()

    /** Perform an udp port test, returning rtt or -1 for not reachable.
     * @param addr The address to connect to
     * @param port the port to connect to
     * @return int response time (ok) or -1 for reset/timeout/failed.
     */
    private int
    udpTest(InetAddress addr, int port)
    {
        long start = 0;
        DatagramSocket socket = null;
        try
        {
            start = U.currentTimeMillis();
        	socket = new DatagramSocket();
            socket.setSoTimeout((int)singleTestTimeout);
          	socket.send(new DatagramPacket("test".getBytes(), 4,
                	        addr, port));
    	 	// Success needs a datagram to come back; a send that gets no reply within
    	 	// singleTestTimeout throws and counts as -1.
    	 	socket.receive(receivePacket);
        	// Same floor of 1 as the TCP test, keeping every success positive.
        	return Math.max(1, (int)(U.currentTimeMillis()-start));
        }
        catch(Exception e)
        {
            log(identity("Error performing firewall test (")+addr.getHostAddress()+identity(":")+port
                    +identity(" UDP"+
                            ") since start="+ (U.currentTimeMillis()-start)
                            + " "
                            +"singletesttimeout="+singleTestTimeout
                            + " :")+e);
			return -1;
        }
        finally
        {
            // ensure streams closed.
            try{socket.close(); }catch(Exception ce){}
        }
    } //udpTest()

    public int
    getProgress()
    {
        return progress;
    }//getProgress()

    public ErrorCode
    getError()
    {
      	return error;
    }//getError()

    public URL
    getUrl()
    {
        return test.getUrl();
    }// getUrl()

    private void
    log(String o)
    {
        test.OUT(o);
    }// log()

    private static String
    identity(String s)
    {
        return s;
    }// identity()
}//class ConferenceFirewallTestItem
