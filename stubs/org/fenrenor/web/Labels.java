// Stands in for the FenreNor framework: the labels of members, actions and pages, from the Messages bundle.
package org.fenrenor.web;

import java.util.*;

import org.fenrenor.util.*;

public class Labels {

	/** The label of a name in the bundle, or else the name split into words: "zipCode" gives "Zip code". */
	public static String get(String name) {
		try {
			return XavaResources.getString(name);
		}
		catch (MissingResourceException ex) {
			String words = name.substring(name.lastIndexOf('.') + 1).replaceAll("([A-Z])", " $1").toLowerCase().trim();
			return Character.toUpperCase(words.charAt(0)) + words.substring(1);
		}
	}

	/** The label of a key, or else that of the name: "Module.name", then "name". */
	public static String get(String key, String name) {
		return getOrDefault(key, get(name));
	}

	/** The label of a module: its key {Module}.label, or else its label as a name. */
	public static String getModule(String module) {
		return getOrDefault(module + ".label", get(module));
	}

	/** The description of a module, {Module}.description, empty when it has none. */
	public static String getModuleDescription(String module) {
		return getOrDefault(module + ".description", "");
	}

	private static String getOrDefault(String key, String defaultValue) {
		try {
			return XavaResources.getString(key);
		}
		catch (MissingResourceException ex) {
			return defaultValue;
		}
	}

	/** The label of a member path: "address.street" gives "Street of address". */
	public static String getQualified(String path) {
		String [] names = path.split("\\.");
		String label = get(names[names.length - 1]);
		for (int i = names.length - 2; i >= 0; i--) label += " " + get("of") + " " + get(names[i]).toLowerCase();
		return label;
	}

}
