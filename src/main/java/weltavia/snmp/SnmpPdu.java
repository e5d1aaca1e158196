/*
 * Holds one decoded variable binding: its OID, a type tag and the raw value bytes. Helpers read
 * those bytes as an unsigned number, a two's-complement integer, dotted bytes, a packed OID or
 * printable text, and the type checks all compare the stored tag through hasType.
 */
package weltavia.snmp;

public class SnmpPdu {

	private SnmpMibOid oid;

	private int type;

	private byte[] value;

	public SnmpPdu(SnmpMibOid _oid, int _type, byte[] _value) {
		oid = _oid;
		type = _type;
		value = _value;
	}

	public SnmpPdu(SnmpMibOid _oid, int _type, int _size) {
		oid = _oid;
		type = _type;
		// The value starts as _size zero bytes, to be filled through setByte.
		value = new byte[_size];
	}

	/**
	 * The copy shares the source's OID and value array, so setByte on either PDU changes both.
	 */
	public SnmpPdu(SnmpPdu _pdu) {
		oid = _pdu.oid;
		type = _pdu.type;
		value = _pdu.value;
	}

	public long getLongValue() {
		// Reads the bytes as one unsigned big-endian number, e.g. {0x01,0x00} gives 256; an empty
		// value returns -1, and with more than eight bytes only the last eight remain in the
		// result.
		long lval = -1;
		if (value.length > 0) {
			lval = 0;
			for (int i = 0; i < value.length; i++) {
				lval = (lval * 256) + (value[i] & 0xFF);
			}
		}
		return lval;
	}

	public int getIntValue() {
		int ival = -1;
		// Only INTEGER values of 1 to 4 bytes are decoded, as two's complement, e.g. {0xFF,0x00}
		// gives -256; any other type or size returns -1.
		if (isInteger() && value.length > 0 && Integer.SIZE / Byte.SIZE >= value.length) {
			// Starting at -1 sign-extends a negative first byte, e.g. {0xFF} gives -1*256+255 =
			// -1.
			ival = value[0] < 0 ? -1 : 0;
			for (int i = 0; i < value.length; i++) {
				ival = (ival * 256) + (value[i] & 0xFF);
			}
		}
		return ival;
	}

	public String toDottedBytes() {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < value.length; i++) {
			// Masking makes each byte unsigned, so {0x0A,0xFF} gives ".10.255", with a leading
			// dot.
			int n = value[i] < 0 ? (value[i] & 0xff) : value[i];
			buffer.append('.');
			buffer.append(n);
		}
		return buffer.toString();
	}

	public String toOidString() {
		StringBuffer buffer = new StringBuffer();
		// Each sub-identifier gets a trailing dot, and the last dot is cut afterwards; an empty
		// value gives an empty string. The first byte is not split into two sub-identifiers, so a
		// leading 0x2B prints as 43.
		if (value.length > 0) {
			for (int i = 0; i < value.length; i++) {
				int n = value[i] & 0x7f;
				// A byte with the high bit set is joined to the bytes after it, seven bits each, up to
				// one with the high bit clear, e.g. 0x81 0x00 gives 128 and 0x81 0x80 0x00 gives 16384.
				while (0x80 == (0x80 & value[i]) && i + 1 < value.length) {
					n = n * 128 + (value[++i] & 0x7F);
				}
				buffer.append(n + ".");
			}
			buffer.setLength(buffer.length() - 1);
		}
		return buffer.toString();
	}

	public SnmpMibOid getOid() {
		return oid;
	}

	public String toPrintableString() {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < value.length; i++) {
			byte c = value[i];
			// Printable ASCII bytes are copied as characters; any other byte, negative ones
			// included, is shown as two hex digits in angle brackets, e.g. 0x0A as <0A>.
			if (32 <= c && 126 >= c) {
				buffer.append((char) c);
			} else {
				String hex = new String("0123456789ABCDEF");
				buffer.append('<');
				buffer.append(hex.charAt((c >> 4) & 0xf));
				buffer.append(hex.charAt((c & 0xf)));
				buffer.append('>');
			}
		}
		return buffer.toString();
	}

	public int getType() {
		return type;
	}

	public byte[] getValue() {
		return value;
	}

	public boolean isCounter32() {
		return hasType(65);
	}

	public boolean isOctetString() {
		return hasType(4);
	}

	public boolean isGauge32() {
		return hasType(66);
	}

	public boolean isInteger() {
		return hasType(2);
	}

	public boolean isIpAddress() {
		return hasType(64);
	}

	public boolean isNull() {
		return hasType(5);
	}

	public boolean isOid() {
		return hasType(6);
	}

	/**
	 * Checks the same tag as isOctetString.
	 */
	public boolean isOctetStringValue() {
		return hasType(4);
	}

	public boolean isOpaque() {
		return hasType(68);
	}

	public boolean isTimeTicks() {
		return hasType(67);
	}

	public boolean hasType(int _type) {
		boolean ret = false;
		if (_type == type) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Indexes outside the value array are ignored without any signal.
	 */
	public void setByte(int _index, byte _value) {
		if (_index < value.length && _index >= 0) {
			value[_index] = _value;
		}
	}
}
