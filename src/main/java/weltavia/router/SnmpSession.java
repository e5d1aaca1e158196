/*
 * Runs SNMP request/response exchanges with one agent over UDP. The constructor stores the agent
 * host, community, clamped timeout, retry count and port. open() resolves the host and creates a
 * datagram socket with that receive timeout. get() sends a request stamped with a new request id
 * and waits for the matching reply. close() releases the socket. open() must succeed before get(),
 * and the socket, open flag and request counter are shared across these calls, with every outcome
 * reported as an int status that getStatusText turns into text.
 */
package weltavia.router;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Snmp Session class
 **/
public class SnmpSession {

    private String agentHost;
    private String community;
    private int timeoutMillis;
    private int retries;
    private boolean extensionNotReady;
    private boolean open;
    private InetAddress agentAddress;
    private int port;
    private DatagramSocket socket;
    private int requestId;
    public static final int STATUS_OK = 0;
    public static final int STATUS_FAIL = 1;
    public static final int STATUS_OPEN_FAIL_AGENT = 2;
    public static final int STATUS_OPEN_FAIL_SOCKET = 3;
    public static final int STATUS_OPEN_FAIL_TIMEOUT = 4;
    public static final int STATUS_CLOSE_FAIL = 5;
    public static final int STATUS_GET_FAIL_NOT_OPEN = 6;
    public static final int STATUS_GET_FAIL_SEND = 7;
    public static final int STATUS_GET_FAIL_BAD_RESPONSE = 8;
    public static final int STATUS_GET_FAIL_TIMEOUT = 9;
    public static final int STATUS_GET_FAIL_RECEIVE = 10;
    public static final int SNMP_PORT = 161;
    public static final int SNMP_TRAP_PORT = 162;

    public SnmpSession(String agent, String community, int port, int timeoutSecs, int retries) {
        agentHost = new String(agent);
        this.community = new String(community);
        // Seconds become milliseconds capped to the range 0 to 20000: 30 seconds gives 20000 and
        // -1 gives 0, which setSoTimeout treats as waiting with no limit.
        timeoutMillis = Math.min(20000, Math.max(0, 1000 * timeoutSecs));
        this.retries = retries;
        extensionNotReady = false;
        open = false;
        // Ports outside 1 to 65535 fall back to SNMP_PORT.
        setPort(port);
        requestId = 0;
    }

    public void close() {
        if (socket != null) {
            socket.close();
        }
        socket = null;
        open = false;
    }

    /** 
     * Gets a response (PDU+DataAddress) from an Agent, sending the specified request PDU.
     * @param request SNMP Request PDU.
     * @param response Response PDU (in/out).
     * @param isGetRequest true for a GET, false for a GET-NEXT.
     *
     */
    public int get(SnmpPduRequest request, SnmpPduResponse response, boolean isGetRequest) {
        // if error, leave now
        int status = (open == true ? STATUS_OK : STATUS_GET_FAIL_NOT_OPEN);
        if (status == STATUS_OK && extensionNotReady == true) {
            if (status == STATUS_OK) {
                status = STATUS_GET_FAIL_NOT_OPEN;
            }
        } else if (status == STATUS_OK) {
            // Pre-incrementing makes the first request use id 1; the same value is compared
            // against the reply id further down.
            byte[] buf = request.buildPacket(community, ++requestId, isGetRequest);
            DatagramPacket packet = new DatagramPacket(buf, buf.length, agentAddress, port);
            try {
                socket.send(packet);
            } catch (IOException e) {
                status = STATUS_GET_FAIL_SEND;
            }
        }
        // A successful send is recast as timeout so the receive loop runs; any other status skips
        // the loop and is returned as is.
        if (status == STATUS_OK) {
            status = STATUS_GET_FAIL_TIMEOUT;
        }
        // The loop stops once status leaves STATUS_GET_FAIL_TIMEOUT, allowing at most retries + 1
        // receives. A reply whose id differs from requestId only logs and leaves status unchanged,
        // so another receive follows. If every attempt mismatches, timeout is returned.
        for (int count = 0; status == STATUS_GET_FAIL_TIMEOUT && count <= retries; ++count) {
            // A new packet per attempt restores the full buffer length, since receive shrinks a
            // packet's length to the size of the datagram read. response.data is the receive
            // buffer, so longer datagrams are truncated.
            DatagramPacket packet = new DatagramPacket(response.data, response.data.length);
            try {
                socket.receive(packet);
                if (response.parse() == false) {
                    status = STATUS_GET_FAIL_BAD_RESPONSE;
                } else if (response.getRequestId() != requestId) {
                    log(true, " getResponse " + agentHost + " port=" + packet.getPort() + " request mismatch");
                } else {
                    status = STATUS_OK;
                }
            } catch (IOException e) {
                // SocketTimeoutException is an IOException, so a timed-out receive ends here with
                // STATUS_GET_FAIL_RECEIVE rather than looping.
                status = STATUS_GET_FAIL_RECEIVE;
            }
        }
        return status;
    }

