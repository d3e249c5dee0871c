// Stands in for the FenreNor framework: the columns of a list or collection as the user sees them, their labels and the texts of their cells.
package org.fenrenor.web;

import java.util.*;

import org.fenrenor.model.*;

public class Columns {

	/** The columns, with their hints, but those that the user's rights on the module of the model hide. */
	public static List<String> getVisible(ModuleContext context, Class<?> model, List<String> columns) {
		MetaModule module = model == null ? null : MetaModule.forModel(model);
		return getVisible(context.getRestrictions(module == null ? null : module.getName()), columns);
	}

	/** The columns, with their hints, but those that the restrictions hide. */
	public static List<String> getVisible(Restrictions restrictions, List<String> columns) {
		List<String> result = new ArrayList<>();
		for (String column: columns) if (!restrictions.isHidden(column.split(":")[0])) result.add(column);
		return result;
	}

	/** The label of a column: that of the key of its hint header=key, or else the property's. */
	public static String getLabel(MetaModule definitions, String column) {
		String header = definitions.getColumnHint(column, "header");
		return header != null ? (header.isEmpty() ? "" : Labels.get(header)) : Labels.getColumn(definitions.getModelClass(), column.split(":")[0]);
	}

	/** The text of a cell: a column with the hint display=path shows that path, one with the hint label the label of its value, and a file none. */
	public static String getCell(MetaModule definitions, String column, Object row) {
		String display = definitions.getColumnHint(column, "display"), property = column.split(":")[0];
		Object data = Beans.get(row, display != null ? display : property);
		if (data instanceof byte [] || definitions.getHints(property).contains("files")) return "";
		String value = Beans.format(data);
		return Arrays.asList(column.split(":")).contains("label") && !value.isEmpty() ? Labels.get(value) : value;
	}

}
