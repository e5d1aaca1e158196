/*
 * Resolves DNS queries through one shared instance that sends each pending query's packet over UDP
 * to a name server on port 53 and matches replies to queries by id. Callers pass queries to
 * submit, which registers them and creates the socket, a daemon receive thread and a timer built
 * with 1000, as needed. Both the thread's start and each onTimer call run sendQueued, which sends
 * pending queries and expires those with no servers left. Name servers are loaded once: from
 * dns.txt, else from /etc/resolv.conf on Unix, or from ipconfig or winipcfg output on other
 * systems. The lock guards the query table, pending list, socket and timer, which submitting
 * threads, the timer and the receive thread all share.
 */
package weltavia.conference;

import java.io.DataInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import weltavia.dnsns.StreamReader;

public
class DNSCode implements Runnable, IMyTimer
{
	public static final String ARPA_DOMAIN = "in-addr.arpa";

	public static final int TYPE_A = 1;
	public static final int TYPE_NS = 2;
	public static final int TYPE_CNAME = 5;
	public static final int TYPE_PTR = 12;
	public static final int TYPE_MX = 15;
	public static final int TYPE_LOC = 29;
	public static final int TYPE_SRV = 33;
	public static final int TYPE_ANY = 255;

	public static final int CLASS_IN = 1;
	public static final int CLASS_CS = 2;
	public static final int CLASS_CH = 3;

	public static final int TYPE_SOA = 6;


    public static final int CLASS_ANY = 255;

    /**
     * The constructor is private, so submit, shutdown and nameServersOrDefault all act on this
     * instance.
     */
    private static DNSCode INSTANCE = new DNSCode();

    /**
     * Stays null until the receive thread runs loadNameServers; while it is null, sendQueued
     * returns at once and submitted queries wait.
     */
    private InetAddress nameServers[] = null;

    private Lock lock = new Lock();

    /**
     * Keys are the decimal string of the id, so a later query with the same id replaces the
     * earlier one here while both stay in pendingQueries.
     */
    private Hashtable queriesById = new Hashtable();
    private Vector pendingQueries = new Vector();

    private MyTimer timer = null;

    /**
     * closeResources sets this back to null, so the next ensureStarted opens a new socket and
     * starts a new receive thread.
     */
    private DatagramSocket socket;
    private Thread thread;
    
    private
	DNSCode()
    {
    }// ctor.

    private void
	addQuery(DnsQuery query)
    {
        synchronized(lock)
		{
			queriesById.put(idKey(query.getId()), query);
			pendingQueries.addElement(query);
			// ensureStarted takes the same lock again; Java monitors are reentrant, so this does
			// not block.
			ensureStarted();
		}
    }//addQuery()

    private static String
	mergeServerList(String nameServers, String row)
    {
		StringTokenizer tok = new StringTokenizer(row);
		// Only a row holding exactly one token is merged; rows with no tokens or several tokens
		// leave the list unchanged.
		if( tok.countTokens() == 1 )
		{
			String delim = "+";
			String addr = tok.nextToken();
			if( (delim+nameServers+delim).indexOf(delim+addr+delim) == -1 )
	    		nameServers = (nameServers != null ? nameServers+delim : "")+addr;
	    }
	    return nameServers;
	}// mergeServerList()

    private void
	closeResources()
    {
        synchronized(lock)
		{
			if( timer != null )
			{
	    		timer.cancel();
	    		timer = null;
			}
			if( socket != null )
			{
	    		// Closing the socket makes the receive blocked in run throw, which ends the
	    		// receive thread.
	    		socket.close();
	    		socket = null;
			}
		}
    }// closeResources()

    private void
	ensureStarted()
    {
        synchronized(lock)
		{
			if( socket == null )
			{
	    		try
				{
					socket = new DatagramSocket();
				}
	    		catch(Exception e)
				{
				}

	    		// run reads the socket field when it starts, so the socket must be assigned before
	    		// the thread starts, as it is here.
	    		thread = new Thread(this, "DNS");
	    		thread.setDaemon(true);
	    		thread.start();
			}

			if( timer == null )
			{
	    		timer = new MyTimer(this, 1000);
			}
		}
    }// ensureStarted()

