/*
 * Builds a DNS query packet for one name and record type and tracks its retries over a list of
 * name servers. The constructor takes a 16-bit id from a shared counter and encodes the header,
 * name, type and class into data. A sender calls hasMoreServers and then nextServer to pick a
 * server. Replies reach the listener through deliver, and cancel stops both further retries and
 * delivery.
 */
package weltavia.conference;

import java.net.InetAddress;
import java.util.StringTokenizer;

public class DnsQuery {
	/**
	 * Shared by every query and changed only under the class lock, so the first id handed out is
	 * 0x8081.
	 */
	private static int idCounter = 0x8080;

	private int id;
	private String name;
	private byte[] data;
	private boolean valid = true;

	private IDnsReply listener;
	private InetAddress[] servers;
	private InetAddress[] resolvedServers;

	private int attempts;
	private long deadline;
	private boolean debug;

	public DnsQuery(InetAddress[] servers, String name, int type, IDnsReply listener) {
		this.servers = servers;
		this.name = name;
		this.listener = listener;
		synchronized (DnsQuery.class) {
			id = ++idCounter & 0xFFFF;
		}

		StringBuffer str = new StringBuffer();
		appendShort(str, id);
		appendShort(str, 0x100); // Recursion desired
		appendShort(str, 1); // 1 question

		appendShort(str, 0); // 0 answers
		appendShort(str, 0); // 0 authority
		appendShort(str, 0); // 0 additional

		appendName(str, name);
		appendShort(str, type);
		appendShort(str, DNSCode.CLASS_IN); // class IN for Internet

		final String dn = str.toString();
		data = new byte[dn.length()];
		// Each char holds one packet byte. appendShort casts through byte, so 0x80 becomes char
		// 0xFF80, and this deprecated getBytes keeps only the low 8 bits, giving byte 0x80 again.
		dn.getBytes(0, dn.length(), data, 0);
	}

	public void deliver(final DnsReply reply) {
		if (debug) {
			reply.logPacket("test");
		}

		// The listener is read once, so a cancel between the null check and the call cannot clear
		// it. Listener exceptions are printed and not passed on.
		final IDnsReply local = listener;
		if (local != null) {
			try {
				local.onReply(this, reply);
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * @return the data
	 */
	public byte[] getData() {
		return this.data;
	}

	public DnsQuery submit() {
		return DNSCode.submit(this);
	}

	/**
	 * This resolves the server list on its first call, and nextServer relies on that list, so it
	 * must run before nextServer. Up to three tries per server are allowed.
	 */
	public boolean hasMoreServers() {
		if (resolvedServers == null) {
			resolvedServers = DNSCode.nameServersOrDefault(servers);
		}
		return valid && resolvedServers.length > 0 && attempts <= resolvedServers.length * 3;
	}

	public void cancel() {
		listener = null;
		valid = false;
	}

	public void send(final DnsReply reply) {
		new DnsNotify(this, reply);
	}

	/**
	 * Returns a server only once the 3000 ms deadline has passed, cycling through the list. With
	 * two servers the calls yield servers 0, 1, 0, 1, 0, 1, and the seventh call returns null.
	 */
	public InetAddress nextServer(final long now) {
		InetAddress res = null;
		if (now >= deadline) {
			res = resolvedServers[attempts % resolvedServers.length];
			deadline = now + 3000;
			attempts++;
		}
		return attempts > resolvedServers.length * 3 ? null : res;
	}

	private static void appendShort(final StringBuffer buf, final int val) {
		buf.append((char) (byte) (val >>> 8));
		buf.append((char) (byte) val);
	}

	/**
	 * Writes each dot-separated part as a length byte and its characters, then a zero byte, so
	 * "a.bc" becomes 1 a 2 b c 0.
	 */
	private static void appendName(final StringBuffer buf, final String name) {
		for (final StringTokenizer toks = new StringTokenizer(name, "."); toks.hasMoreTokens();) {
			final String label = toks.nextToken();
			buf.append((char) (byte) label.length());
			buf.append(label);
		}
		buf.append('\000');
	}

	public int getId() {
		return id;
	}

	public void resetDeadline() {
		deadline = 0;
	}

	public boolean matches(final DnsReply reply) {
		return name.equals(reply.getQueryName()) && DnsRR.TYPE_A == reply.readUnsigned(4, 2);
	}
}
