// Stands in for the FenreNor framework: a module's definition, read from modules.properties and controllers.properties.
package org.fenrenor.model;

import java.io.*;
import java.util.*;

import org.fenrenor.util.*;

public class MetaModule {

	private static final Properties modules = load("/modules.properties");
	private static final Properties controllers = load("/controllers.properties");

	private final String name;

	private MetaModule(String name) {
		this.name = name;
	}

	/** The module of that name, or null when no module has that name. */
	public static MetaModule get(String name) {
		return name != null && modules.stringPropertyNames().stream().anyMatch(key -> key.startsWith(name + ".")) ? new MetaModule(name) : null;
	}

	public String getName() {
		return name;
	}

	public Class<?> getModelClass() {
		String model = getProperty("model");
		try {
			return model == null ? null : Class.forName(model);
		}
		catch (ClassNotFoundException ex) {
			throw new XavaException(ex.getMessage());
		}
	}

	public String getModelName() {
		Class<?> model = getModelClass();
		return model == null ? name : model.getSimpleName();
	}

	public List<String> getListProperties() {
		return split(getProperty("list"));
	}

	/** Each member is its name followed by its hints, separated by colons: "password:password". */
	public List<String[]> getDetailMembers() {
		List<String[]> result = new ArrayList<>();
		for (String member: split(getProperty("detail"))) result.add(member.split(":"));
		return result;
	}

	public boolean isPublic() {
		return "true".equals(getProperty("public"));
	}

	public String getTemplate() {
		return getProperty("template");
	}

	public String getInitAction() {
		return getProperty("initAction");
	}

	public String getInitialMode() {
		String mode = getProperty("mode");
		return mode != null ? mode : getModelClass() == null ? "detail" : "list";
	}

	/** The actions of the module's controllers, in order, each once. */
	public List<String> getActions() {
		Set<String> result = new LinkedHashSet<>();
		addActions(result, split(getProperty("controllers")));
		return new ArrayList<>(result);
	}

	private void addActions(Set<String> result, List<String> names) {
		for (String name: names) {
			String definition = controllers.getProperty(name);
			if (definition == null) throw new XavaException("Controller or action not found: " + name);
			if (definition.contains("#")) result.add(name);
			else addActions(result, split(definition));
		}
	}

	/** The Class#method that runs an action, or null when there is no such action. */
	public static String getActionMethod(String action) {
		String definition = controllers.getProperty(action);
		return definition == null || !definition.contains("#") ? null : definition.trim().split("\\s+")[0];
	}

	/** Where the button of the action is shown: list, detail, both or hidden. */
	public static String getActionPlace(String action) {
		String [] definition = controllers.getProperty(action).trim().split("\\s+");
		return definition.length > 1 ? definition[1] : "both";
	}

	private String getProperty(String property) {
		return modules.getProperty(name + "." + property);
	}

	private static List<String> split(String list) {
		List<String> result = new ArrayList<>();
		if (list != null) for (String item: list.split(",")) if (!item.trim().isEmpty()) result.add(item.trim());
		return result;
	}

	private static Properties load(String resource) {
		Properties properties = new Properties();
		try (InputStream in = MetaModule.class.getResourceAsStream(resource)) {
			properties.load(new InputStreamReader(in, "UTF-8"));
		}
		catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
		return properties;
	}

}
