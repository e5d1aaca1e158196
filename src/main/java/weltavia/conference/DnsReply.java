/*
 * Wraps a raw DNS reply packet from a given server and reads its header, question and resource
 * records. parseRecords skips the questions and then walks the answer, authority and additional
 * sections in order, building a DnsRR for each record and appending readable results to a caller's
 * buffer. SRV records found along the way are stored as priority^weight^port^target strings.
 * getBestServer later searches these strings for the lowest priority.
 */
package weltavia.conference;

import java.net.InetAddress;
import java.util.StringTokenizer;
import java.util.Vector;

public class DnsReply {
	private InetAddress address;
	/**
	 * Rebuilt by each parseRecords call and null before the first one.
	 */
	private Vector srvEntries = null;

	protected byte[] data;

	public DnsReply(final InetAddress address, final byte[] data) {
		this.address = address;
		this.data = data;
	}

	public void logPacket(final String caption) {
		Dump.hexDump("NS:" + this.getAddress().getHostAddress() + " (" + caption + ")", data);
	}

	public static int readUnsigned(final byte[] b, final int off, final int len) {
		int val = 0;
		for (int i = 0; i < len; i++) {
			val = (val << 8) + (0xFF & b[off + i]);
		}
		return val;
	}

	protected int readUnsigned(final int off, final int len) {
		return readUnsigned(data, off, len);
	}

	public boolean collectAnswers(final int rtype, final StringBuffer sb) {
		return parseRecords(DnsRR.TYPE_A, rtype, sb);
	}

	public int getRcode() {
		// The response code is the low four bits of header byte 3.
		return readUnsigned(3, 1) & 0xF;
	}

	public boolean parseRecords(final int sectionType, final int rtype, final StringBuffer sb) {
		final MyVector rra = new MyVector();

		boolean success = false;
		try {
			final int queryCount = readUnsigned(4, 2);
			final int answerCount = readUnsigned(6, 2);
			final int authorityCount = readUnsigned(8, 2);
			final int additionalCount = readUnsigned(10, 2);

			// The 12-byte header is followed by the questions, each made of a name plus a 2-byte
			// type and a 2-byte class.
			int offset = 12;
			for (int i = 0; i < queryCount; i++) {
				offset = skipName(offset);
				offset += 4;
			}

			srvEntries = new Vector();

			// Sections: 1 answer, 2 authority, 3 additional; SRV records (33) are also read from authority
			offset = parseRRSection(offset, rra, answerCount, DnsRR.TYPE_A, sectionType, rtype, sb);
			// Authority records add to the buffer only for SRV lookups.
			offset = parseRRSection(offset, rra, authorityCount, DnsRR.TYPE_NS, sectionType, rtype, rtype == DNSCode.TYPE_SRV ? sb : null);
			offset = parseRRSection(offset, rra, additionalCount, DnsRR.TYPE_MD, sectionType, rtype, sb);

			// Success means some text was appended. A packet that runs past its end throws, which
			// is logged and gives false.
			success = sb != null && sb.length() > 0;
		} catch (final Exception ex) {
			logPacket("getRRAsBoolean:" + ex);
		}
		return success;
	}

	/**
	 * Reason 2 Server failure
	 */
	public boolean shouldTryNext() {
		final int res = getRcode();
		// Codes 2, 4 and 5 are server failure, not implemented and refused, so another server may
		// still answer.
		boolean tryNext = res == 2 || res == 4 || res == 5;
		if (tryNext) {
			logPacket("NS:=" + getAddress().getHostAddress() + " isTryNext res=" + res);
		}
		return tryNext;
	}

	protected String readName(final int offset) {
		String ret = "";
		try {
			// Follows at most ten labels or pointers, and a name that needs more returns null.
			for (int p = offset, n = 0; n < 10; n++) {
				final byte lengthByte = data[p];
				if (lengthByte == '\000') {
					return ret;
				}
				if ((lengthByte & 0xC0) == 0xC0) {
					// A byte with both top bits set starts a two-byte pointer, and its low 14 bits
					// give the offset to continue reading at.
					p = readUnsigned(data, p, 2) & 0x3FFF;
				} else {
					// The deprecated constructor with high byte 0 maps each label byte to one
					// char.
					ret += (ret.length() > 0 ? "." : "") + new String(data, 0, p + 1, lengthByte);
					p += 1 + lengthByte;
				}
			}
			return null;
		} catch (final Exception ex) {
			return null;
		}
	}

	public InetAddress getAddress() {
		return address;
	}

	public String[] getBestServer() {
		// Returns the target and port of the SRV entry with the lowest priority, or null if none
		// were stored.
		return srvEntries == null || srvEntries.size() < 1 ? null : bestToArray(bestIndex());
	}

