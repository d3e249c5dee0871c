// Stands in for the FenreNor framework: the user's own lists: the columns added and restored, and the configurations saved (conditions and columns), kept for each user of each module.
package org.fenrenor.actions;

import java.util.*;
import java.util.concurrent.*;

import javax.persistence.*;

import org.fenrenor.model.*;
import org.fenrenor.util.*;
import org.fenrenor.web.*;

public class ListCustomizingActions {

	/** For each user, organization and module: the columns of each configuration, by its name ("All", "Number = 1"), and the names saved. */
	private static final Map<String, Map<String, List<String>>> columns = new ConcurrentHashMap<>();
	private static final Map<String, Set<String>> saved = new ConcurrentHashMap<>();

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
		addChoices(context, list.getModelClass(), "", depth, list.getListProperties(), choices);
		choices.sort(Comparator.comparing(Labels::getQualified));
		View dialog = new View(list.getMetaModule(), "columns", Labels.get("add_columns"), null, "AddColumns.addColumns");
		dialog.setCloseAction("Dialog.close");
		context.showDialog(dialog);
		dialog.setColumnChoices(choices);
	}

	/** The properties of a class that are not columns yet nor hidden by the user's rights on its module, with those of its references up to depth. */
	private static void addChoices(ModuleContext context, Class<?> type, String prefix, int depth, List<String> current, List<String> choices) {
		MetaModule module = MetaModule.forModel(type);
		Restrictions restrictions = context.getRestrictions(module == null ? null : module.getName());
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (java.lang.reflect.Field field: c.getDeclaredFields()) {
				String name = field.getName();
				if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) || field.isAnnotationPresent(GeneratedValue.class) || field.isAnnotationPresent(Transient.class) ||
					Collection.class.isAssignableFrom(field.getType()) || field.getType() == byte [].class || restrictions.isHidden(name) || current.contains(prefix + name)) continue;
				if (Beans.isEntity(field.getType()) || field.getType().isAnnotationPresent(Embeddable.class)) {
					boolean embedded = field.getType().isAnnotationPresent(Embeddable.class); // Its members are those of the entity that holds it
					if (depth > 1 || embedded) addChoices(context, field.getType(), prefix + name + ".", embedded ? depth : depth - 1, current, choices);
				}
				else choices.add(prefix + name);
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

	/** A dialog to save the list as it is, named after its conditions. */
	public static void saveConfiguration(ModuleContext context) {
		String name = context.getView().getConditionsDescription();
		View dialog = new View(context.getView().getMetaModule(), "columns", XavaResources.getString("save_list_configuration", name), null, "SaveListConfiguration.save");
		dialog.setCloseAction("Dialog.close");
		context.showDialog(dialog);
	}

	public static void save(ModuleContext context) {
		context.closeDialog();
		View list = context.getView();
		getSaved(context).add(list.getConditionsDescription());
		getColumns(context).put(list.getConditionsDescription(), list.getCustomColumns() == null ? Collections.emptyList() : list.getCustomColumns());
	}

	/** The list with the conditions and columns of a configuration saved, or All. */
	public static void selectConfiguration(ModuleContext context) {
		String name = context.getValue("list_configurations");
		View list = context.getView();
		if (name == null || name.equals(Labels.get("all"))) list.setConditionValues(Collections.emptyList());
		else list.setConditionValues(parseConditions(list, name));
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

	/** The names of the configurations of the list: All, then those saved. */
	public static List<String> getConfigurations(ModuleContext context) {
		List<String> names = new ArrayList<>(Collections.singletonList(Labels.get("all")));
		names.addAll(getSaved(context));
		return names;
	}

	private static Map<String, List<String>> getColumns(ModuleContext context) {
		return columns.computeIfAbsent(getKey(context), key -> new ConcurrentHashMap<>());
	}

	private static Set<String> getSaved(ModuleContext context) {
		return saved.computeIfAbsent(getKey(context), key -> new LinkedHashSet<>());
	}

	private static String getKey(ModuleContext context) {
		return context.getUser() + "|" + context.getOrganization() + "|" + context.getModule();
	}

}
