// Stands in for the FenreNor framework: the messages of the bundle Messages.
package org.fenrenor.util;

import java.text.*;
import java.util.*;

public class XavaResources {

	private static final ThreadLocal<Locale> locale = ThreadLocal.withInitial(Locale::getDefault);

	/** The message of the current thread's locale with its arguments put in ({0}, {1}...). */
	public static String getString(String key, Object... arguments) {
		ResourceBundle bundle = ResourceBundle.getBundle("Messages", locale.get(), ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
		return MessageFormat.format(bundle.getString(key), arguments);
	}

	/** The locale of the messages in this thread: the one of the request being served. */
	public static void setLocale(Locale locale) {
		XavaResources.locale.set(locale);
	}

}
