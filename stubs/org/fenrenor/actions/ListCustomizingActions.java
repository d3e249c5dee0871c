// Stands in for the FenreNor framework: the user's own lists: the columns added and restored, and the configurations saved (conditions and columns), kept for each user of each module.
package org.fenrenor.actions;

import java.util.*;
import java.util.concurrent.*;

import javax.persistence.*;

import org.fenrenor.model.*;
import org.fenrenor.util.*;
import org.fenrenor.web.*;

public class ListCustomizingActions {

	/**
	 * For each user, organization and module: the columns of each configuration, by its conditions
	 * ("All", "Number = 1"), the names saved with their conditions, and the conditions chosen last.
	 */
	private static final Map<String, Map<String, List<String>>> columns = new ConcurrentHashMap<>();
	private static final Map<String, Map<String, String>> saved = new ConcurrentHashMap<>();
	private static final Map<String, String> current = new ConcurrentHashMap<>();

	/** A dialog with the properties that can be added as columns, those of the model and of its references. */
	public static void addColumns(ModuleContext context) {
		showColumnsDialog(context, 2);
	}

	/** The properties of references of references too. */
	public static void showMoreColumns(ModuleContext context) {
		context.closeDialog();
		showColumnsDialog(context, 3);
	}

	private static void showColumnsDialog(ModuleContext context, int depth) {
		View list = context.getView();
		List<String> choices = new ArrayList<>();
		addChoices(context, list.getModelClass(), "", "", context.getRestrictions(list.getMetaModule().getName()), depth, list.getListProperties(), choices);
		choices.sort(Comparator.comparing(Labels::getQualified));
		View dialog = new View(list.getMetaModule(), "columns", Labels.get("add_columns"), null, "AddColumns.addColumns");
		dialog.setCloseAction("Dialog.close");
		context.showDialog(dialog);
		dialog.setColumnChoices(choices);
	}

	/**
	 * The properties of a class that are not columns yet nor hidden by the restrictions of the user on its module (the listed one at the top),
	 * with those of its references up to depth; an embedded class's are the restrictions' members under embedding ("address.").
	 */
	private static void addChoices(ModuleContext context, Class<?> type, String prefix, String embedding, Restrictions restrictions, int depth, List<String> current, List<String> choices) {
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (java.lang.reflect.Field field: c.getDeclaredFields()) {
				String name = field.getName();
				if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) || field.isAnnotationPresent(GeneratedValue.class) || field.isAnnotationPresent(Transient.class) ||
					Collection.class.isAssignableFrom(field.getType()) || field.getType() == byte [].class || restrictions.isHidden(embedding + name) || current.contains(prefix + name)) continue;
				if (field.getType().isAnnotationPresent(Embeddable.class)) addChoices(context, field.getType(), prefix + name + ".", embedding + name + ".", restrictions, depth, current, choices);
				else if (!Beans.isEntity(field.getType())) choices.add(prefix + name);
				else if (depth > 1) {
					MetaModule module = MetaModule.forModel(field.getType());
					addChoices(context, field.getType(), prefix + name + ".", "", context.getRestrictions(module == null ? null : module.getName()), depth - 1, current, choices);
				}
			}
		}
	}

	/** The columns chosen in the dialog are added at the end of the list. */
	public static void addChosenColumns(ModuleContext context) {
		List<String> chosen = context.getView().getChosenColumns();
		context.closeDialog();
		View list = context.getView();
		List<String> columns = new ArrayList<>(list.getCustomColumns() != null ? list.getCustomColumns() : list.getMetaModule().getListProperties());
		columns.addAll(chosen);
		setColumns(context, columns);
	}

	public static void restoreDefault(ModuleContext context) {
		context.closeDialog();
		setColumns(context, null);
	}

	private static void setColumns(ModuleContext context, List<String> custom) {
		context.getView().setCustomColumns(custom);
		getColumns(context).put(context.getView().getConditionsDescription(), custom == null ? Collections.emptyList() : custom);
	}

	/** The list takes the columns kept for its conditions, if any. */
	public static void filter(ModuleContext context) {
		context.getView().setPage("", 0);
		List<String> kept = getColumns(context).get(context.getView().getConditionsDescription());
		if (kept != null) context.getView().setCustomColumns(kept.isEmpty() ? null : kept);
	}

	/** A dialog to save the list as it is with a name, at first that of its conditions. */
	public static void saveConfiguration(ModuleContext context) {
		String name = context.getView().getConditionsDescription();
		View dialog = new View(MetaModule.get("SaveListConfiguration"), "detail", XavaResources.getString("save_list_configuration", name), null, "SaveListConfiguration.save");
		dialog.setCloseAction("Dialog.close");
		context.showDialog(dialog);
		dialog.getValues().put("name", name);
	}

	public static void save(ModuleContext context) {
		String name = context.getValue("name");
		context.closeDialog();
		View list = context.getView();
		String conditions = list.getConditionsDescription();
		getSaved(context).put(Is.emptyString(name) ? conditions : name, conditions);
		getColumns(context).put(conditions, list.getCustomColumns() == null ? Collections.emptyList() : list.getCustomColumns());
		current.put(getKey(context), conditions);
	}

	/** The list with the conditions and columns of a configuration saved, or All. */
	public static void selectConfiguration(ModuleContext context) {
		String name = context.getValue("list_configurations");
		apply(context, name == null ? Labels.get("all") : getSaved(context).getOrDefault(name, name));
	}

	/** A list shown anew has the conditions the user chose last for it. */
	public static void restore(ModuleContext context) {
		String conditions = current.get(getKey(context));
		if (conditions != null && context.getView().getModelClass() != null) apply(context, conditions);
	}

	private static void apply(ModuleContext context, String conditions) {
		View list = context.getView();
		list.setConditionValues(conditions.equals(Labels.get("all")) ? Collections.emptyList() : parseConditions(list, conditions));
		current.put(getKey(context), conditions);
		filter(context);
	}

	/** The condition values of a configuration's name: "Number = 1" gives 1 for the column Number. */
	private static List<String> parseConditions(View list, String name) {
		List<String> values = new ArrayList<>();
		for (String property: list.getListProperties()) {
			String found = "";
			for (String condition: name.split(", ")) {
				for (String operator: new String [] { " = ", " contains " }) {
					if (condition.startsWith(Labels.getColumn(list.getModelClass(), property) + operator)) found = condition.substring(condition.indexOf(operator) + operator.length());
				}
			}
			values.add(found);
		}
		return values;
	}

	/** The names of the configurations of the list: those saved, then All. */
	public static List<String> getConfigurations(ModuleContext context) {
		List<String> names = new ArrayList<>(getSaved(context).keySet());
		names.add(Labels.get("all"));
		return names;
	}

	/** The name of the list's configuration: the first saved with its conditions, or else its conditions. */
	public static String getConfiguration(ModuleContext context) {
		String conditions = context.getView().getConditionsDescription();
		return getSaved(context).entrySet().stream().filter(saved -> saved.getValue().equals(conditions)).map(Map.Entry::getKey).findFirst().orElse(conditions);
	}

	private static Map<String, List<String>> getColumns(ModuleContext context) {
		return columns.computeIfAbsent(getKey(context), key -> new ConcurrentHashMap<>());
	}

	private static Map<String, String> getSaved(ModuleContext context) {
		return saved.computeIfAbsent(getKey(context), key -> Collections.synchronizedMap(new LinkedHashMap<>()));
	}

	private static String getKey(ModuleContext context) {
		return context.getUser() + "|" + context.getOrganization() + "|" + context.getModule();
	}

}
