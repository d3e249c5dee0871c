// Stands in for the FenreNor framework: string utilities.
package org.fenrenor.util;

public class Strings {

	/** The lines joined as HtmlUnit's asText() joins lines. */
	public static String multiline(String... lines) {
		return String.join(System.lineSeparator(), lines);
	}

	/** The string up to its last delimiter, delimiter included: "a/b/c" gives "a/b/". */
	public static String noLastToken(String string, String delimiter) {
		int index = string.lastIndexOf(delimiter);
		return index < 0 ? "" : string.substring(0, index + delimiter.length());
	}

}
