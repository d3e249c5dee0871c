// Stands in for the FenreNor framework: renders the modules for the phones, their lists as rows of lines with a filter and an order, and their actions in a dropdown.
package org.fenrenor.web;

import java.net.*;
import java.nio.charset.*;
import java.util.*;
import java.util.regex.*;

import org.fenrenor.actions.*;
import org.fenrenor.model.*;
import org.fenrenor.util.*;

public class PhoneRenderer {

	public static final int PAGE_ROWS = 50;
	private static final Pattern ITEM = Pattern.compile("([\\s,]*)([^\\s,]+)"); // An item of a line, with the separator before it

	/**
	 * The actions of the module for the phones shown in its mode: Mode.list as an arrow back, the
	 * buttons of {Module}.phoneButtons (a controller among them as a menu of its actions), and those
	 * of {Module}.phoneControllers (or else its own) in a dropdown when it has a model. An item can
	 * name the place of its actions (Action:both). Those of the controller PhoneSaved are only for a
	 * saved entity.
	 */
	static void appendActions(ModuleContext context, StringBuilder html) {
		MetaModule metaModule = context.getMetaModule();
		String controllers = Objects.toString(metaModule.getPhoneDefinition("Controllers"), String.join(",", metaModule.getActions()));
		List<String> actions = getActions(context, controllers);
		if (actions.remove("Mode.list")) html.append("<a href=\"").append(ModuleRenderer.actionCall(context, "Mode.list", null)).append("\"><i class=\"mdi mdi-arrow-left\"></i></a> ");
		for (String item: Objects.toString(metaModule.getPhoneDefinition("Buttons"), "").split(",")) {
			if (isController(item)) appendSubcontroller(context, html, item.trim(), null, null);
			else for (String action: getActions(context, item)) ModuleRenderer.appendButton(context, html, action, null);
		}
		boolean dropdown = context.getView().getModelClass() != null;
		if (dropdown) appendDropdownStart(html, "actions", "mdi-dots-vertical", "");
		for (String action: actions) ModuleRenderer.appendButton(context, html, action, null);
		if (dropdown) html.append("</div>");
	}

	/** The actions of the items (controllers or actions, each with its place or not) shown in the mode of the module. */
	private static List<String> getActions(ModuleContext context, String items) {
		List<String> actions = new ArrayList<>();
		for (String item: items.split(",")) {
			String [] actionAndPlace = item.trim().split(":");
			for (String action: actionAndPlace[0].isEmpty() ? Collections.<String>emptyList() : context.getMetaModule().getActions(actionAndPlace[0])) {
				String place = actionAndPlace.length > 1 ? actionAndPlace[1] : MetaModule.getActionPlace(action);
				if (place.equals("both") || place.equals(context.getMode())) actions.add(action);
			}
		}
		if (context.getView().getKey() == null) actions.removeAll(context.getMetaModule().getActions("PhoneSaved"));
		return actions;
	}

	private static boolean isController(String item) {
		return !item.isBlank() && !item.contains(":") && MetaModule.getActionMethod(item.trim()) == null;
	}

	/**
	 * A controller as a button that shows the menu of its actions, hidden until then: the container
	 * sc-container-{Controller}_{mode} and the menu sc-{Controller}_{mode}.
	 */
	static void appendSubcontroller(ModuleContext context, StringBuilder html, String controller, String argv, String collection) {
		String id = context.getPrefix() + "sc-" + controller + "_" + context.getMode();
		html.append("<span id=\"").append(context.getPrefix()).append("sc-container-").append(controller).append('_').append(context.getMode())
			.append("\" class=\"phone-subcontroller\"><a class=\"ox-button\" href=\"javascript:phone.showSubcontroller('").append(id).append("')\">").append(ModuleRenderer.escape(Labels.get(controller)))
			.append("</a> <span id=\"").append(id).append("\" class=\"phone-subcontroller-menu\" style=\"display:none;\">");
		for (String action: context.getMetaModule().getActions(controller)) ModuleRenderer.appendButton(context, html, action, argv, collection);
		html.append("</span></span> ");
	}

	private static void appendDropdownStart(StringBuilder html, String name, String icon, String cssClass) {
		html.append("<div class=\"phone-dropdown-button\" onclick=\"phone.showDropdown('").append(name).append("')\"><i class=\"mdi ").append(icon)
			.append("\"></i></div><div id=\"phone_").append(name).append("\" class=\"phone-dropdown ").append(cssClass).append("ox-button-bar\">");
	}

	/** Above the module's list: the filter of the rows shown, and the dropdown that orders the list by each property of {Module}.phoneOrder, or of its lines. */
	static void appendListHeader(ModuleContext context, View view, StringBuilder html) {
		if (context.isDialog()) return;
		if (ListCustomizingActions.getConfigurations(context).size() > 1) {
			html.append("<div id=\"phone_list_configurations\">");
			ModuleRenderer.appendConfigurations(context, html);
			html.append("</div>");
		}
		html.append("<div id=\"filter_list\" class=\"phone-filter\"><i class=\"mdi mdi-magnify\"></i><input type=\"text\" id=\"filter_list_text\" onkeyup=\"phone.filter(this.value)\"></div>");
		appendDropdownStart(html, "order", "mdi-sort", "phone-list-order ");
		MetaModule metaModule = view.getMetaModule();
		String order = metaModule.getPhoneDefinition("Order");
		Matcher item = ITEM.matcher(order != null ? order : String.join(" ", getLines(metaModule, view.getColumns())));
		while (item.find()) {
			String column = item.group(2), property = column.split(":")[0], header = metaModule.getColumnHint(column, "header");
			if (Beans.isCalculated(metaModule.getModelClass(), property)) continue;
			String label = Is.emptyString(header) ? Labels.getQualified(property) : Labels.get(header);
			for (String direction: new String [] { "Ascending", "Descending" }) {
				html.append("<a href=\"").append(ModuleRenderer.actionCall(context, "PhoneList.orderBy" + direction, "property=" + property)).append("\">")
					.append(ModuleRenderer.escape(XavaResources.getString("phone_order_" + direction.toLowerCase(), label))).append("</a> ");
			}
		}
		html.append("</div>");
	}