    private void
	loadNameServers()
    {
    	if( nameServers == null )
    	{
			MyVector list = new MyVector();

			String ns = readServerConfig();

			if( ns != null )
			{
				StringTokenizer tok = new StringTokenizer(ns, "+");
				// Names that fail to resolve are skipped without using up one of the four slots.
				while( tok.hasMoreTokens() && list.size() < 4 )
				{
		    		try
					{
						list.add(InetAddress.getByName(tok.nextToken()));
					}
		    		catch(Exception e)
					{
			   		}
				}// while.
			}// if.

			nameServers = (InetAddress[])list.toTypedArray(InetAddress.class);

			System.out.println("DNS NS="+ns+" (using "+nameServers.length+")");
		}// if.
	}// loadNameServers()

    private static String
	readWinIpcfgServers()
    {
		// Windows 95 style
		String out = "winipcfg.out";
		// winipcfg writes to the file named by out; its lines are read, the file is deleted, and
		// the lines are parsed like ipconfig output.
		String detect = "winipcfg /all /batch "+out;

		try
		{
			Runtime.getRuntime().exec(detect).waitFor();
		}
		catch(Exception e)
		{
		}

		String lines[] = IO.readLines(out);
		try
		{
			(new File(out)).delete();
		}
		catch(Exception e)
		{
		}
		return parseIpconfig(lines);
	}// readWinIpcfgServers()

    private static String
	readServerConfig()
    {
        // A first line in dns.txt, read as a "+"-separated list, takes precedence over any
        // detection.
        String ns = IO.readFirstLine("dns.txt");

		if( ns == null )
		{
			if( OS.isUnix() )
			{
	    		ns = readResolvConfServers();
			}
			else
			{
				// Use Windows NT style unless 95 style was cached
				// Kept apart from dns.txt, which is read above as the name-server list
				String path = IO.getAppDirectory()+"dnsstyle.txt";
				String key = "95";
				// Any first line other than "95", including a missing file, selects ipconfig.
				boolean ntStyle = !key.equals(IO.readFirstLine(path));

				// Override with windows property
				if( System.getProperty("os.name").equalsIgnoreCase("Windows NT") )
				{
		    		ntStyle = true;
				}

				// Call ipconfig with suitable parameters
				ns = ntStyle ? readIpconfigServers() : readWinIpcfgServers();
				// If the chosen command yields nothing, the other is tried once, and whichever
				// produced a list is cached for later runs.
				if( ns == null )
				{
		    		ntStyle = !ntStyle;
		    		ns = ntStyle ? readIpconfigServers() : readWinIpcfgServers();
				}

				// Cache value as dnsstyle.txt
				if( ns != null )
				{
		    		IO.writeLine(path, ntStyle ? "NT" : "95");
				}
			}
		}
		return ns;
	}// readServerConfig()

    private static String
	readIpconfigServers()
    {
		Process proc = null;
		String list = null;
		try
		{
			proc = Runtime.getRuntime().exec("ipconfig /all");
			StreamReader reader = new StreamReader(proc.getErrorStream(), System.err);
			DataInputStream in = new DataInputStream(proc.getInputStream());
			String line;
			MyVector lines = new MyVector();
			while( (line = in.readLine()) != null )
			{
				lines.add(line);
			}
			list = parseIpconfig(lines.getStrings());
			proc.destroy();
		}
		catch(Exception e)
		{
		}

		return list;
	}// readIpconfigServers()

    private static String
	readResolvConfServers()
    {
		RandomAccessFile file = null;
		String line, list = null;
		try
		{
			MyVector lines = new MyVector();
			file = new RandomAccessFile("/etc/resolv.conf", "r");
			while( (line = file.readLine()) != null )
			{
				lines.addElement(line);
			}
			list = parseResolvConf(lines.getStrings());
		}
		catch(Exception e)
		{
			System.out.println(e.toString());
		}
		finally
		{
			try{file.close();}catch(Exception e){}
		}
		return list;
	}// readResolvConfServers()

    public static String
	getFirstServer(String ns)
    {
		StringTokenizer tok = null;
		if( ns != null )
		{
	    	tok = new StringTokenizer(ns, "+");
		}
		// Returns the text before the first "+", or null for null input.
		return tok != null ? tok.nextToken() : null;
	}// getFirstServer()

    private static final Object
	idKey(int id)
    {
		return ""+id;
	}// idKey()

