// Stands in for the FenreNor framework: a module's definition, read from modules.properties and controllers.properties.
package org.fenrenor.model;

import java.io.*;
import java.util.*;

import org.fenrenor.util.*;

public class MetaModule {

	private static final Properties modules = load("/modules.properties");
	private static final Properties controllers = load("/controllers.properties");

	private final String name;
	private final Class<?> model;
	private final MetaModule fallback;

	private MetaModule(String name) {
		this(name, null, null);
	}

	/** The definitions under name, or else those of fallback; model, when given, is the model of the definitions. */
	private MetaModule(String name, Class<?> model, MetaModule fallback) {
		this.name = name;
		this.model = model;
		this.fallback = fallback;
	}

	/** The module of that name, or null when no module has that name. */
	public static MetaModule get(String name) {
		return name != null && modules.stringPropertyNames().stream().anyMatch(key -> key.startsWith(name + ".")) ? new MetaModule(name) : null;
	}

	public String getName() {
		return name;
	}

	/** The module of the class's name, or else the first whose model is that class; null when there is none. */
	public static MetaModule forModel(Class<?> model) {
		if (model.getName().equals(modules.getProperty(model.getSimpleName() + ".model"))) return new MetaModule(model.getSimpleName());
		for (String key: new TreeSet<>(modules.stringPropertyNames())) {
			if (key.endsWith(".model") && model.getName().equals(modules.getProperty(key))) return new MetaModule(key.substring(0, key.length() - 6));
		}
		return null;
	}

	/**
	 * The definitions of a collection's elements: its own list and detail ({Module}.{collection}.list,
	 * .detail), else those of the module of the elements' class.
	 */
	public MetaModule getCollectionModule(String collection) {
		Class<?> elements = Beans.getElementType(getModelClass(), collection);
		return new MetaModule(name + "." + collection, elements, forModel(elements));
	}

	public Class<?> getModelClass() {
		if (this.model != null) return this.model;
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
		return getDetailMembers(false);
	}

	/** The members of the detail on the phones: those of phoneDetail, or else of detail. */
	public List<String[]> getDetailMembers(boolean phone) {
		List<String[]> result = new ArrayList<>();
		String detail = phone ? getPhoneDefinition("Detail") : null;
		for (String member: split(detail != null ? detail : getProperty("detail"))) result.add(member.split(":"));
		return result;
	}

	/** The hints of a detail member, each "hint" or "key=value"; empty when it has none. */
	public List<String> getHints(String member) {
		return getHints(member, false);
	}

	public List<String> getHints(String member, boolean phone) {
		for (String [] definition: getDetailMembers(phone)) if (definition[0].equals(member)) return Arrays.asList(definition).subList(1, definition.length);
		return Collections.emptyList();
	}

	/** The value of a hint "key=value" of a member, or defaultValue. */
	public String getHint(String member, String key, String defaultValue) {
		return getHint(getHints(member), key, defaultValue);
	}

	/** The value of a hint "key=value" among those of a member, or defaultValue. */
	public static String getHint(List<String> hints, String key, String defaultValue) {
		for (String hint: hints) if (hint.startsWith(key + "=")) return hint.substring(key.length() + 1);
		return defaultValue;
	}

	/** The value of a hint "key=value" of a list column ("name:header=module"), null when it has none. */
	public String getColumnHint(String column, String key) {
		return getHint(Arrays.asList(column.split(":")), key, null);
	}

	/** The action of the first cell of each row of the list: List.viewDetail unless the module names another (rowAction). */
	public String getRowAction() {
		return Objects.toString(getProperty("rowAction"), "List.viewDetail");
	}

	/** A JPQL condition on the rows of the list (e), that can use the signed-in user as :user; null when there is none. */
	public String getListCondition() {
		return getProperty("condition");
	}

	/** The order of the list when the user has not chosen one ("id desc"), null for the key's. */
	public String getListOrder() {
		return getProperty("order");
	}

