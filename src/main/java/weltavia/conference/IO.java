/*
 * Groups static file helpers for reading and writing whole files and text lines, moving and
 * clearing directories, and searching or trimming line arrays. Failures are swallowed and reported
 * as false or null instead of being thrown. writeLines first writes without creating directories
 * and retries with parent creation. writeLinesIfChanged reads the old content through readLines
 * and skips writing when it matches.
 */
package weltavia.conference;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.StringTokenizer;

public class IO {
	public static final String FILE_SEPARATOR = System.getProperty("file.separator");
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");

	private IO() { // No instances
	}

	public static boolean appendLine(final String name, final String string) {
		// Opens the file in append mode, so each call adds one line ending with the platform
		// separator.
		return writeBytes(name, U.toBytes(string + LINE_SEPARATOR), true);
	}

	private static boolean arraysEqual(final String[] oldContent, final String[] newContent) {
		// A null on either side counts as different, so writeLinesIfChanged then writes.
		if (oldContent == null || newContent == null) {
			return false;
		}
		if (oldContent.length != newContent.length) {
			return false;
		}
		for (int i = 0; i < oldContent.length; i++) {
			if (!oldContent[i].equals(newContent[i])) {
				return false;
			}
		}
		return true;
	}

	public static BufferedInputStream buffered(final InputStream in) {
		return new BufferedInputStream(in, 4096);
	}

	public static BufferedOutputStream buffered(final OutputStream out) {
		return new BufferedOutputStream(out, 4096);
	}

	public static boolean deleteFile(final String name) {
		return new File(name).delete();
	}

	public static void clearDirectory(final String name) {
		// list is null when the path is not a readable directory, and then nothing is deleted. A
		// subdirectory is removed only if it is already empty.
		final String[] fnames = new File(name).list();
		final int noNames = fnames != null ? fnames.length : 0;
		for (int j = 0; j < noNames; j++) {
			new File(name, fnames[j]).delete();
		}
	}