	/**
	 * The rows of a list or collection, the first count of them: each one with its check box, that
	 * runs onSelect when there is one, and a cell with its lines, linked to rowAction when there is
	 * one; a link shows more rows.
	 */
	static void appendRows(ModuleContext context, StringBuilder html, String id, String selected, MetaModule definitions, List<String> columns, List<?> rows, int count,
		String rowAction, String argv, String onSelect)
	{
		List<String> lines = getLines(definitions, columns);
		html.append("<div id=\"").append(id).append("\" class=\"phone-list\">");
		for (int index = 0; index < Math.min(count, rows.size()); index++) {
			html.append("<div class=\"phone-list-element\"><input type=\"checkbox\" name=\"").append(selected).append("\" value=\"selected:").append(index).append("\"")
				.append(onSelect == null ? "" : " onchange=\"" + ModuleRenderer.actionCall(context, onSelect, argv) + "\"").append(">")
				.append(rowAction == null ? "<div" : "<a href=\"" + ModuleRenderer.actionCall(context, rowAction, "row=" + index + (argv == null ? "" : "," + argv)) + "\"")
				.append(" class=\"ox-list-row\"><div class=\"ox-list-cell\">");
			for (String line: lines) {
				String text = format(context, definitions, line, rows.get(index));
				if (!text.isEmpty()) html.append("<div>").append(ModuleRenderer.escape(text)).append("</div>");
			}
			html.append("</div>").append(rowAction == null ? "</div>" : "</a>").append("</div>");
		}
		if (rows.isEmpty()) html.append("<div class=\"ox-list-empty\"><div class=\"ox-list-cell\">").append(Labels.get("no_records")).append("</div></div>");
		html.append("</div>");
		if (rows.size() > count) {
			html.append("<a class=\"phone-more\" href=\"").append(ModuleRenderer.actionCall(context, "List.setPageRowCount", "rowCount=" + (count + PAGE_ROWS))).append("\">")
				.append(Labels.get("List.setPageRowCount")).append("</a>");
		}
	}

	/** The lines of a row: those of {Module}.phoneList (separated by ;), or else the first column, and then the others with their labels. */
	private static List<String> getLines(MetaModule definitions, List<String> columns) {
		String lines = definitions.getPhoneDefinition("List");
		if (lines != null) return Arrays.asList(lines.split(";"));
		List<String> others = new ArrayList<>();
		for (String column: columns.subList(1, columns.size())) others.add(column + ":labeled");
		return Arrays.asList(columns.get(0), String.join(", ", others));
	}

	/**
	 * A line of a row: each item with its value after the separator written before it (a comma or a
	 * space), a column with the hint labeled as "Label: value" (the label of header=key, or of the
	 * property); the items without value, or hidden to the user, are left out.
	 */
	private static String format(ModuleContext context, MetaModule definitions, String line, Object row) {
		StringBuilder text = new StringBuilder();
		Matcher item = ITEM.matcher(line);
		while (item.find()) {
			String column = item.group(2), value = Columns.getCell(definitions, column, row), header = definitions.getColumnHint(column, "header");
			if (value.isEmpty() || Columns.getVisible(context, definitions.getModelClass(), Collections.singletonList(column)).isEmpty()) continue;
			if (text.length() > 0) text.append(item.group(1).contains(",") ? ", " : " ");
			if (Arrays.asList(column.split(":")).contains("labeled")) text.append(Labels.get(Is.emptyString(header) ? column.split(":")[0] : header)).append(": ");
			text.append(value);
		}
		return text.toString();
	}

	/** The page that shows the PDF of that path on the phones: the viewer of pdf.js. */
	public static String getPdfViewerURL(ModuleContext context, String path) {
		return context.getSession().getServletContext().getContextPath() + "/xava/pdfViewer.html?file=" + URLEncoder.encode(path, StandardCharsets.UTF_8);
	}

	/**
	 * A reference or enum chosen by the description of one of its options (value and description):
	 * the text typed, the value of the member, and the description chosen, to go back to.
	 */
	static void appendCombo(StringBuilder html, String id, String value, List<Object []> options, String readOnly) {
		StringBuilder list = new StringBuilder("<datalist id=\"" + id + "_options\">");
		String chosen = "";
		for (Object [] option: options) {
			String key = Beans.format(option[0]), description = Beans.format(option[1]);
			if (key.equals(value)) chosen = description;
			list.append("<option value=\"").append(ModuleRenderer.escape(description)).append("\" data-key=\"").append(ModuleRenderer.escape(key)).append("\"></option>");
		}
		html.append("<input type=\"text\" list=\"").append(id).append("_options\" value=\"").append(ModuleRenderer.escape(chosen)).append("\" onchange=\"phone.choose(this)\"")
			.append(readOnly).append("><input type=\"hidden\" id=\"").append(id).append("\" name=\"").append(id).append("\" value=\"").append(ModuleRenderer.escape(value))
			.append("\"><input type=\"hidden\" value=\"").append(ModuleRenderer.escape(chosen)).append("\">").append(list).append("</datalist>");
	}

}