    private static boolean
	isDnsLine(String row)
    {
		String lrow = row.toLowerCase();
		return (lrow.indexOf("dns") > 0) && isIpLine(lrow);
	}// isDnsLine()

    private static boolean
	isOctet(String num)
    {
		try
		{
			int n = Integer.parseInt(num);
	    	// Non-numeric text throws and yields false, so both "256" and "x" fail.
	    	return n >= 0 && n <= 255;
		}
		catch(Exception e)
		{
		}

		return false;
	}// isOctet()

    private static boolean
	isIpLine(String row)
    {
		int n = row.indexOf(":");
		boolean okay = false;
		if( n > 0 )
		{
			String str = row.substring(n+1).trim();
			StringTokenizer tok = new StringTokenizer(str, ".");
			// Exactly four dot-separated parts, each from 0 to 255, are required after the first
			// colon.
			okay = tok.countTokens() == 4
				&& isOctet(tok.nextToken())
				&& isOctet(tok.nextToken())
				&& isOctet(tok.nextToken())
	    		&& isOctet(tok.nextToken());
		}// if.
		return okay;
	}// isIpLine()

    public static void
	shutdown(long maxTime)
    {
		INSTANCE.stopThread(maxTime);
	}// shutdown()

    public static InetAddress[]
	nameServersOrDefault(InetAddress nameServers[])
    {
		// Without an argument this returns the shared list, which is null until the receive thread
		// has loaded it.
		return (nameServers != null ? nameServers : INSTANCE.nameServers);
	}// nameServersOrDefault()

    private static String
	parseIpconfig(String lines[])
    {
		String nameServers = null;
		int n = lines != null ? lines.length : 0;
		// Each pass skips to a DNS line, merges the address after its colon, then merges following
		// lines of at most one token, where ipconfig lists further servers; blank lines are
		// consumed but add nothing.
		for(int i = 0; i < n; )
		{
			// Skip to interesting line
			while( (i < n) && !isDnsLine(lines[i]) )
			{
	    		i++;
			}
			if( i < n )
			{
	    		String row = lines[i++];
	    		int n2 = row.indexOf(":");
	    		nameServers = mergeServerList(nameServers, row.substring(n2+1));
			}// if.

			// Add continuation lines if found
			while( (i < n) && (new StringTokenizer(lines[i])).countTokens() <= 1 )
			{
	    		String row = lines[i++];
				nameServers = mergeServerList(nameServers, row);
			}
		}// for.
		return nameServers;
	}// parseIpconfig()

    private static String
	parseResolvConf(String lines[])
    {
		String ns = null;
		for(int i = 0; i < lines.length; i++)
		{
			StringTokenizer tok = new StringTokenizer(lines[i]);
			// Only lines whose first token is "nameserver" contribute their second token; repeats
			// are dropped by mergeServerList.
			if( (tok.countTokens() >= 2)
				&& "nameserver".equals(tok.nextToken())
				)
			{
	    		ns = mergeServerList(ns, tok.nextToken());
			}// if.
		}// for.
		return ns;
	}// parseResolvConf()

    private void
	sendQueued()
    {
        if( nameServers == null )
            return;
		MyVector notifyList = new MyVector();
		synchronized(lock)
		{
	    	long now = System.currentTimeMillis();
	    	// Measured before the loop, so resources close only on a pass that starts with no
	    	// queries, not on the pass that removes the last one.
	    	boolean empty = pendingQueries.size() == 0;
	    	int bytes = 0;
	    	// Walks newest to oldest and stops once 512 bytes have gone out; the check runs after
	    	// each send, so with 300-byte queries two are sent, totalling 600.
	    	for(int i = (pendingQueries.size()-1); (bytes < 512) && i >= 0; i--)
		    {
				DnsQuery query = (DnsQuery)pendingQueries.elementAt(i);
				if( query.hasMoreServers() )
				{
		    		InetAddress addr = query.nextServer(now);
		    		// A null address leaves the query pending for a later pass.
		    		if( addr != null )
					{
		    	    	byte b[] = query.getData();
		    	    	DatagramPacket dg = new DatagramPacket(b, b.length,
			        	    addr, 53);

						bytes += b.length;
						try
			    		{
			        		socket.send(dg);
		    			}
		    			catch(Exception e)
			    		{
	    		    	}
					}
				}// if.
				else
				{
		    		// Removing at index i is safe because the loop moves downward; the query is
		    		// later notified with a null reply.
		    		removeQuery(query);
		    		notifyList.add(query);
				}
	    	}// for.

            if( empty )
                closeResources();
		}// synchronized.

        // Notifying after the lock is released keeps query callbacks from holding up the other
        // threads.
        for(int i = 0; i < notifyList.size(); i++)
	    	((DnsQuery)notifyList.elementAt(i)).send(null);
	}// sendQueued()

