// Stands in for the FenreNor framework: renders a module, in list or detail mode, with its messages and actions.
package org.fenrenor.web;

import java.util.*;

import javax.persistence.*;

import org.fenrenor.actions.*;
import org.fenrenor.jpa.*;
import org.fenrenor.model.*;

public class ModuleRenderer {

	/** The inner HTML of the module's core element. */
	public static String render(ModuleContext context) throws Exception {
		String prefix = context.getPrefix();
		StringBuilder html = new StringBuilder();
		html.append("<form id=\"").append(prefix).append("form\" name=\"").append(prefix).append("form\" onsubmit=\"return false\">");
		html.append("<input type=\"hidden\" name=\"xava_organization\" value=\"").append(escape(context.getOrganization())).append("\">");
		html.append("<div id=\"").append(prefix).append("messages_table\" class=\"ox-messages\">");
		for (String [] message: context.takeMessages()) {
			html.append("<div class=\"ox-").append(message[0]).append("\">").append(message[1]).append("</div>");
		}
		html.append("</div>");
		MetaModule metaModule = context.getMetaModule();
		View view = context.getView();
		if (metaModule.getTemplate() != null) html.append(Templates.render(metaModule.getTemplate(), context.getValues()));
		else if (context.isDialog()) {
			for (View dialog: context.getDialogs()) renderDialog(context, dialog, dialog == view, html);
			return html.append("</form>").toString();
		}
		else renderView(context, view, html);
		html.append("<div id=\"").append(prefix).append("bottom_buttons\" class=\"ox-bottom-buttons\">");
		for (String action: metaModule.getActions()) {
			String place = MetaModule.getActionPlace(action);
			if (place.equals("both") || place.equals(context.getMode())) appendButton(context, html, action, null);
		}
		return html.append("</div></form>").toString();
	}

	/** Every dialog shows its title and its close button (hidden when it has nothing to go back to), the top one also its view and buttons. */
	private static void renderDialog(ModuleContext context, View dialog, boolean top, StringBuilder html) throws Exception {
		String close = "list".equals(dialog.getMode()) ? "Dialog.close" : dialog.getCollection() != null ? "Collection.hideDetail" : null;
		html.append("<div class=\"ox-dialog\"><div class=\"ox-dialog-title\">").append(escape(dialog.getTitle())).append("</div><button type=\"button\" title=\"")
			.append(Labels.get("close")).append("\"").append(close == null ? " style=\"display:none\"" : top ? " onclick=\"" + actionCall(context, close, null) + "\"" : "").append(">&times;</button>");
		if (top) {
			renderView(context, dialog, html);
			html.append("<div class=\"ox-dialog-buttons\">");
			appendButton(context, html, dialog.getAction(), null);
			if ("list".equals(dialog.getMode())) appendButton(context, html, "List.filter", null);
			if (close != null) appendButton(context, html, close, null);
			html.append("</div>");
		}
		html.append("</div>");
	}

	private static void renderView(ModuleContext context, View view, StringBuilder html) throws Exception {
		if ("list".equals(view.getMode())) renderList(context, view, html);
		else renderDetail(context, view, html);
	}

	/** The button of an action of the module, empty when the action is excluded. */
	public static String renderButton(ModuleContext context, String action) {
		StringBuilder html = new StringBuilder();
		appendButton(context, html, action, null);
		return html.toString();
	}

	private static void appendButton(ModuleContext context, StringBuilder html, String action, String argv) {
		if (context.isExcluded(action)) return;
		html.append("<a id=\"").append(context.getPrefix()).append(action.replace(".", "___")).append("\" class=\"ox-button\" href=\"")
			.append(actionCall(context, action, argv)).append("\">").append(escape(Labels.get(action))).append("</a> ");
	}

	public static String actionCall(ModuleContext context, String action, String argv) {
		return "javascript:fenrenor.executeAction('" + ModuleContext.APPLICATION + "', '" + context.getModule() + "', '', false, '" + action + "'" +
			(argv == null ? "" : ", '" + argv + "'") + ")";
	}

