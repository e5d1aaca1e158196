/*
 * Parses one resource record at a given offset inside a reply packet, reusing DnsReply's byte
 * readers on the same array. The constructor reads the type and data length once, and getLength
 * lets a caller step to the next record.
 */
package weltavia.conference;

import java.net.InetAddress;

public class DnsRR extends DnsReply {
	public static final int TYPE_A = 1;
	public static final int TYPE_NS = 2;
	public static final int TYPE_MD = 3;
	public static final int TYPE_SOA = 6;
	public static final int TYPE_ANY = 255;

	private int offset;
	private int type = -1;
	private int dataOffset;
	private int dataLength;

	public DnsRR(final InetAddress address, final byte[] data, final int offset, final int section) {
		super(address, data);
		this.offset = offset;
		parseHeader();
	}

	/**
	 * @return the rdata
	 */
	public byte[] getRData() {
		byte[] res = null;
		if (dataLength > 0 && data != null && data.length > 0) {
			res = new byte[dataLength];
			System.arraycopy(data, dataOffset, res, 0, dataLength);
		}
		return res;
	}

	public String getName() {
		return super.readName(offset);
	}

	public int getType() {
		return type;
	}

	private void parseHeader() {
		// The owner name is followed by type, class and a 4-byte TTL, so the data length sits 8
		// bytes in and the data starts 10 bytes in.
		final int off = skipName(offset);
		type = readUnsigned(off + 0, 2);
		dataLength = readUnsigned(off + 8, 2);
		dataOffset = off + 10;
	}

	public int getLength() {
		return dataOffset + dataLength - offset;
	}

	@Override
	public String readName(final int namoff) {
		return super.readName(dataOffset + namoff);
	}
}
