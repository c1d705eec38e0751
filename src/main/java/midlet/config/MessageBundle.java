package midlet.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

/**
 * Properties provide similar functionality to {@link java.util.ResourceBundle}
 * but are easier to use on J2ME as no resource locator API is provided as in
 * J2SE.
 *
 * <p>Properties are lists of key-value pairs. The entries are handled as strings
 * because in CLDC 1.0 there is no typification (but a few conversion 
 * methods).</p>
 */
public final class MessageBundle {
	/**
	 * Keys and values are strings. A later line with the same key overwrites the earlier one.
	 */
	private Hashtable properties = new Hashtable();

	/**
	 * Loads key-value pairs from the given resource.
	 *
	 * @param path The resource to load.
	 * @throws IOException when stream closing or reading fails.
	 */
	public final void load(final String path) throws IOException {
		final InputStream stream = getClass().getResourceAsStream(path);
		try {
			parseStream(stream);
		} finally {
			// Closing the stream also releases the reader that parseStream() puts around it.
			stream.close();
		}
	}

	/**
	 * Gets the value of a message.
	 *
	 * @param key The key of the message to return.
	 * @return The associated message.
	 */
	public final String get(final String key) {
		return (String) this.properties.get(key);
	}

	/**
	 * Loads the properties from an input stream into the internal map.
	 *
	 * @param inputStream the stream to read property lines from.
	 * @throws IOException when reading fails.
	 */
	private void parseStream(final InputStream inputStream) throws IOException {		
		// Read the properties file line by line in the default encoding with
		// escape sequence parsing.
		final InputStreamReader reader = new InputStreamReader(inputStream);
		String line;
		final String whitespace = " \t\r\n\f";
		// Same whitespace set plus '=' and ':', the chars that can end a key.
		final String keyTerminators = "=: \t\r\n\f";

		while ((line = readLine(reader)) != null) {
			if (line.length() == 0) {
				continue;
			}

			// Parse each line for valid property definitions.
			int len = line.length(), pos = 0;

			while (pos < len
					&& whitespace.indexOf(line.charAt(pos)) != -1) {
				pos++;
			}
			// Skip blank lines.
			if (pos == len) {
				continue;
			}

			// Check for comment chars '#' and '!'.
			char ch = line.charAt(pos);
			if (ch == '#' || ch == '!') {
				continue;
			}

			// Found real property key. Join continued lines first.
			while (isLineContinued(line)) {
				String nextLine = readLine(reader);
				if (nextLine == null) {
					nextLine = "";
				}
				String s1 = line.substring(0, len - 1);
				int startIndex = 0;
				for (; startIndex < nextLine.length(); startIndex++) {
					if (whitespace.indexOf(nextLine.charAt(startIndex)) == -1) {
						break;
					}
				}
				nextLine = nextLine.substring(startIndex, nextLine.length());
				line = s1 + nextLine;
				len = line.length();
			}
			int keyLen = pos;

			// Find the end of the key; escaped characters belong to it.
			for (; keyLen < len; keyLen++) {
				ch = line.charAt(keyLen);
				// A backslash makes the next char part of the key, so "a\=b=c" has key "a=b" after
				// unescape().
				if (ch == '\\') {
					keyLen++;
				} else if (keyTerminators.indexOf(ch) != -1) {
					break;
				}
			}

			int valStart = keyLen;
			for (; valStart < len; valStart++) {
				if (whitespace.indexOf(line.charAt(valStart)) == -1) {
					break;
				}
			}

			// At most one '=' or ':' is consumed. Whitespace alone is also a valid separator.
			boolean isDelim = (valStart < len && "=:".indexOf(line.charAt(valStart)) != -1);

			// Skip the separator and the whitespace after it.
			if (isDelim) {
				valStart++;
			}

			for (; valStart < len; valStart++) {
				if (whitespace.indexOf(line.charAt(valStart)) == -1) {
					break;
				}
			}

			String key = line.substring(pos, keyLen);
			// A key reaching the end of the line gets an empty value.
			String val = (keyLen < len) ? line.substring(valStart, len) : "";
			// Create keys and elements.
			this.properties.put(unescape(key), unescape(val));
		}
	}

	/**
	 * Checks whether the given line ends with an odd number of backslashes,
	 * i.e. whether it continues on the next line.
	 *
	 * @param theString The line to check.
	 * @return Whether the line is continued.
	 */
	private static boolean isLineContinued(final String theString) {
		int backslashCount = 0;
		int last = theString.length() - 1;
		while (last >= 0 && (theString.charAt(last--) == '\\')) {
			backslashCount++;
		}
		// An even count means escaped backslashes: "x\\" is a literal backslash, not a
		// continuation.
		return (backslashCount % 2) == 1;
	}

	/**
	 * Parses the given string for valid escape sequences and replaces
	 * them by the correct characters.
	 *
	 * @param theString The string to convert.
	 * @return The converted string.
	 */
	private static String unescape(final String theString) {
		int len = theString.length();
		StringBuffer outBuffer = new StringBuffer(len);
		int x = 0;
		while (x < len) {
			char aChar = theString.charAt(x++);
			if (aChar != '\\') {
				// Don't need to do anything if backslash isn't involved.
				outBuffer.append(aChar);
				continue;
			}
			aChar = theString.charAt(x++);
			if (aChar == 'u') {
				// Read the unicode hex value.
				int value = 0;
				// Build the value from four hex digits.
				for (int i = 0; i < 4; i++) {
					aChar = theString.charAt(x++);
					switch (aChar) {
					case '0':
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
					case '9':
						value = (value << 4) + aChar - '0';
						break;
					case 'a':
					case 'b':
					case 'c':
					case 'd':
					case 'e':
					case 'f':
						value = (value << 4) + 10 + aChar - 'a';
						break;
					case 'A':
					case 'B':
					case 'C':
					case 'D':
					case 'E':
					case 'F':
						value = (value << 4) + 10 + aChar - 'A';
						break;
					default:
						throw new IllegalArgumentException(
								"Malformed \\uxxxx encoding.");
					}
				}
				outBuffer.append((char) value);
			} else {
				if (aChar == 't') {
					aChar = '\t';
				} else if (aChar == 'r') {
					aChar = '\r';
				} else if (aChar == 'n') {
					aChar = '\n';
				} else if (aChar == 'f') {
					aChar = '\f';
				}
				// Any other escaped char stands for itself, so "\:" gives ':'.
				outBuffer.append(aChar);
			}
		}

		return outBuffer.toString();
	}

	/**
	 * Reads a single line of text.
	 *
	 * @param reader Stream to read from.
	 * @return The line as a string.
	 * @throws IOException when reading fails.
	 */
	private static String readLine(final Reader reader) throws IOException {
		StringBuffer sb = new StringBuffer();
		int c;
		// null only at end of input before any char. An empty line gives "", and '\r' is dropped
		// everywhere.
		if ((c = reader.read()) < 0) {
			return null;
		}
		while (c >= 0 && c != '\n') {
			if (c != '\r') {
				sb.append((char) c);
			}
			c = reader.read();
		}
		return sb.toString();
	}
}
