/*
 * Prints byte arrays to standard output as hex, either as a dump of 16 bytes per line with their
 * characters or as one byte per line.
 */
package weltavia.conference;

public class Dump {
	private static String HEX_DIGITS = "0123456789ABCDEF";

	public static void hexDump(final byte[] b) {
		hexDump(null, b);
	}

	// Each line: offset, 16 hex bytes and their printable characters
	public static void hexDump(final String title, final byte[] b) {
		// Each line holds an 8-digit hex offset and a colon, then three columns per byte starting
		// at column 10, then the characters from column 60.
		final char[] line = new char[76];
		int c;
		int p;
		final int DIGITS = 3;
		if (title != null) {
			System.out.println(title);
		}
		for (int i = 0; i < b.length;) {
			for (int j = 0; j < line.length; j++) {
				line[j] = ' ';
			}
			p = 0;
			writeHex(line, p, i, 8);
			line[8] = ':';
			p = 10;
			// i also advances here, so each outer pass uses 16 bytes. A short last line leaves its
			// unused columns blank.
			for (int j = 0; j < 16; j++, i++) {
				if (i < b.length) {
					c = 0xFF & b[i];
					writeHex(line, p + DIGITS * j, 0xFF & b[i], 2);
					line[60 + j] = c >= 32 && c < 126 ? (char) c : '.';
				}
			}
			System.out.println(line);
		}
	}

	private static void writeHex(final char[] buf, final int start, final int b, final int digits) {
		int value = b;
		for (int i = 0; i < digits; i++) {
			// Fills the digits right to left and keeps only the low ones, so 300 printed with two
			// digits gives 2C.
			buf[start + digits - 1 - i] = HEX_DIGITS.charAt(value % 16);
			value /= 16;
		}
	}

	public static void dumpBytes(final byte[] b, final int count) {
		for (int i = 0; i < count; i++) {
			System.out.println((((b[i] & 0xFF) < 16) ? "0" : "") + Integer.toHexString(b[i] & 0xFF));
			System.out.println("===");
		}
	}
}
