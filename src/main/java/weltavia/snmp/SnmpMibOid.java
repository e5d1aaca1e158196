/*
 * Holds an object identifier as an array of sub-identifier numbers, built from raw bytes or from a
 * dotted string, and prints it back in dotted form.
 */
package weltavia.snmp;

import java.util.StringTokenizer;

public class SnmpMibOid {
	public int length;

	public int[] ids;

	public String oidString;

	public SnmpMibOid() {
		length = 0;
		ids = new int[0];
		oidString = new String();
	}

	public SnmpMibOid(byte[] _bytes) {
		length = _bytes.length;
		ids = new int[_bytes.length];
		for (int i = 0; i < _bytes.length; i++) {
			ids[i] = _bytes[i] & 0xff;
		}
		// The printed form has no leading dot, unlike the string the other constructor expects.
		oidString = toString();
	}

	public SnmpMibOid(String _oid) {
		oidString = new String(_oid);
		// substring(1) drops the first character, so input must start with a dot, e.g. ".1.3.6"
		// gives ids 1, 3, 6.
		StringTokenizer st = new StringTokenizer(_oid.substring(1), ".");
		length = st.countTokens();
		ids = new int[length];
		for (int i = 0; i < length; i++) {
			try {
				ids[i] = Integer.parseInt(st.nextToken());
			} catch (NumberFormatException e) {
				System.out.println("SnmpMibOid=" + _oid + " m_Ids[" + i + "] NumberFormatException");
				ids[i] = 0;
			}
		}
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < length; i++) {
			buffer.append((i == 0 ? "" : ".") + ids[i]);
		}
		return buffer.toString();
	}

}
