// Stands in for the FenreNor framework: its unchecked exception.
package org.fenrenor.util;

public class XavaException extends RuntimeException {

	public XavaException(String message) {
		super(message);
	}

}
