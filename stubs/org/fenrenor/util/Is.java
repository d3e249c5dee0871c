// Stands in for the FenreNor framework: checks.
package org.fenrenor.util;

public class Is {

	public static boolean emptyString(String string) {
		return string == null || string.trim().isEmpty();
	}

}
