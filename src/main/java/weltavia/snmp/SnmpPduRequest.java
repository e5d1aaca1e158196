/*
 * Builds an SNMP get or get-next message by hand. encodeOid turns an OID into one encoded variable
 * binding, addVarBind appends such bindings and sums their lengths, and encode wraps them with
 * version, community, request id and error fields into the final bytes. Encoded parts are kept in
 * Strings holding one char per byte until encode copies each char's low eight bits into a byte
 * array. reset clears the bindings so the object can be reused for another message.
 */
package weltavia.snmp;

public class SnmpPduRequest {
	/**
	 * Sum of the lengths of all added bindings; encode writes it as the varbind list length.
	 */
	public int length = 0;

	public String[] encodedVarBinds = new String[0];

	public SnmpPduRequest() {
	}

	public boolean addVarBind(String value) {
		boolean ret = false;
		// Accepts only a binding that starts with the sequence tag '0' and whose second char
		// equals the remaining length, the one-byte length form encodeOid produces; e.g. a 14-char
		// binding needs 12 there. Anything else returns false and is not added.
		if (4 < value.length() && '0' == value.charAt(0) && value.length() - 2 == value.charAt(1)) {
			int i = encodedVarBinds.length;
			// The array grows by one per call, copying earlier entries into a new array.
			String[] tmp = encodedVarBinds;
			encodedVarBinds = new String[i + 1];
			for (int j = 0; j < i; j++) {
				encodedVarBinds[j] = new String(tmp[j]);
			}
			encodedVarBinds[i++] = value;
			// length sums the content of all bindings and is later written as the varbind list
			// length.
			length += value.length();
			ret = true;
		}
		return ret;
	}

	private String encodeInteger(int val) {
		StringBuffer buffer = new StringBuffer();
		// Two's complement in the fewest bytes, so 128 takes two bytes (0x00 0x80) and -1 one (0xFF).
		if (-128 <= val && 127 >= val) {
			buffer.append((char) 2); // integer type
			buffer.append((char) 1); // len
			buffer.append((char) (val & 0xff)); // octet
		} else if (-32768 <= val && 32767 >= val) {
			buffer.append((char) 2); // integer type
			buffer.append((char) 2); // len
			buffer.append((char) ((val >> 8) & 0xff));
			buffer.append((char) (val & 0xff));
		} else if (-8388608 <= val && 8388607 >= val) {
			buffer.append((char) 2); // integer type
			buffer.append((char) 3); // len
			buffer.append((char) ((val >> 16) & 0xff));
			buffer.append((char) ((val >> 8) & 0xff));
			buffer.append((char) (val & 0xff));
		} else if (Integer.MAX_VALUE >= val) {
			buffer.append((char) 2); // integer type
			buffer.append((char) 4); // len
			buffer.append((char) ((val >> 24) & 0xff));
			buffer.append((char) ((val >> 16) & 0xff));
			buffer.append((char) ((val >> 8) & 0xff));
			buffer.append((char) (val & 0xff));
		}
		return buffer.toString();
	}

	private String encodeLength(int len) {
		StringBuffer buffer = new StringBuffer();
		// Lengths 0..127 take one byte, 128..255 take 0x81 plus one byte, and 256..4095 take 0x82
		// plus two bytes, e.g. 300 becomes 0x82 0x01 0x2C. Negative or larger lengths only print a
		// message and return an empty string.
		if (0 > len) {
			System.out.println("Invalid length, negative - " + len);
		} else if (127 >= len) {
			buffer.append((char) len);
		} else if (255 >= len) {
			buffer.append((char) 129); // len
			buffer.append((char) (len & 0xff));
		} else if (4095 >= len) {
			buffer.append((char) 130); // len
			buffer.append((char) ((len >> 8) & 0xff));
			buffer.append((char) (len & 0xff));
		} else {
			System.out.println("Invalid length, too long - " + len);
		}
		return buffer.toString();
	}

	private String encodeOctetString(String val) {
		StringBuffer buffer = new StringBuffer();
		int len = val.length();
		// An empty or over-255-char string prints a message and returns an empty string, so no
		// field is written.
		if (0 >= len) {
			System.out.println("Invalid octet string - " + val);
		} else if (255 < len) {
			System.out.println("Octet string too long - " + len + " - " + val);
		} else {
			buffer.append((char) 4); // octet string type
			buffer.append(encodeLength(len));
			buffer.append(val);
		}
		return buffer.toString();
	}

	public void dump(String text) {
		// Each char's low byte is shown as two hex digits; bits above the low byte are dropped.
		StringBuffer buffer = new StringBuffer("SnmpRequest pdu " + text.length() + ": ");
		for (int i = 0; i < text.length(); i++) {
			String hex = new String("0123456789ABCDEF");
			buffer.append(hex.charAt((text.charAt(i) >> 4) & 0xf));
			buffer.append(hex.charAt((text.charAt(i) & 0xf)));
		}
		SnmpSession.log(true, buffer.toString());
	}