    public int open() {
        int status = STATUS_OK;
        // Calling close() first releases any socket from an earlier open() and clears the open
        // flag before rebuilding.
        close();

        if (status == STATUS_OK && extensionNotReady == true) {
            log(true, "SnmpSession.open() Snmp Extension access is not ready");
            status = STATUS_OPEN_FAIL_AGENT;
        }

        if (status == STATUS_OK) {
            try {
                // Resolution happens on each open(), so a changed host name mapping is picked up
                // when the session is reopened.
                agentAddress = InetAddress.getByName(agentHost);
            } catch (UnknownHostException e) {
                log(true, "SnmpSession.open() Agent '" + agentHost + "' - " + e.getMessage());
                status = STATUS_OPEN_FAIL_AGENT;
            }
        }

        if (status == STATUS_OK) {
            try {
                socket = new DatagramSocket();
                // The open flag is set here and cleared by close(), so get() after close() reports
                // STATUS_GET_FAIL_NOT_OPEN.
                open = true;
            } catch (IOException e) {
                log(true, "SnmpSession.open() Agent '" + agentHost + "' Create socket - " + e.getMessage());
                status = STATUS_OPEN_FAIL_SOCKET;
            }
        }

        if (status == STATUS_OK) {
            try {
                // Without this timeout, receive in get() would block indefinitely when the agent
                // never answers.
                socket.setSoTimeout(timeoutMillis);
            } catch (SocketException e) {
                log(true, "SnmpSession.open() Agent '" + agentHost + "' Set timeout - " + e.getMessage());
                // The socket is released and the open flag cleared when the timeout cannot be
                // applied.
                close();
                status = STATUS_OPEN_FAIL_TIMEOUT;
            }
        }
        return status;

    }

    /**
     * For example, 0 or 70000 both yield 161, while 1161 is kept.
     */
    private void setPort(int configPort) {
        // default to SNMP port
        port = ((configPort > 0) && (configPort <= 65535) ? configPort : SNMP_PORT);
    }

    /**
     * Maps a status constant to a short label; any code without a case, such as -1 or 11, gives
     * "Unknown state".
     */
    public static String getStatusText(int code) {
        String text = "Unknown state";
        switch (code) {
            case STATUS_OK:
                text = "Transaction OK";
                break;
            case STATUS_FAIL:
                text = "Transaction Fail";
                break;
            case STATUS_OPEN_FAIL_AGENT:
                text = "Open fail agent";
                break;
            case STATUS_OPEN_FAIL_SOCKET:
                text = "Open fail socket";
                break;
            case STATUS_OPEN_FAIL_TIMEOUT:
                text = "Open fail tiimeout";
                break;
            case STATUS_CLOSE_FAIL:
                text = "Close fail leave group";
                break;
            case STATUS_GET_FAIL_NOT_OPEN:
                text = "Get fail not open";
                break;
            case STATUS_GET_FAIL_SEND:
                text = "Get fail send";
                break;
            case STATUS_GET_FAIL_BAD_RESPONSE:
                text = "Get fail bad response";
                break;
            case STATUS_GET_FAIL_TIMEOUT:
                text = "Get fail timeout";
                break;
            case STATUS_GET_FAIL_RECEIVE:
                text = "Get fail receive/not listening/bad community";
                break;
            default:
                break;
        }
        return text;
    }

    /**
     * Prints to standard output only when bShow is true, prefixing the current date and time;
     * every call in this class passes true.
     */
    public static void log(boolean bShow, String sMessage) {
        if (bShow) {
            System.out.println(new java.util.Date(java.lang.System.currentTimeMillis()) + ": " + sMessage);
        }
    }
}