    private void
	handleReply(DnsReply reply)
    {
    	// Replies whose id matches no pending query are ignored.
    	DnsQuery query = (DnsQuery)queriesById.get(idKey(reply.getId()));
    	if( query != null )
    	{
			if( !query.matches(reply) )
			{
	    		reply.logPacket("DNS reply mismatch");
	    	}
			else if( reply.shouldTryNext() )
			{
	    		reply.logPacket("error, try next");
	    		// The query stays registered, so a later sendQueued sends it again.
	    		query.resetDeadline();
	    	}
			else
			{
	    		// Removed before delivery, so a duplicate reply with the same id is ignored.
	    		removeQuery(query);
	    		query.send(reply);
	    	}
		}
	}// handleReply()


    public static String
	toArpaName(String ip)
    {
		return reverseIp(ip)+"."+ARPA_DOMAIN;
	}// toArpaName()


    public static DnsQuery
	submit(DnsQuery query)
    {
		INSTANCE.addQuery(query);
		return query;
	}// submit()


    private void
	removeQuery(DnsQuery query)
    {
        synchronized(lock)
		{
	    	queriesById.remove(idKey(query.getId()));
	    	pendingQueries.removeElement(query);
		}
    }// removeQuery()

    private static String
	reverseIp(String ip)
    {
		String result = null;
		StringTokenizer tok = new StringTokenizer(ip, ".");
		while( tok.hasMoreTokens() )
		{
			// Each token is prepended, so "1.2.3" becomes "3.2.1"; with no tokens the result stays
			// null.
			result = tok.nextToken()+(result != null ? "."+result : "");
		}
		return result;
	}// reverseIp()

    public static String
	arpaToIp(String arpa)
    {
		return arpa.endsWith(ARPA_DOMAIN)
			? reverseIp(arpa.substring(0, arpa.length()-ARPA_DOMAIN.length()))
			: null
			;
	}// arpaToIp()


    public void
	run()
    {
		// Kept in a local so the loop uses this socket even after closeResources nulls the field.
		DatagramSocket sock = socket;
		// Loading runs on this thread, so the file reads and commands do not delay submit.
		loadNameServers();
		sendQueued();
		try
		{
			while( true )
			{
	    		int n = 512;
	    		// Datagrams longer than 512 bytes are truncated; the copy gives the reply exactly
	    		// the received bytes.
	    		DatagramPacket dg = new DatagramPacket(new byte[n], n);
	    		sock.receive(dg);
	    		byte b[] = new byte[dg.getLength()];
	    		System.arraycopy(dg.getData(), 0, b, 0, b.length);
	    		DnsReply reply = new DnsReply(dg.getAddress(), b);
	    		handleReply(reply);
			}
		}
		catch(Exception ioe)
		{
		}
    }// run()

    private void
	stopThread(long maxTime)
    {
        synchronized(lock)
		{
	    	// Cancels the resend timer too; the next submit starts both again.
	    	closeResources();

	    	// Wait up to maxTime for the thread to end, then force it to stop
	    	long startTime = System.currentTimeMillis();
	    	// The lock is held while waiting in 10 ms steps up to maxTime, so submits block until
	    	// shutdown returns.
	    	while( (thread != null) && thread.isAlive() && (System.currentTimeMillis() < (startTime+maxTime)) )
	    	try
	    	{
				Thread.sleep(10);
	    	}
	    	catch(Exception ie)
	    	{
	    	}

	    	if( (thread != null) && thread.isAlive() )
	    	{
				try
				{
		    		thread.stop();
				}
				catch(Exception e)
				{
				}
	    	}
		}
    }// stopThread()


    public void
	onTimer(MyTimer tm)
    {
		// Each callback both resends pending queries and expires those with no servers left.
		sendQueued();
	}// onTimer()
}// class DNSCode