	private static void renderDetail(ModuleContext context, View view, StringBuilder html) throws Exception {
		Class<?> model = view.getModelClass();
		for (String [] member: view.getMembers()) {
			List<String> hints = Arrays.asList(member);
			if (hints.contains("root") && context.getOrganization() != null) continue;
			if (Beans.isCollection(model, member[0])) {
				renderCollection(context, view, member, html);
				continue;
			}
			String id = context.getPrefix() + member[0].replace(".", "___");
			String value = context.getValue(member[0]);
			Class<?> type = model == null ? String.class : Beans.getType(model, member[0]);
			String readOnly = view.isEditable(member) ? "" : " readonly=\"readonly\"";
			html.append("<div class=\"ox-property\"><span id=\"").append(context.getPrefix()).append("label_").append(member[0].replace(".", "___"))
				.append("\" class=\"ox-label\">").append(escape(view.getLabel(member[0]))).append("</span> ");
			String options = getOptionsEntity(model, member);
			if (options != null || type.isEnum()) {
				html.append("<select id=\"").append(id).append("\" name=\"").append(id).append("\"").append(readOnly.isEmpty() ? "" : " disabled=\"disabled\"").append("><option value=\"\"></option>");
				for (Object [] option: getOptions(options, type)) {
					String optionValue = Beans.format(option[0]);
					html.append("<option value=\"").append(escape(optionValue)).append("\"").append(optionValue.equals(value) ? " selected=\"selected\"" : "")
						.append(">").append(escape(Beans.format(option[1]))).append("</option>");
				}
				html.append("</select>");
			}
			else if (type == boolean.class || type == Boolean.class || hints.contains("boolean")) {
				html.append("<input type=\"checkbox\" id=\"").append(id).append("\" name=\"").append(id).append("\" value=\"true\"")
					.append("true".equals(value) ? " checked=\"checked\"" : "").append(readOnly.isEmpty() ? "" : " disabled=\"disabled\"").append(">");
			}
			else {
				html.append("<input type=\"").append(hints.contains("password") ? "password" : "text").append("\" id=\"").append(id).append("\" name=\"").append(id)
					.append("\" value=\"").append(escape(value)).append("\"").append(readOnly).append(">");
			}
			html.append("</div>");
		}
	}

	private static void renderCollection(ModuleContext context, View view, String [] member, StringBuilder html) {
		String name = member[0], argv = "viewObject=xava_view_" + name;
		boolean readOnly = Arrays.asList(member).contains("readOnly"), owned = CollectionActions.isOwned(view.getModelClass(), name);
		MetaModule elements = view.getMetaModule().getCollectionModule(name);
		html.append("<div class=\"ox-collection\"><span id=\"").append(context.getPrefix()).append("label_").append(name).append("\" class=\"ox-label\">")
			.append(escape(Labels.get(name))).append("</span>");
		renderTable(context, html, "collection_" + name, "xava_collectionTab_" + name + "__selected", elements, CollectionActions.getElements(view.getEntity(), name),
			readOnly || !owned ? null : "Collection.edit", argv, null);
		if (!readOnly) {
			appendButton(context, html, view.getMetaModule().getHint(name, "add", owned ? "Collection.new" : "Collection.add"), argv);
			appendButton(context, html, "Collection.removeSelected", argv);
		}
		html.append("</div>");
	}

	/** The entity whose rows are the options of a member: named in its hints, or the reference whose key the member is. */
	private static String getOptionsEntity(Class<?> model, String [] member) {
		for (String hint: member) if (Character.isUpperCase(hint.charAt(0))) return hint;
		int dot = member[0].indexOf('.');
		if (model == null || dot < 0) return null;
		Class<?> reference = Beans.getType(model, member[0].substring(0, dot));
		return reference != null && Beans.isEntity(reference) ? reference.getSimpleName() : null;
	}

