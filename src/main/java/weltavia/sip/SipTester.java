package weltavia.sip;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import myspeedserver.rta.RTAPluginTest;

/**
* SIP client of one test run. Sends RFC 3261 requests to the server over UDP or TCP and reads
* its responses; a 401 or 407 challenge is answered once with digest credentials (RFC 2617, MD5)
* when a password was given.
*/
public class SipTester
{
	// How long waitForResponse waits for a response before it throws.
	private static final int RESPONSE_TIMEOUT_MS = 8000;
	/**
	 * Group 1 is the name, group 2 the raw value and group 3 the text inside quotes: realm="a b",
	 * nonce=xyz gives realm a b and nonce xyz.
	 */
	private static final Pattern AUTH_PARAM = Pattern.compile("(\\w+)=(\"([^\"]*)\"|[^,\\s]+)");

	private RTAPluginTest test;
	private String host;
	private String userId;
	private String callId;
	private String passId;
	private boolean tcp;
	private DatagramSocket udpSocket;
	private Socket tcpSocket;
	private InputStream tcpInput;
	private String localIp;
	private int localPort;

	// The current transaction.
	private int cseq = 1;
	/**
	 * RFC 3261 branches begin with the z9hG4bK cookie.
	 */
	private String branch = newId("z9hG4bK");
	private String fromTag = newId("");
	private String method;
	private String uri;
	private String user;
	private byte[] body;
	private String contentType;
	private boolean challenged;

	// The last response.
	private int responseCode;

	/**
	* Opens the socket to the server; protocol is "udp" or "tcp".
	*/
	public SipTester(RTAPluginTest test, String host, int port, String userId, String callId, String passId, String protocol)
		throws IOException
	{
		this.test = test;
		this.host = host;
		this.userId = userId;
		this.callId = callId;
		this.passId = passId;
		// Any protocol other than "tcp", in any case, means UDP.
		tcp = "tcp".equalsIgnoreCase(protocol);
		if (tcp) {
			tcpSocket = new Socket();
			tcpSocket.connect(new InetSocketAddress(host, port), RESPONSE_TIMEOUT_MS);
			tcpSocket.setSoTimeout(RESPONSE_TIMEOUT_MS);
			tcpInput = tcpSocket.getInputStream();
			localIp = tcpSocket.getLocalAddress().getHostAddress();
			localPort = tcpSocket.getLocalPort();
		} else {
			// A connected socket hears the ICMP answer of a closed port at once.
			udpSocket = new DatagramSocket();
			udpSocket.connect(InetAddress.getByName(host), port);
			udpSocket.setSoTimeout(RESPONSE_TIMEOUT_MS);
			// A connected socket's local address is the interface toward the server, which Via and
			// Contact then carry.
			localIp = udpSocket.getLocalAddress().getHostAddress();
			localPort = udpSocket.getLocalPort();
		}
	}

	public String getLocalIp() { return localIp; }

	public int getResponseCode() { return responseCode; }

	/**
	* Starts the next transaction: the next CSeq and a new branch.
	*/
	public void newRequest()
	{
		// Each new transaction, the authenticated retry included, needs a higher CSeq, as RFC 3261
		// requires.
		cseq++;
		branch = newId("z9hG4bK");
	}

	/**
	* The INVITE opens a dialog of its own, so it gets a new From tag.
	*/
	public void prepareInvite()
	{
		fromTag = newId("");
	}

	/**
	* Sends a request in the current transaction; a CANCEL sent after an INVITE so keeps the
	* INVITE's branch and CSeq number, as RFC 3261 requires.
	*/
	public void sendRequest(String method, String uri, String user, byte[] body, String contentType)
		throws IOException
	{
		this.method = method;
		this.uri = uri;
		this.user = user;
		this.body = body;
		this.contentType = contentType;
		// Reset per request, so each request may answer one challenge.
		challenged = false;
		send(method, toAddress(), null, body);
	}