	/** The action that saves the module's entity: the first of its actions named save. */
	public String getSaveAction() {
		return getActions().stream().filter(action -> action.endsWith(".save")).findFirst().orElse("CRUD.save");
	}

	public boolean isPublic() {
		return "true".equals(getProperty("public"));
	}

	/** A module of the root organization only, that organizations don't get. */
	public boolean isRootOnly() {
		return "true".equals(getProperty("rootOnly"));
	}

	/** A module for guests whose page also offers to sign in. */
	public boolean isWithSignIn() {
		return "true".equals(getProperty("withSignIn"));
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
		return getActions(getProperty("controllers"));
	}

	/** The actions of the controllers and actions named (comma separated), in order, each once. */
	public List<String> getActions(String names) {
		Set<String> result = new LinkedHashSet<>();
		addActions(result, split(names));
		return new ArrayList<>(result);
	}

	/** The module's actions in the order a phone shows them, its buttons then its menu, each once. */
	public List<String> getActionsAsShown() {
		return getActions((Objects.toString(getPhoneDefinition("Buttons"), "") + "," + Objects.toString(getPhoneDefinition("Controllers"), "")).replaceAll(":\\w*", ""));
	}

	/** A definition of the module for the phones, {Module}.phone{name} (List, Order, Controllers, Buttons, Detail), or null. */
	public String getPhoneDefinition(String name) {
		return getProperty("phone" + name);
	}

	private void addActions(Set<String> result, List<String> names) {
		for (String name: names) {
			String definition = controllers.getProperty(name);
			if (definition == null) throw new XavaException("Controller or action not found: " + name);
			if (definition.contains("#")) result.add(name);
			else addActions(result, split(definition));
		}
	}

	/**
	 * The actions that rights can exclude: the module's own but those of the controller
	 * NotExcludable, then for each editable collection of the detail those of the controller
	 * Collection, its hint onSelect, those of CollectionTail and its hint actions, as "collection:Action".
	 */
	public List<String> getExcludableActions() {
		Set<String> notExcludable = new LinkedHashSet<>();
		addActions(notExcludable, Collections.singletonList("NotExcludable"));
		List<String> result = new ArrayList<>();
		for (String action: getActions()) if (!notExcludable.contains(action)) result.add(action);
		for (String [] member: getDetailMembers()) {
			if (!Beans.isCollection(getModelClass(), member[0]) || Arrays.asList(member).contains("readOnly")) continue;
			Set<String> actions = new LinkedHashSet<>();
			addActions(actions, Collections.singletonList("Collection"));
			actions.addAll(split(getHint(member[0], "onSelect", "")));
			addActions(actions, Collections.singletonList("CollectionTail"));
			actions.addAll(split(getHint(member[0], "actions", "").replace(';', ',')));
			for (String action: actions) result.add(member[0] + ":" + action);
		}
		return result;
	}

	/**
	 * The members that rights can exclude, or make read only (editableOnly): those of the detail and
	 * the list, a reference or embedded object as a whole and, embedded, each of its members.
	 */
	public List<String> getMembersForRights(boolean editableOnly) {
		Set<String> result = new LinkedHashSet<>();
		List<String> paths = new ArrayList<>();
		for (String [] member: getDetailMembers()) paths.add(member[0]);
		for (String property: getListProperties()) paths.add(property.split(":")[0]);
		for (String path: paths) {
			if (path.equals("|") || editableOnly && Beans.isCalculated(getModelClass(), path)) continue;
			String first = path.split("\\.")[0];
			result.add(first);
			Class<?> type = Beans.getType(getModelClass(), first);
			if (!path.equals(first) && type != null && !Beans.isEntity(type)) result.add(path);
		}
		return new ArrayList<>(result);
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
		String value = modules.getProperty(name + "." + property);
		return value == null && fallback != null ? fallback.getProperty(property) : value;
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
