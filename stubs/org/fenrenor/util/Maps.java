// Stands in for the FenreNor framework: map utilities.
package org.fenrenor.util;

import java.util.*;

public class Maps {

	/** A map from alternating keys and values: toMap("a", 1, "b", 2). */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Map toMap(Object... keysAndValues) {
		Map map = new LinkedHashMap();
		for (int i = 0; i < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

}
