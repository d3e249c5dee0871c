// Stands in for the FenreNor framework: renders a module, in list or detail mode, with its messages and actions.
package org.fenrenor.web;

import java.util.*;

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
			html.append("<div class=\"ox-").append(message[0]).append("\">").append(escape(message[1])).append("</div>");
		}
		html.append("</div>");
		MetaModule metaModule = context.getMetaModule();
		if (metaModule.getTemplate() != null) html.append(Templates.render(metaModule.getTemplate(), context.getValues()));
		else if ("list".equals(context.getMode())) renderList(context, html);
		else renderDetail(context, html);
		html.append("<div id=\"").append(prefix).append("bottom_buttons\" class=\"ox-bottom-buttons\">");
		for (String action: metaModule.getActions()) {
			String place = MetaModule.getActionPlace(action);
			if (place.equals("both") || place.equals(context.getMode())) {
				html.append("<a id=\"").append(prefix).append(action.replace(".", "___")).append("\" class=\"ox-button\" href=\"")
					.append(actionCall(context, action, null)).append("\">").append(escape(Labels.get(action))).append("</a> ");
			}
		}
		return html.append("</div></form>").toString();
	}

	public static String actionCall(ModuleContext context, String action, String argv) {
		return "javascript:fenrenor.executeAction('" + ModuleContext.APPLICATION + "', '" + context.getModule() + "', '', false, '" + action + "'" +
			(argv == null ? "" : ", '" + argv + "'") + ")";
	}

	private static void renderDetail(ModuleContext context, StringBuilder html) throws Exception {
		Class<?> model = context.getMetaModule().getModelClass();
		for (String [] member: context.getMetaModule().getDetailMembers()) {
			List<String> hints = Arrays.asList(member);
			if (hints.contains("root") && context.getOrganization() != null) continue;
			String id = context.getPrefix() + member[0].replace(".", "___");
			String value = context.getValue(member[0]);
			Class<?> type = model == null ? String.class : Beans.getType(model, member[0]);
			String readOnly = context.isEditable(member) ? "" : " readonly=\"readonly\"";
			html.append("<div class=\"ox-property\"><span id=\"").append(context.getPrefix()).append("label_").append(member[0].replace(".", "___"))
				.append("\" class=\"ox-label\">").append(escape(Labels.get(member[0]))).append("</span> ");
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
			else if (type == boolean.class || type == Boolean.class) {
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

	private static void renderList(ModuleContext context, StringBuilder html) {
		String prefix = context.getPrefix();
		List<String> properties = context.getMetaModule().getListProperties();
		html.append("<table id=\"").append(prefix).append("list\" class=\"ox-list\"><tr class=\"ox-list-header\"><th></th>");
		for (String property: properties) {
			html.append("<th class=\"ox-list-label\" data-property=\"").append(property).append("\"><a href=\"").append(actionCall(context, "List.orderBy", "property=" + property)).append("\">")
				.append(escape(Labels.getQualified(property))).append("</a></th>");
		}
		html.append("</tr>");
		List<Object> keys = new ArrayList<>();
		Class<?> model = context.getMetaModule().getModelClass();
		String keyName = Beans.getKeyName(model);
		for (Object row: context.createListQuery().getResultList()) {
			int index = keys.size();
			keys.add(Beans.get(row, keyName));
			html.append("<tr class=\"ox-list-row\"><td><input type=\"checkbox\" name=\"").append(prefix).append("xava_selected\" value=\"selected:").append(index).append("\"></td>");
			for (int i = 0; i < properties.size(); i++) {
				String value = escape(Beans.format(Beans.get(row, properties.get(i))));
				html.append("<td class=\"ox-list-cell\">");
				if (i == 0) html.append("<a href=\"").append(actionCall(context, "List.viewDetail", "row=" + index)).append("\">").append(value).append("</a>");
				else html.append(value);
				html.append("</td>");
			}
			html.append("</tr>");
		}
		if (keys.isEmpty()) html.append("<tr class=\"ox-list-empty\"><td class=\"ox-list-cell\">").append(Labels.get("no_records")).append("</td></tr>");
		context.setListKeys(keys);
		html.append("</table>");
	}

	public static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

}
