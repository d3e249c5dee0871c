// Stands in for the FenreNor framework: the labels of members, actions and pages, from the Messages bundle.
package org.fenrenor.web;

import java.util.*;

import org.fenrenor.util.*;

public class Labels {

	/** The label of a name in the bundle, or else the name split into words: "zipCode" gives "Zip code", "authenticateWithLDAP" "Authenticate with LDAP". */
	public static String get(String name) {
		try {
			return XavaResources.getString(name);
		}
		catch (MissingResourceException ex) {
			StringJoiner words = new StringJoiner(" ");
			for (String word: name.substring(name.lastIndexOf('.') + 1).split("(?<=[^A-Z])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])")) {
				words.add(word.length() > 1 && word.equals(word.toUpperCase()) ? word : word.toLowerCase()); // A word in capitals stays as it is
			}
			String label = words.toString();
			return Character.toUpperCase(label.charAt(0)) + label.substring(1);
		}
	}

	/** The label of a key, or else that of the name: "Module.name", then "name". */
	public static String get(String key, String name) {
		return getOrDefault(key, get(name));
	}

	/** The label of a column of a model: a reference's name or description is the reference's, "Street of address" another path, else the model's label of the property. */
	public static String getColumn(Class<?> model, String property) {
		String reference = getReference(model, property);
		if (reference != null && (property.endsWith(".name") || property.endsWith(".description"))) return get(reference);
		return property.contains(".") ? getQualified(property) : get(model.getSimpleName() + "." + property, property);
	}

	/** The reference to another entity that a member path "reference.member" goes through; null for any other path. */
	public static String getReference(Class<?> model, String path) {
		String [] names = path.split("\\.");
		Class<?> reference = names.length == 2 && model != null ? org.fenrenor.model.Beans.getType(model, names[0]) : null;
		return reference != null && org.fenrenor.model.Beans.isEntity(reference) ? names[0] : null;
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