	/**
	 * Returns true only when the whole array was written. The append flag chooses between
	 * extending the file and replacing it.
	 */
	private static boolean writeBytes(final String name, final byte[] data, final boolean append) {
		boolean result = false;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(name, append);
			out.write(data);
			result = true;
		} catch (final Exception ex) {
			return result;
		} finally {
			try {
				out.close();
			} catch (final Exception ex2) {
			}
		}
		return result;
	}

	public static String getAppDirectory() {
		// Ends with a separator so callers can append a file name directly.
		return System.getProperty("user.home") + FILE_SEPARATOR + "dsc" + FILE_SEPARATOR;
	}

	public static boolean fileExists(final String file) {
		return new File(file).exists();
	}

	/**
	 * @param substrs
	 *            alternatives separated by '!'
	 * @return index of the first line from start containing any alternative, or -1
	 */
	public static int indexOfAny(final String[] lines, final int start, final String substrs) {
		if (lines == null || substrs == null) {
			return -1;
		}
		final String[] strs = splitAlternatives(substrs);
		String s;
		// With "foo!bar", this returns the first line at or after start that contains foo or bar.
		// A start past the end gives -1.
		for (int i = start; i < lines.length; i++) {
			s = lines[i];
			for (int j = 0; j < strs.length; j++) {
				if (s.indexOf(strs[j]) >= 0) {
					return i;
				}
			}
		}
		return -1;
	}

	public static int indexOfAny(final String[] lines, final String substrs) {
		return indexOfAny(lines, 0, substrs);
	}

	/**
	 * Splits substrings separated by '!'; empty parts are skipped.
	 */
	private static String[] splitAlternatives(final String substrings) {
		StringTokenizer toks = new StringTokenizer(substrings, "!");
		String[] strs = new String[toks.countTokens()];
		for (int i = 0; i < strs.length; i++) {
			strs[i] = toks.nextToken();
		}
		return strs;
	}

	public static void ensureParentDir(final File f) {
		try {
			// A bare file name has no parent, so the File constructor throws and nothing is
			// created.
			File pd = new File(f.getParent());
			pd.mkdirs();
		} catch (final Exception ignore) {
		}
	}

	public static void ensureParentDir(final String path) {
		try {
			ensureParentDir(new File(path));
		} catch (final Exception ignore) {
		}
	}

	public static void moveDirectory(String fromName, String toName) {
		// Trailing separators let plain concatenation build the child paths below.
		if (!fromName.endsWith(File.separator)) {
			fromName += File.separator;
		}
		if (!toName.endsWith(File.separator)) {
			toName += File.separator;
		}

		String[] fnames = new File(fromName).list();
		int flen = fnames != null ? fnames.length : 0;
		for (int j = 0; j < flen; j++) {
			String fname = fnames[j];
			String fpath = fromName + fname;
			if (new File(fpath).isDirectory()) {
				// Subdirectories are moved recursively and then removed once they are empty.
				moveDirectory(fromName + fnames[j], toName + fnames[j]);
				new File(fpath).delete();
			} else {
				moveFile(fname, fromName, toName);
			}
		}
		// Deleting the source succeeds only if every entry was moved out.
		new File(fromName).delete();
	}

	/**
	 * Moves a file by renaming it.
	 *
	 * @param name
	 * @param fromDir
	 * @param toDir
	 */
	public static void moveFile(final String name, final String fromDir, final String toDir) {
		File fromFile = new File(fromDir + name);
		File toFile = new File(toDir + name);
		// Creates the target directory first, because renaming into a missing directory fails. A
		// failed rename leaves the file where it was without any notice.
		new File(toDir).mkdirs();
		if (fromFile.renameTo(toFile)) {
			fromFile.delete();
		}
	}

	public static byte[] readFile(final String file) {
		try (final RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			// The array is sized from the file length, so the file must fit in an int-sized array.
			final byte[] res = new byte[(int) raf.length()];
			raf.read(res);
			return res;
		} catch (final Exception ex) {
			return null;
		}
	}

	/**
	 * @param name
	 * @return null if fails for some error
	 */
	public static String readFirstLine(final String name) {
		String[] lines = readLines(name, 1);
		// Null covers both a read failure and a file with no lines.
		return lines == null || lines.length < 1 ? null : lines[0];
	}

	public static String[] readLines(final String name) {
		// 999999 serves as the line limit for a full read.
		return readLines(name, 999999);
	}

	public static String[] readLines(final String name, final int lcount) {
		try (final DataInputStream in = new DataInputStream(buffered(new FileInputStream(name)))) {
			final MyVector mv = new MyVector();
			String line;
			// readLine turns each byte into one char and drops the line terminator.
			for (int i = 0; i < lcount && (line = in.readLine()) != null; i++) {
				mv.addElement(line);
			}
			return mv.getStrings();
		} catch (final Exception ex) {
		}
		// Any failure, including a missing file, gives null.
		return null;
	}

	public static boolean renameFile(final String oldfile, final String newfile) {
		return new File(oldfile).renameTo(new File(newfile));
	}

	public static String[] trimLines(final String[] lines, final String commentPrefix) {
		return trimLines(lines, commentPrefix, -1, -1);
	}

	/**
	 * Drops blank lines and lines starting with the given prefix from both ends of the range [start,
	 * end); -1 means the start or end of the array.
	 */
	public static String[] trimLines(final String[] lines, final String commentPrefix, final int start, final int end) {
		int last;
		int first;
		String[] result = null;
		if (lines != null) {
			first = start == -1 ? 0 : start;
			last = end == -1 ? lines.length : end;
			// Example: the lines "", "# x", "a", "", "b", "" with prefix "#" give "a", "", "b",
			// because blank lines inside the kept range stay.
			while (first < last && (lines[first].trim().equals("") || commentPrefix != null && lines[first].startsWith(commentPrefix))) {
				first++;
			}
			// The first < last check keeps the two scans from crossing when every line is dropped,
			// so the result is then empty.
			while (first < last && last > 0 && (lines[last - 1].trim().equals("") || commentPrefix != null && lines[last - 1].startsWith(commentPrefix))) {
				last--;
			}
			result = new String[Math.max(0, last - first)];
			System.arraycopy(lines, first, result, 0, result.length);
		}
		return result;
	}

	public static boolean writeBytes(final String name, final byte[] data) {
		boolean result = false;
		// Replaces any existing content and returns true only after a completed write.
		try (FileOutputStream out = new FileOutputStream(name)) {
			out.write(data);
			out.close();
			result = true;
		} catch (Exception e) {
		}
		return result;
	}

	public static boolean writeLine(final String name, final String line) {
		return writeLines(name, new String[] {
				line
		});
	}

	public static boolean writeLines(final String name, final String[] lines) {
		// Parent directories are created only when the plain write fails.
		boolean good = writeLines(name, lines, false);
		if (!good) {
			good = writeLines(name, lines, true);
		}
		return good;
	}

	public static boolean writeLines(final String name, final String[] lines, final boolean createDirs) {
		return writeLines(name, lines, createDirs, null);
	}

	/**
	 *
	 * @param name
	 * @param lines
	 * @param createDirs
	 * @param encoding
	 *            Null means only the low byte of each char is written.
	 * @return
	 */
	public static boolean writeLines(final String name, final String[] lines, final boolean createDirs, final String encoding) {
		boolean result = false;
		try {
			File file = new File(name);
			if (createDirs) {
				ensureParentDir(file);
			}
			if (encoding == null) {

				String line;
				// The buffer is reused across lines and is grown to twice the needed size when a
				// line does not fit.
				byte[] buf = new byte[10];
				PrintStream out = new PrintStream(buffered(new FileOutputStream(file)));
				for (int j = 0; j < lines.length; j++) {
					line = lines[j] + LINE_SEPARATOR;
					int len = line.length();
					if (len > buf.length) {
						buf = new byte[2 * len];
					}

					line.getBytes(0, len, buf, 0);
					out.write(buf, 0, len);
				}
				out.close();
				// PrintStream keeps write and close errors to itself; checkError reports them.
				result = !out.checkError();
			} else {
				// println ends each line with the platform separator, the same ending the
				// null-encoding branch writes.
				final PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), encoding)));
				for (int j = 0; j < lines.length; j++) {
					out.println(lines[j]);
				}
				out.close();
				result = !out.checkError();
			}
		} catch (final Exception ex) {
			// Failures to open the file and an unknown encoding name end here with false.
			return result;
		}
		return result;
	}

	/**
	 * @return true if anyway file has been saved successfully. This means that false is returned only in the case of any
	 *         error.
	 */
	public static boolean writeLinesIfChanged(final String name, final String[] lines) {
		final String[] oldLines = readLines(name);
		// readLines strips line terminators, so content that differs only in line endings counts
		// as unchanged and is not rewritten.
		if (oldLines != null && arraysEqual(oldLines, lines)) {
			return true;
		}
		return writeLines(name, lines);
	}

	public static boolean writeLinesIfChanged(final String name, final String[] lines, final boolean createDirs) {
		final String[] oldLines = readLines(name);
		if (oldLines != null && arraysEqual(oldLines, lines)) {
			return true;
		}
		// Unlike the two-argument form, this writes once with the given createDirs and does not
		// retry.
		return writeLines(name, lines, createDirs);
	}
}