	/**
	* Returns when the response of the current request has come; throws on a time-out or a closed
	* socket. A final answer to an INVITE other than 2xx is acknowledged; a challenge is answered
	* once, and the response to that is returned.
	*/
	public void waitForResponse()
		throws IOException
	{
		String response;
		while (true) {
			response = receive();
			// requests sent to this client are no answer
			if (!response.startsWith("SIP/2.0 ")) continue;
			String cseqValue = header(response, "CSeq");
			// The status code is the three characters after "SIP/2.0 ": "SIP/2.0 401 Unauthorized"
			// gives 401.
			responseCode = Integer.parseInt(response.substring(8, 11));
			test.OUT("SipTester " + cseqValue + " response " + response.substring(0, response.indexOf("\r\n")));
			// Every final answer of 300 or more to the current INVITE is acknowledged, each resent
			// copy too, including a 401 or 407 before it is answered.
			if (responseCode >= 300 && cseqValue.equals(cseq + " INVITE")) {
				send("ACK", header(response, "To"), null, null);
			}
			// Responses to other transactions are logged and skipped; the loop ends only on a
			// match or an exception.
			if (cseqValue.equals(cseq + " " + method)) break;
		}

		// A second challenge is not answered; its code stays in responseCode.
		if ((responseCode == 401 || responseCode == 407) && passId != null && !challenged) {
			challenged = true;
			String challenge = header(response, responseCode == 401 ? "WWW-Authenticate" : "Proxy-Authenticate");
			String credentials = (responseCode == 401 ? "Authorization: " : "Proxy-Authorization: ") + digest(challenge) + "\r\n";
			// The retry keeps the Call-ID and From tag but gets a new CSeq and branch.
			newRequest();
			send(method, toAddress(), credentials, body);
			// The recursion is at most one level deep, since challenged is now true.
			waitForResponse();
		}
	}

	public void close()
	{
		try { if (udpSocket != null) udpSocket.close(); } catch (Exception ex) { }
		try { if (tcpSocket != null) tcpSocket.close(); } catch (Exception ex) { }
	}

	/**
	* The To address: the registered user's for a REGISTER, else the user's or the request URI.
	*/
	private String toAddress()
	{
		return "REGISTER".equals(method) ? aor(userId) : (user != null ? aor(user) : uri);
	}

	private String aor(String name)
	{
		// Without a name the address is sip:host.
		return "sip:" + (name != null ? name + "@" : "") + host;
	}

	/**
	* Sends one request of the current transaction; to is the To header's address, or the whole
	* To header of a response when an ACK is sent.
	*/
	private void send(String requestMethod, String to, String credentials, byte[] content)
		throws IOException
	{
		boolean ack = "ACK".equals(requestMethod);
		StringBuffer sb = new StringBuffer();
		sb.append(requestMethod + " " + uri + " SIP/2.0\r\n");
		// rport asks the server to answer the port the request came from (RFC 3581).
		sb.append("Via: SIP/2.0/" + (tcp ? "TCP " : "UDP ") + localIp + ":" + localPort + ";branch=" + branch + ";rport\r\n");
		sb.append("Max-Forwards: 70\r\n");
		sb.append("From: <" + aor(userId) + ">;tag=" + fromTag + "\r\n");
		// For an ACK, to is the response's whole To header, tag included, so it is not wrapped in
		// angle brackets.
		sb.append("To: " + (ack ? to : "<" + to + ">") + "\r\n");
		sb.append("Call-ID: " + callId + "\r\n");
		sb.append("CSeq: " + cseq + " " + requestMethod + "\r\n");
		sb.append("Contact: <sip:" + (userId != null ? userId + "@" : "") + localIp + ":" + localPort + (tcp ? ";transport=tcp" : "") + ">\r\n");
		if (credentials != null) sb.append(credentials);
		if (content != null && !ack) sb.append("Content-Type: " + contentType + "\r\n");
		// An ACK never carries a body, so its Content-Length is 0.
		sb.append("Content-Length: " + (content != null && !ack ? content.length : 0) + "\r\n\r\n");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(sb.toString().getBytes("UTF-8"));
		// Content-Length counts the raw body bytes, which go after the UTF-8 header unchanged.
		if (content != null && !ack) out.write(content);
		byte[] data = out.toByteArray();
		test.OUT("SipTester send " + requestMethod + " " + uri + " CSeq " + cseq);
		if (tcp) {
			tcpSocket.getOutputStream().write(data);
			tcpSocket.getOutputStream().flush();
		} else {
			udpSocket.send(new DatagramPacket(data, data.length));
		}
	}

