// Stand-in for the host agent's address helper, through InetAddress and with no reverse lookups.
package myspeedserver.rta;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IP {
    private InetAddress address;

    private IP(InetAddress address) {
        this.address = address;
    }

    /** True for a dotted IPv4 address such as 10.0.0.1. */
    public static boolean isIP(String text) {
        String[] parts = text == null ? new String[0] : text.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    public static IP[] getAllByName(String host) throws UnknownHostException {
        InetAddress[] all = InetAddress.getAllByName(host);
        IP[] ips = new IP[all.length];
        for (int i = 0; i < all.length; i++) {
            ips[i] = new IP(all[i]);
        }
        return ips;
    }

    public String toIP() {
        return address.getHostAddress();
    }

    /** The dotted address as a number, 1.2.3.4 giving 0x01020304; -1 when it is no address. */
    public static long toNum(String ip) {
        if (!isIP(ip)) {
            return -1;
        }
        long num = 0;
        for (String part : ip.split("\\.")) {
            num = (num << 8) | Integer.parseInt(part);
        }
        return num;
    }

    /** Reverses the byte order, between host and network order. */
    public static int reorder(int value) {
        return Integer.reverseBytes(value);
    }
}