	/** Pairs of value and description: the constants of an enum, or the key and name of each entity. */
	private static List<Object []> getOptions(String entity, Class<?> type) {
		List<Object []> options = new ArrayList<>();
		if (entity == null) {
			for (Object constant: type.getEnumConstants()) options.add(new Object [] { constant, Labels.get(constant.toString()) });
			return options;
		}
		for (Object row: XPersistence.getManager().createQuery("from " + entity).getResultList()) {
			Object key = Beans.get(row, Beans.getKeyName(row.getClass()));
			Class<?> rowClass = row.getClass();
			options.add(new Object [] { key, Beans.getType(rowClass, "name") != null ? Beans.get(row, "name") : Beans.getType(rowClass, "description") != null ? Beans.get(row, "description") : key });
		}
		return options;
	}

	private static void renderList(ModuleContext context, View view, StringBuilder html) {
		List<?> rows = view.createListQuery().getResultList();
		List<Object> keys = new ArrayList<>();
		for (Object row: rows) keys.add(Beans.get(row, Beans.getKeyName(row.getClass())));
		view.setListKeys(keys);
		renderTable(context, html, "list", "xava_selected", view.getMetaModule(), rows, context.isDialog() ? null : "List.viewDetail", null, view);
	}

	/** A list or a collection: its labels (ordering the list), the conditions of a list, and its rows, each with a check box and its first cell linked to rowAction. */
	private static void renderTable(ModuleContext context, StringBuilder html, String id, String selected, MetaModule definitions, List<?> rows, String rowAction, String argv, View list) {
		String prefix = context.getPrefix();
		Class<?> model = definitions.getModelClass();
		List<String> properties = definitions.getListProperties();
		html.append("<table id=\"").append(prefix).append(id).append("\" class=\"ox-list\"><tr class=\"ox-list-header\"><th></th>");
		for (String column: properties) {
			String property = column.split(":")[0], label = escape(property.contains(".") ? Labels.getQualified(property) : Labels.get(model.getSimpleName() + "." + property, property));
			html.append("<th class=\"ox-list-label\" data-property=\"").append(property).append("\">");
			if (list == null) html.append(label);
			else html.append("<a href=\"").append(actionCall(context, "List.orderBy", "property=" + property)).append("\">").append(label).append("</a>");
			html.append("</th>");
		}
		html.append("</tr>");
		if (list != null) {
			html.append("<tr class=\"ox-list-conditions\"><td></td>");
			for (int i = 0; i < properties.size(); i++) {
				String condition = i < list.getConditionValues().size() ? list.getConditionValues().get(i) : "";
				html.append("<td><input type=\"text\" id=\"").append(prefix).append("conditionValue___").append(i).append("\" name=\"").append(prefix).append("conditionValue___").append(i)
					.append("\" value=\"").append(escape(condition)).append("\"></td>");
			}
			html.append("</tr>");
		}
		for (int index = 0; index < rows.size(); index++) {
			html.append("<tr class=\"ox-list-row\"><td><input type=\"checkbox\" name=\"").append(prefix).append(selected).append("\" value=\"selected:").append(index).append("\"></td>");
			for (int i = 0; i < properties.size(); i++) {
				String [] column = properties.get(i).split(":");
				String value = Beans.format(Beans.get(rows.get(index), column[0]));
				if (Arrays.asList(column).contains("label") && !value.isEmpty()) value = Labels.get(value);
				html.append("<td class=\"ox-list-cell\">");
				if (i == 0 && rowAction != null) html.append("<a href=\"").append(actionCall(context, rowAction, "row=" + index + (argv == null ? "" : "," + argv))).append("\">").append(escape(value)).append("</a>");
				else html.append(escape(value));
				html.append("</td>");
			}
			html.append("</tr>");
		}
		if (rows.isEmpty()) html.append("<tr class=\"ox-list-empty\"><td class=\"ox-list-cell\">").append(Labels.get("no_records")).append("</td></tr>");
		html.append("</table>");
	}

	public static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

}