	private int parseRRSection(int offset, final MyVector rra, final int count, final int sectionType, final int sectionNeeded, final int rrType, final StringBuffer sb) {
		for (int i = 0; i < count; i++) {
			final DnsRR rr = new DnsRR(address, data, offset, sectionType);
			final int t = rr.getType();
			final boolean typeOK = rrType == DnsRR.TYPE_ANY || t == rrType;
			// Section tags reuse the type constants 1, 2 and 3 for answer, authority and
			// additional. TYPE_ANY accepts any section or any type.
			if ((sectionNeeded == DnsRR.TYPE_ANY || sectionType == sectionNeeded) && typeOK) {
				rra.add(rr);
			}
			if (sb != null) {
				if (t == DNSCode.TYPE_SRV) {
					// SRV record: priority, weight, port, target
					final byte[] srvData = rr.getRData();
					// SRV data holds three big-endian 16-bit fields followed by the target as
					// length-prefixed labels. Bytes 0 10 0 5 19 196 give priority 10, weight 5 and
					// port 5060.
					final int priority = (srvData[0] & 0xFF) << 8 | srvData[1] & 0xFF;
					final int weight = (srvData[2] & 0xFF) << 8 | srvData[3] & 0xFF;
					final int port = (srvData[4] & 0xFF) << 8 | srvData[5] & 0xFF;
					int pos = 0;
					String target = "";
					for (int p = 6; p < srvData.length; p += 1 + pos) {
						if ((pos = srvData[p] & 0xFF) > 0) {
							final byte[] hn = new byte[pos];
							for (int n = 0; n < hn.length; n++) {
								hn[n] = srvData[1 + p + n];
							}
							target += (target.length() > 0 ? "." : "") + new String(hn);
						}
					}

					if (target.length() > 0) {
						srvEntries.add(priority + "^" + weight + "^" + port + "^" + target);
					}

					sb.append(" pr=" + priority + " w=" + weight + " pt=" + port + " nm=" + (target.length() > 0 ? target : "null"));
				} else if (t == DNSCode.TYPE_PTR && sectionType == DnsRR.TYPE_A) {
					final String rdata = toPrintable(rr.getRData());
					if (rdata != null) {
						sb.append((sb.length() == 0 ? "" : "  ") + rdata);
					}
				} else if (t == DnsRR.TYPE_A && sectionType == DnsRR.TYPE_A) {
					final String addr = formatAddress(rr.getRData());
					if (addr != null) {
						sb.append((sb.length() == 0 ? "" : "  ") + addr);
					}
				}
			}
			// Adding the record's full length moves the offset to the start of the next record.
			offset += rr.getLength();
		}
		return offset;
	}

	public int getId() {
		return readUnsigned(0, 2);
	}

	public String getQueryName() {
		return readName(12);
	}

	protected int skipName(int offset) {
		while (offset < data.length) {
			final byte lengthByte = data[offset];
			if (lengthByte == '\000') {
				return offset + 1;
			} else if ((lengthByte & 0xC0) == 0xC0) {
				return offset + 2;
			} else {
				offset++;
			}
		}
		return offset;
	}

	private String formatAddress(final byte[] rdata) {
		String res = "";
		for (int i = 0; i < rdata.length; i++) {
			// Each byte becomes an unsigned decimal, so bytes 10 0 0 1 give 10.0.0.1.
			res += (i > 0 ? "." : "") + (rdata[i] & 0xFF);
		}
		return res;
	}

	private String toPrintable(final byte[] rdata) {
		String res = "";
		for (int i = 0; i < rdata.length; i++) {
			int value = 0xFF & rdata[i];
			// Control bytes, and bytes of 126 and above, become dots.
			if (value < 32 || value >= 126) {
				value = '.';
			}
			res += (char) value;
		}
		return res;
	}

	private int bestIndex() {
		// Index of the entry with the lowest priority value
		int found = 0;
		// A tie keeps the earlier entry, and entries without four fields are skipped. Index 0 is
		// returned when no entry beats the start value.
		int bestPriority = 1000000;
		for (int i = 0; i < srvEntries.size(); i++) {
			final StringTokenizer fields = new StringTokenizer((String) srvEntries.elementAt(i), "^");
			if (fields.countTokens() == 4) {
				final String priorityText = fields.nextToken();
				fields.nextToken();
				final int priority = Integer.parseInt(priorityText);
				if (priority < bestPriority) {
					found = i;
					bestPriority = priority;
				}
			}
		}
		return found;
	}

	private String[] bestToArray(final int index) {
		String[] res = null;
		final StringTokenizer fields = new StringTokenizer((String) srvEntries.elementAt(index), "^");
		if (fields.countTokens() == 4) {
			fields.nextToken();
			fields.nextToken();
			final String port = fields.nextToken();
			final String target = fields.nextToken();
			res = new String[] {
					target, port
			};
		}
		return res;
	}
}