	private byte[] encodeSubId(int subId) {
		// First counts base-128 digits, e.g. 300 needs two; then fills from the end: the last byte
		// is 300%128 = 44 with the high bit clear, and earlier bytes carry the high bit, giving
		// 0x82 0x2C.
		int n = 0;
		int tmp = subId;
		do {
			n++;
			tmp = (int) Math.floor(tmp / 128);
		} while (0 < tmp);
		byte[] result = new byte[n];
		result[n - 1] = (byte) (subId % 128);
		tmp = (int) Math.floor(subId / 128);
		for (int i = n - 2; i >= 0; i--) {
			result[i] = (byte) ((tmp % 128) + 128);
			tmp = (int) Math.floor(tmp / 128);
		}
		return result;
	}

	public byte[] encode(String community, int requestId, boolean getRequest) {
		StringBuffer buffer = new StringBuffer();
		// '0' is 0x30, the sequence tag; its length is inserted at pduDataPos once all content is
		// known.
		buffer.append('0');
		int pduDataPos = buffer.length();
		buffer.append(encodeInteger(0));
		buffer.append(encodeOctetString(community));
		// 0xa0 marks a get request and 0xa1 a get-next request.
		buffer.append((char) (getRequest ? 0xa0 : 0xa1));
		int pduPos = buffer.length();
		buffer.append(encodeInteger(requestId));
		// Error status and error index are both sent as 0.
		buffer.append(encodeInteger(0));
		buffer.append(encodeInteger(0));
		buffer.append('0');
		// The varbind list length comes from the sum kept by addVarBind, not from counting the
		// bindings written here.
		buffer.append(encodeLength(length));
		for (int i = 0; i < encodedVarBinds.length; i++) {
			buffer.append(encodedVarBinds[i]);
		}
		// The PDU length goes in first so pduDataPos stays valid and the outer length counts the
		// PDU length bytes; inserting in the other order would shift pduPos.
		buffer.insert(pduPos, encodeLength(buffer.length() - pduPos));
		buffer.insert(pduDataPos, encodeLength(buffer.length() - pduDataPos));

		byte[] message = new byte[buffer.length()];
		for (int i = 0; i < message.length; i++) {
			// Chars hold byte values 0..255, so each char's low eight bits become one byte.
			message[i] = (byte) (buffer.charAt(i) & 0xff);
		}

		return message;
	}

	public String encodeOid(SnmpMibOid oid) {
		/*
		 * This method encodes one variable binding in the form of: 1) OID of
		 * variable 2) a NULL value
		 */
		StringBuffer buffer = new StringBuffer(48);
		buffer.append('0'); // universal, constructor, sequence
		// Both length placeholders are single chars, so each length is written back in one byte.
		buffer.append((char) 0); // len
		int varBindPos = buffer.length();

		// Encode variable's Oid
		buffer.append((char) 6); // universal, primitive, oid
		buffer.append((char) 0); // len
		int varBindLenPos = buffer.length();
		int i = 0;
		// The two i++ run left to right, giving ids[0]*40+ids[1], e.g. .1.3.6.1.2.1.1.1.0 packs 1
		// and 3 into 43.
		if (2 <= oid.length) {
			// best case: first 2 subIds are packed into one
			buffer.append((char) (oid.ids[i++] * 40 + oid.ids[i++]));
		} else {
			// A single sub-identifier is packed with a second one of 0; an empty OID gives 0.0.
			buffer.append((char) (1 == oid.length ? oid.ids[i++] * 40 : 0));
		}
		// Continues after the sub-identifiers already packed into the first byte.
		for (int j = i; j < oid.length; j++) {
			int subId = oid.ids[j];
			if (128 <= subId) {
				// subIds over 127 are multi-byte
				byte[] encodedSubId = encodeSubId(subId);
				for (int k = 0; k < encodedSubId.length; k++) {
					buffer.append((char) encodedSubId[k]);
				}
			} else {
				buffer.append((char) subId);
			}
		}
		// Writes the OID content length into its placeholder, e.g. 43 plus seven one-byte ids
		// gives 8.
		buffer.setCharAt(varBindLenPos - 1, (char) (buffer.length() - varBindLenPos));
		// The NULL value follows the OID, and the sequence length then covers both, e.g. 2+8+2 =
		// 12, giving a 14-char binding.
		buffer.append((char) 5); // universal, primitive, NULL
		buffer.append((char) 0); // len

		// Set length
		buffer.setCharAt(varBindPos - 1, (char) (buffer.length() - varBindPos));
		return buffer.toString();
	}

	public void reset() {
		// Clears all bindings and the summed length so the next encode starts empty.
		length = 0;
		encodedVarBinds = new String[0];
	}
}