	/**
	* Reads one message: a datagram, or over TCP the header up to the empty line and then as many
	* body bytes as Content-Length gives.
	*/
	private String receive()
		throws IOException
	{
		if (!tcp) {
			// 65535 bytes holds any UDP datagram.
			DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
			try {
				udpSocket.receive(packet);
			} catch (PortUnreachableException ex) {
				// On a connected UDP socket, the ICMP answer of a closed port arrives as this
				// exception.
				throw new IOException("no SIP server at port " + udpSocket.getPort(), ex);
			}
			return new String(packet.getData(), 0, packet.getLength(), "UTF-8");
		}
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		// Reading one byte at a time takes nothing of the next message from the stream.
		while (!head.toString("UTF-8").endsWith("\r\n\r\n")) {
			int c = tcpInput.read();
			if (c < 0) throw new IOException("connection closed by the server");
			// line ends before a message are keep-alives
			if (head.size() > 0 || (c != '\r' && c != '\n')) head.write(c);
		}
		String message = head.toString("UTF-8");
		String length = header(message, "Content-Length");
		// The body is read and dropped so that the next read starts at the next message; the
		// returned text is the header alone. With no Content-Length there is no body.
		for (int n = length.length() > 0 ? Integer.parseInt(length) : 0; n > 0; n--) {
			if (tcpInput.read() < 0) throw new IOException("connection closed by the server");
		}
		return message;
	}

	/**
	* The value of the named header, or "" when the message has none.
	*/
	private static String header(String message, String name)
	{
		String[] lines = message.split("\r\n");
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			// Names are compared trimmed and without regard to case.
			if (colon > 0 && lines[i].substring(0, colon).trim().equalsIgnoreCase(name)) {
				return lines[i].substring(colon + 1).trim();
			}
		}
		return "";
	}

	/**
	* The digest credentials answering a challenge (RFC 2617, MD5, with qop "auth" when offered).
	*/
	private String digest(String challenge)
		throws IOException
	{
		String realm = "", nonce = "", opaque = null, qop = null;
		Matcher m = AUTH_PARAM.matcher(challenge);
		while (m.find()) {
			String value = m.group(3) != null ? m.group(3) : m.group(2);
			if (m.group(1).equalsIgnoreCase("realm")) realm = value;
			else if (m.group(1).equalsIgnoreCase("nonce")) nonce = value;
			else if (m.group(1).equalsIgnoreCase("opaque")) opaque = value;
			else if (m.group(1).equalsIgnoreCase("qop") && value.contains("auth")) qop = "auth";
		}
		// HA1 = MD5(user:realm:password) and HA2 = MD5(method:uri).
		String ha1 = md5(userId + ":" + realm + ":" + passId);
		String ha2 = md5(method + ":" + uri);
		String cnonce = newId("");
		// The nonce count is always 00000001, as each challenge is answered once. With qop the
		// response is MD5(HA1:nonce:nc:cnonce:auth:HA2), else MD5(HA1:nonce:HA2).
		String response = qop != null ? md5(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2) : md5(ha1 + ":" + nonce + ":" + ha2);
		return "Digest username=\"" + userId + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri
			+ "\", response=\"" + response + "\", algorithm=MD5"
			+ (qop != null ? ", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\"" : "")
			+ (opaque != null ? ", opaque=\"" + opaque + "\"" : "");
	}

	private static String md5(String text)
		throws IOException
	{
		try {
			StringBuffer hex = new StringBuffer();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				// b & 0xFF makes the byte unsigned, so each byte gives two lowercase hex digits,
				// 32 in all.
				hex.append(String.format("%02x", b & 0xFF));
			}
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException ex) {
			throw new IOException(ex);
		}
	}

	private static String newId(String prefix)
	{
		// A random non-negative long in hex, up to 16 digits; its length varies.
		return prefix + Long.toHexString((long) (Math.random() * Long.MAX_VALUE));
	}
}
