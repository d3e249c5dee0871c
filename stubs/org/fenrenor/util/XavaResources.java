// Stands in for the FenreNor framework: the messages of the bundle Messages.
package org.fenrenor.util;

import java.text.*;
import java.util.*;

public class XavaResources {

	/** The message of the default locale with its arguments put in ({0}, {1}...). */
	public static String getString(String key, Object... arguments) {
		return MessageFormat.format(ResourceBundle.getBundle("Messages", Locale.getDefault()).getString(key), arguments);
	}

}
