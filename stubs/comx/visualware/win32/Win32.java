// Stand-in for the host's native ping library, which can't be had: real pings from Java.
// ICMP through InetAddress.isReachable (an ICMP echo when run as root), TCP by connecting to the
// port, UDP by a datagram to the port. The answer is a reply line as PingReply(String) parses it.
package comx.visualware.win32;

import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class Win32 {
    private static final int RES_OK = 0;
    private static final int RES_HOST_UNREACHABLE = 11003;
    private static final int RES_TIMED_OUT = 11010;

    /** Nothing to load here: the pings are made from Java. */
    public static void pingInit() {
    }

    /** protocol 1 = UDP, 2 = ICMP, 3 = TCP; any answer from the host in time is res 0. */
    public static String ping(String ip, int ttl, int size, int timeout, long id, int protocol, int port) {
        int res;
        long start = System.nanoTime();
        try {
            InetAddress address = InetAddress.getByName(ip);
            if (protocol == 3) {
                res = pingTcp(address, port, timeout);
            } else if (protocol == 1) {
                res = pingUdp(address, port, size, timeout);
            } else {
                res = address.isReachable(null, ttl, timeout) ? RES_OK : RES_TIMED_OUT;
            }
        } catch (IOException e) {
            res = RES_HOST_UNREACHABLE;
        }
        long ms = (System.nanoTime() - start) / 1000000;
        return "id=" + id + ",res=" + res + ",ip=" + ip + ",ms=" + ms + ",ttl=" + ttl + ",ptyp=" + protocol;
    }

    private static int pingTcp(InetAddress address, int port, int timeout) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(address, port), timeout);
            return RES_OK;
        } catch (SocketTimeoutException e) {
            return RES_TIMED_OUT;
        } catch (ConnectException e) {
            // a refused connection is the host's own answer
            return "Connection refused".equals(e.getMessage()) ? RES_OK : RES_HOST_UNREACHABLE;
        } finally {
            socket.close();
        }
    }

    private static int pingUdp(InetAddress address, int port, int size, int timeout) throws IOException {
        DatagramSocket socket = new DatagramSocket();
        try {
            // this form throws SocketException (11003) where connect(address, port) throws UncheckedIOException
            socket.connect(new InetSocketAddress(address, port));
            socket.setSoTimeout(timeout);
            socket.send(new DatagramPacket(new byte[size], size));
            socket.receive(new DatagramPacket(new byte[size + 256], size + 256));
            return RES_OK;
        } catch (PortUnreachableException e) {
            // ICMP port unreachable is the host's own answer
            return RES_OK;
        } catch (SocketTimeoutException e) {
            return RES_TIMED_OUT;
        } finally {
            socket.close();
        }
    }
}
