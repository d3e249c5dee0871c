// Stands in for the FenreNor framework: renders a module, in list or detail mode, with its messages and actions.
package org.fenrenor.web;

import java.math.*;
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
			for (View dialog: context.getDialogs()) if (dialog == view || !context.isPhone()) renderDialog(context, dialog, dialog == view, html);
			return html.append("</form>").toString();
		}
		else renderView(context, view, html);
		html.append("<div id=\"").append(prefix).append("bottom_buttons\" class=\"ox-bottom-buttons\">");
		if (context.isPhone()) PhoneRenderer.appendActions(context, html);
		else appendButtons(context, html, metaModule.getActions());
		return html.append("</div></form>").toString();
	}

	/** The buttons of those actions that are shown in the mode of the module: in that mode, or in both. */
	static void appendButtons(ModuleContext context, StringBuilder html, List<String> actions) {
		for (String action: actions) {
			String place = MetaModule.getActionPlace(action);
			if (place.equals("both") || place.equals(context.getMode())) appendButton(context, html, action, null);
		}
	}

	/**
	 * Every dialog shows its title and its close button (hidden when it has nothing to go back to),
	 * the top one also its view and buttons; the phones show the top one only, in the page.
	 */
	private static void renderDialog(ModuleContext context, View dialog, boolean top, StringBuilder html) throws Exception {
		String close = dialog.getCloseAction();
		html.append("<div class=\"").append(context.isPhone() ? "phone-dialog" : "ox-dialog").append("\"><div class=\"ox-dialog-title\">").append(escape(dialog.getTitle())).append("</div><button type=\"button\" title=\"")
			.append(Labels.get("close")).append("\"").append(close == null ? " style=\"display:none\"" : top ? " onclick=\"" + actionCall(context, close, null) + "\"" : "").append(">&times;</button>");
		if (top) {
			renderView(context, dialog, html);
			html.append("<div class=\"ox-dialog-buttons\">");
			String collection = dialog.getCollection();
			if (!dialog.isReadOnly() && dialog.getAction() != null) appendButton(context, html, dialog.getAction(), null, collection);
			boolean saving = "Collection.save".equals(dialog.getAction()) && !context.isExcluded(collection + ":Collection.save");
			if (!dialog.isReadOnly() && saving && dialog.getKey() == null) appendButton(context, html, "Collection.saveAndStay", null, collection);
			if ("list".equals(dialog.getMode()) && !context.isPhone()) appendButton(context, html, "List.filter", null);

			else if (!dialog.isReadOnly() && dialog.getKey() != null && "Collection.hideDetail".equals(close)) appendButton(context, html, "Collection.remove", null, collection);
			if (close != null) appendButton(context, html, close, null, collection);
			html.append("</div>");
		}
		html.append("</div>");
	}

	private static void renderView(ModuleContext context, View view, StringBuilder html) throws Exception {
		if ("columns".equals(view.getMode())) renderColumnChoices(context, view, html);
		else if ("import".equals(view.getMode())) renderImportColumns(context, view, html);
		else if ("list".equals(view.getMode())) renderList(context, view, html);
		else renderDetail(context, view, html);
	}

	/** The button of an action of the module, empty when the action is excluded. */
	public static String renderButton(ModuleContext context, String action) {
		StringBuilder html = new StringBuilder();
		appendButton(context, html, action, null);
		return html.toString();
	}

	static void appendButton(ModuleContext context, StringBuilder html, String action, String argv) {
		appendButton(context, html, action, argv, null);
	}

	/** The button of an action, unless excluded: for a collection's action, "collection:Action" is. */
	static void appendButton(ModuleContext context, StringBuilder html, String action, String argv, String collection) {
		if (context.isExcluded(collection == null ? action : collection + ":" + action)) return;
		html.append("<a id=\"").append(context.getPrefix()).append(action.replace(".", "___")).append("\" class=\"ox-button\" href=\"")
			.append(actionCall(context, action, argv)).append("\">").append(escape(Labels.get(action))).append("</a> ");
	}

	public static String actionCall(ModuleContext context, String action, String argv) {
		return "javascript:fenrenor.executeAction('" + ModuleContext.APPLICATION + "', '" + context.getModule() + "', false, false, '" + action + "'" +
			(argv == null ? "" : ", '" + argv + "'") + ")";
	}

	private static void renderDetail(ModuleContext context, View view, StringBuilder html) throws Exception {
		Class<?> model = view.getModelClass();
		List<String> sections = view.getSections();
		if (!sections.isEmpty()) html.append("<div class=\"ox-sections\">");
		for (int i = 0; i < sections.size(); i++) {
			html.append("<a class=\"ox-section").append(i == view.getActiveSection() ? " ox-active-section" : "").append("\" href=\"")
				.append(actionCall(context, "Sections.change", "activeSection=" + i)).append("\">").append(escape(Labels.get(sections.get(i)))).append("</a> ");
		}
		if (!sections.isEmpty()) html.append("</div>");
		String group = null;
		for (String [] member: view.getMembers()) {
			if (Arrays.asList(member).contains("root") && context.getOrganization() != null) continue;
			group = appendGroup(member, group, html);
			if (view.isElementCollection(member[0])) renderElementCollection(context, view, member[0], html);
			else if (Beans.isCollection(model, member[0])) renderCollection(context, view, member, html);
			else if (Arrays.asList(member).contains("reference") && context.isPhone()) renderReference(context, view, member, html);
			else renderProperty(context, view, member, html);
		}
		if (group != null) html.append("</div>");
	}

	/** Consecutive members with the hint group=key go together in a frame, under the label of key. */
	private static String appendGroup(String [] member, String group, StringBuilder html) {
		String next = MetaModule.getHint(Arrays.asList(member), "group", null);
		if (Objects.equals(next, group)) return group;
		if (group != null) html.append("</div>");
		if (next != null) html.append("<div class=\"ox-group\"><div class=\"ox-group-title\">").append(escape(Labels.get(next))).append("</div>");
		return next;
	}

	/** A member with a value, after its label; on the phones a change of its value runs Phone.change. */
	private static void renderProperty(ModuleContext context, View view, String [] member, StringBuilder html) throws Exception {
		Class<?> model = view.getModelClass();
		List<String> hints = Arrays.asList(member);
		String id = context.getPrefix() + member[0].replace(".", "___");
		String value = context.getValue(member[0]);
		Class<?> type = model == null ? String.class : Beans.getType(model, member[0]);
		String readOnly = view.isEditable(member) ? "" : " readonly=\"readonly\"", change = getChange(context, view, member[0], readOnly);
		html.append("<div class=\"ox-property\"><span id=\"").append(context.getPrefix()).append("label_").append(member[0].replace(".", "___"))
			.append("\" class=\"ox-label\">").append(escape(view.getLabel(member[0]))).append("</span> ");
		String options = getOptionsEntity(model, member), choices = MetaModule.getHint(hints, "options", null);
		Map<?, ?> choiceMap = choices == null ? null : (Map<?, ?>) Beans.get(view.getEntity() != null ? view.getEntity() : model.getDeclaredConstructor().newInstance(), choices);
		if (choices != null && hints.contains("multiple")) renderChoices(id, value, choiceMap, readOnly, html);
		else if (choices != null) {
			List<Object []> choiceOptions = new ArrayList<>();
			choiceMap.forEach((choice, label) -> choiceOptions.add(new Object [] { choice, label }));
			appendSelect(html, id, value, choiceOptions, false, readOnly, change);
		}
		else if (view.isFile(member[0])) {
			html.append("<input type=\"file\" id=\"").append(id).append("\" name=\"").append(id).append("\" data-module=\"").append(context.getModule()).append("\" data-member=\"")
				.append(member[0]).append("\" data-files=\"").append(escape(view.getFileIds(member[0]))).append("\"").append(hints.contains("files") ? " multiple=\"multiple\"" : "")
				.append(readOnly.isEmpty() ? "" : " disabled=\"disabled\"").append(" onchange=\"uploadEditor.upload(this)\">");
		}
		else if (hints.contains("link")) {
			html.append("<a id=\"").append(id).append("\" href=\"").append(escape(context.getOrganizationPath(null).replaceFirst("/$", "") + value)).append("\">").append(escape(value)).append("</a>");
		}
		else if ((options != null || type.isEnum()) && context.isPhone() && model == null) PhoneRenderer.appendCombo(html, id, value, getOptions(options, type), readOnly);
		else if (options != null || type.isEnum()) {
			appendSelect(html, id, value, getOptions(options, type), true, readOnly, change);
			if (options != null && model != null && member[0].contains(".")) appendReferenceActions(context, view, member[0].substring(0, member[0].indexOf('.')), html);
		}
		else if (type == boolean.class || type == Boolean.class || hints.contains("boolean")) {
			html.append("<input type=\"checkbox\" id=\"").append(id).append("\" name=\"").append(id).append("\" value=\"true\"")
				.append("true".equals(value) ? " checked=\"checked\"" : "").append(readOnly.isEmpty() ? "" : " disabled=\"disabled\"").append(change).append(">");
		}
		else {
			html.append("<input type=\"").append(hints.contains("password") ? "password" : "text").append("\" id=\"").append(id).append("\" name=\"").append(id)
				.append("\" value=\"").append(escape(value)).append("\"").append(readOnly).append(change).append(">");
		}
		if (readOnly.isEmpty()) appendHintActions(context, hints, "xava.keyProperty=" + member[0], null, html);
		html.append("</div>");
	}

	/** A select of the options (value and label), that of the value chosen, after an empty one when blank. */
	private static void appendSelect(StringBuilder html, String id, String value, List<Object []> options, boolean blank, String readOnly, String change) {
		html.append("<select id=\"").append(id).append("\" name=\"").append(id).append("\"").append(readOnly.isEmpty() ? "" : " disabled=\"disabled\"").append(change).append(">")
			.append(blank ? "<option value=\"\"></option>" : "");
		for (Object [] option: options) {
			String optionValue = Beans.format(option[0]);
			html.append("<option value=\"").append(escape(optionValue)).append("\"").append(optionValue.equals(value) ? " selected=\"selected\"" : "")
				.append(">").append(escape(Beans.format(option[1]))).append("</option>");
		}
		html.append("</select>");
	}

	/** On the phones, what a field of the entity runs when its value changes: Phone.change. */
	private static String getChange(ModuleContext context, View view, String member, String readOnly) {
		return context.isPhone() && view.getModelClass() != null && readOnly.isEmpty() ? " onchange=\"" + actionCall(context, "Phone.change", "member=" + member) + "\"" : "";
	}

	/** The actions of the hint actions=A;B of a member; on the phones a controller among them is a menu of its actions. */
	private static void appendHintActions(ModuleContext context, List<String> hints, String argv, String collection, StringBuilder html) {
		for (String action: MetaModule.getHint(hints, "actions", "").split(";")) {
			if (MetaModule.getActionMethod(action) != null) appendButton(context, html, action, argv, collection);
			else if (!action.isEmpty() && context.isPhone()) PhoneRenderer.appendSubcontroller(context, html, action, argv, collection);
		}
	}

	/**
	 * A reference on the phones: its key and, only to see, the other values of the entity it points
	 * to, those of the detail of its module but collections, files and references; the actions to
	 * search, create and modify it unless it is read only.
	 */
	private static void renderReference(ModuleContext context, View view, String [] member, StringBuilder html) throws Exception {
		String reference = member[0].substring(0, member[0].indexOf('.'));
		Class<?> type = Beans.getType(view.getModelClass(), reference);
		Object key = Beans.parse(context.getValue(member[0]), Beans.getType(type, Beans.getKeyName(type)));
		Object entity = key == null ? null : XPersistence.getManager().find(type, key);
		html.append("<div class=\"ox-reference\">");
		appendReadOnlyField(context, member[0], Labels.get(reference), context.getValue(member[0]), true, html);
		for (String [] shown: MetaModule.forModel(type).getDetailMembers(true)) {
			Class<?> first = Beans.getType(type, shown[0].split("\\.")[0]);
			if (first == null || Beans.isEntity(first) || Beans.isCollection(type, shown[0]) || first == byte [].class || Arrays.asList(shown).contains("files") || member[0].endsWith("." + shown[0])) continue;
			appendReadOnlyField(context, reference + "." + shown[0], Labels.get(shown[0]), Beans.format(Beans.get(entity, shown[0])), false, html);
		}
		if (view.isEditable(member)) {
			appendButton(context, html, "Reference.search", "reference=" + reference);
			appendReferenceActions(context, view, reference, html);
			appendHintActions(context, Arrays.asList(member), "xava.keyProperty=" + member[0], null, html);
		}
		html.append("</div>");
	}

	/** A field only to see, after its label; sent with the form when named. */
	private static void appendReadOnlyField(ModuleContext context, String member, String label, String value, boolean named, StringBuilder html) {
		String id = context.getPrefix() + member.replace(".", "___");
		html.append("<div class=\"ox-property\"><span class=\"ox-label\">").append(escape(label)).append("</span> <input type=\"text\" id=\"").append(id)
			.append(named ? "\" name=\"" + id : "").append("\" value=\"").append(escape(value)).append("\" readonly=\"readonly\"></div>");
	}

	/** A collection of embedded objects: a row of fields for each element, and an empty one to add another. */
	private static void renderElementCollection(ModuleContext context, View view, String collection, StringBuilder html) {
		String prefix = context.getPrefix();
		List<String> columns = view.getElementColumns(collection);
		html.append("<div id=\"").append(prefix).append(collection).append("\" class=\"ox-collection\"><span class=\"ox-label\">").append(escape(Labels.get(collection)))
			.append("</span><table id=\"").append(prefix).append("collection_").append(collection).append("\" class=\"ox-list\"><tr class=\"ox-list-header\">");
		for (String column: columns) html.append("<th class=\"ox-list-label\" data-property=\"").append(column).append("\">").append(escape(Labels.get(column))).append("</th>");
		html.append("</tr>");
		for (int row = 0; row <= view.getElementRows(collection); row++) {
			html.append("<tr class=\"ox-list-row\">");
			for (String column: columns) {
				String id = prefix + collection + "___" + row + "___" + column;
				html.append("<td class=\"ox-list-cell\"><input type=\"text\" id=\"").append(id).append("\" name=\"").append(id).append("\" value=\"")
					.append(escape(view.getValues().get(collection + "." + row + "." + column))).append("\"").append(getChange(context, view, collection, "")).append("></td>");
			}
			html.append("</tr>");
		}
		html.append("</table></div>");
	}

	/**
	 * Creating and modifying the entity of a reference, as the user's rights on its module allow:
	 * creating needs CRUD.new, modifying CRUD.save.
	 */
	private static void appendReferenceActions(ModuleContext context, View view, String reference, StringBuilder html) {
		MetaModule module = MetaModule.forModel(Beans.getType(view.getModelClass(), reference));
		if (module == null || !view.isEditable(new String [] { reference })) return;
		Restrictions restrictions = context.getRestrictions(module.getName());
		String argv = "reference=" + reference;
		if (!restrictions.isExcluded("CRUD.new")) appendButton(context, html, "Reference.createNew", argv);
		if (!restrictions.isExcluded("CRUD.save")) appendButton(context, html, "Reference.modify", argv);
	}

	/**
	 * A collection with its elements, a page of them unless it is a list that the user orders, and
	 * the actions that the user's rights leave: the elements of a read-only collection can only be viewed.
	 */
	private static void renderCollection(ModuleContext context, View view, String [] member, StringBuilder html) {
		String name = member[0], argv = "viewObject=xava_view_" + (view.getSections().isEmpty() ? "" : "section" + view.getActiveSection() + "_") + name;
		Restrictions restrictions = view.getRestrictions();
		List<String> hints = Arrays.asList(member);
		boolean readOnly = hints.contains("readOnly") || restrictions.isReadOnly(name), phone = context.isPhone();
		boolean oneToMany = Beans.getAnnotation(view.getModelClass(), name, javax.persistence.OneToMany.class) != null;
		MetaModule elements = view.getMetaModule().getCollectionModule(name);
		html.append("<div id=\"").append(context.getPrefix()).append(name).append("\" class=\"ox-collection\"><span id=\"").append(context.getPrefix()).append("label_").append(name).append("\" class=\"ox-label\">")
			.append(escape(Labels.get(name))).append("</span>");
		String edit = !oneToMany && !phone ? null : readOnly || restrictions.isExcluded(name + ":Collection.edit") ? "Collection.view" : "Collection.edit";
		String remove = readOnly || restrictions.isExcluded(name + ":Collection.removeSelected") ? null : "Collection.removeSelected";
		boolean paged = !List.class.isAssignableFrom(Beans.getType(view.getModelClass(), name));
		String onSelect = MetaModule.getHint(hints, "onSelect", null);
		renderTable(context, html, "collection_" + name, "xava_collectionTab_" + name + "__selected", elements, Columns.getVisible(context, elements.getModelClass(), elements.getListProperties()), view.getElements(name), paged ? view.getPage(name) : -1, edit, remove, argv, name, null,
			onSelect == null || restrictions.isExcluded(name + ":" + onSelect) ? null : onSelect);
		for (String total: MetaModule.getHint(hints, "totals", "").split(";")) if (!total.isEmpty()) appendTotal(context, view, name, total, html);
		String add = MetaModule.getHint(hints, "add", null);
		if (!readOnly) { // On the phones the elements of a collection are either created in it or added to it
			if (!phone && add == null && oneToMany) appendButton(context, html, "Collection.new", argv, name);
			add = phone && add == null && CollectionActions.isOwned(view.getModelClass(), name) ? "Collection.new" : add != null ? add : "Collection.add";
			if (!add.isEmpty()) appendButton(context, html, add, argv, name);
			appendButton(context, html, "Collection.removeSelected", argv, name);
		}
		if (!phone) for (String action: new String [] { "Print.generatePdf", "Print.generateExcel" }) appendButton(context, html, action, argv, name);
		appendHintActions(context, hints, argv, name, html);
		html.append("</div>");
	}

	/** The sum of a property of the elements of a collection, "details.amount_SUM_". */
	private static void appendTotal(ModuleContext context, View view, String collection, String property, StringBuilder html) {
		BigDecimal sum = BigDecimal.ZERO;
		for (Object element: view.getElements(collection)) sum = sum.add((BigDecimal) Beans.get(element, property));
		html.append("<div class=\"ox-total\"><span class=\"ox-label\">").append(escape(Labels.get(property))).append("</span> <span id=\"").append(context.getPrefix())
			.append(collection).append("___").append(property).append("_SUM_\">").append(Beans.format(sum)).append("</span></div>");
	}

	/** A check box for each choice (value and label) in a frame, those in the comma separated value checked. */
	private static void renderChoices(String id, String value, Map<?, ?> choices, String readOnly, StringBuilder html) {
		List<String> chosen = Arrays.asList(Objects.toString(value, "").split(","));
		html.append("<div id=\"").append(id.replaceFirst("__([^_]+)$", "__frame_$1content")).append("\" class=\"ox-frame\">");
		choices.forEach((choice, label) -> html.append("<label><input type=\"checkbox\" name=\"").append(id).append("\" value=\"").append(escape(choice.toString())).append("\"")
			.append(chosen.contains(choice.toString()) ? " checked=\"checked\"" : "").append(readOnly.isEmpty() ? "" : " disabled=\"disabled\"").append("> ")
			.append(escape(label.toString())).append("</label> "));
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
			if (Beans.getType(rowClass, "active") == boolean.class && !(Boolean) Beans.get(row, "active")) continue; // Inactive entities are not chosen
			options.add(new Object [] { key, Beans.getType(rowClass, "name") != null ? Beans.get(row, "name") : Beans.getType(rowClass, "description") != null ? Beans.get(row, "description") : key });
		}
		return options;
	}

	/** The columns of a file to import, each with the member of the module that it goes into. */
	private static void renderImportColumns(ModuleContext context, View view, StringBuilder html) {
		String prefix = context.getPrefix();
		html.append("<table id=\"").append(prefix).append("collection_columns\" class=\"ox-list\">");
		String [] names = view.getImportRows().get(0);
		for (int i = 0; i < names.length; i++) {
			String id = prefix + "columns___" + i, chosen = Objects.toString(view.getValues().get("columns." + i), "");
			html.append("<tr class=\"ox-list-row\"><td class=\"ox-list-cell\">").append(escape(names[i])).append("</td><td class=\"ox-list-cell\"><select id=\"").append(id).append("\" name=\"").append(id).append("\"><option value=\"\"></option>");
			for (String [] member: view.getImportMembers()) {
				html.append("<option value=\"").append(member[0]).append("\"").append(member[0].equals(chosen) ? " selected=\"selected\"" : "").append(">").append(escape(view.getLabel(member[0]))).append("</option>");
			}
			html.append("</select></td></tr>");
		}
		html.append("</table>");
	}

	/** The properties a dialog of columns offers, each with a check box selectedProperties. */
	private static void renderColumnChoices(ModuleContext context, View view, StringBuilder html) {
		String prefix = context.getPrefix();
		html.append("<table id=\"").append(prefix).append("collection_xavaPropertiesList\" class=\"ox-list\">");
		for (String choice: view.getColumnChoices()) {
			html.append("<tr class=\"ox-list-row\"><td><input type=\"checkbox\" name=\"").append(prefix).append("selectedProperties\" value=\"").append(choice)
				.append("\"></td><td class=\"ox-list-cell\">").append(escape(Labels.getQualified(choice))).append("</td></tr>");
		}
		html.append("</table>");
		if ("AddColumns.addColumns".equals(view.getAction())) {
			appendButton(context, html, "AddColumns.showMoreColumns", null);
			appendButton(context, html, "AddColumns.restoreDefault", null);
		}
	}

	private static void renderList(ModuleContext context, View view, StringBuilder html) {
		if (context.isPhone()) PhoneRenderer.appendListHeader(context, view, html);
		else if (!context.isDialog()) {
			html.append("<span id=\"").append(context.getPrefix()).append("customize_list\">");
			appendConfigurations(context, html);
			html.append("</span>");
		}
		List<?> rows = view.createListQuery().getResultList();
		List<Object> keys = new ArrayList<>();
		for (Object row: rows) keys.add(Beans.get(row, Beans.getKeyName(row.getClass())));
		view.setListKeys(keys);
		String deleteRow = context.isDialog() ? null : view.getMetaModule().getActions().stream().filter(action -> action.endsWith(".deleteRow")).findFirst().orElse(null);
		String rowAction = !context.isDialog() ? view.getMetaModule().getRowAction() : context.isPhone() ? view.getAction() : null;
		renderTable(context, html, "list", "xava_selected", view.getMetaModule(), view.getColumns(), rows, view.getPage(""), rowAction, deleteRow, null, null, view, null);
	}

	/** The configurations of the list, to choose one; the current one chosen. */
	static void appendConfigurations(ModuleContext context, StringBuilder html) {
		String id = context.getPrefix() + "list_configurations", current = ListCustomizingActions.getConfiguration(context);
		List<String> configurations = ListCustomizingActions.getConfigurations(context);
		html.append("<select id=\"").append(id).append("\" name=\"").append(id).append("\" onchange=\"").append(actionCall(context, "List.selectConfiguration", null)).append("\">");
		for (String name: configurations) {
			html.append("<option value=\"").append(escape(name)).append("\"").append(name.equals(current) ? " selected=\"selected\"" : "").append(">").append(escape(name)).append("</option>");
		}
		if (!configurations.contains(current)) html.append("<option selected=\"selected\">").append(escape(current)).append("</option>");
		html.append("</select>");
	}

	/**
	 * A list or a collection: its labels (ordering it), the conditions of a list, and the rows of
	 * its page (all for page -1), each with a check box, its first cell linked to rowAction and a
	 * link to removeAction, and checking it runs onSelect; rows are numbered from the first one of the whole list. A column
	 * "property:display=other" shows other, "property:header=key" has the label of key.
	 */
	private static void renderTable(ModuleContext context, StringBuilder html, String id, String selected, MetaModule definitions, List<String> properties, List<?> rows, int page,
		String rowAction, String removeAction, String argv, String collection, View list, String onSelect)
	{
		String prefix = context.getPrefix(), order = collection == null ? "" : ",collection=" + collection;
		if (context.isPhone()) {
			PhoneRenderer.appendRows(context, html, prefix + id, prefix + selected, definitions, properties, rows, list == null ? rows.size() : context.getPhoneRows(), rowAction, argv, onSelect);
			return;
		}
		html.append("<table id=\"").append(prefix).append(id).append("\" class=\"ox-list\"><tr class=\"ox-list-header\"><th></th>");
		for (String column: properties) {
			String property = column.split(":")[0], label = escape(Columns.getLabel(definitions, column));
			html.append("<th class=\"ox-list-label\" data-property=\"").append(property).append("\">");
			if (collection == null && Beans.isCalculated(definitions.getModelClass(), property)) html.append(label).append("</th>"); // A list's query can't order by it
			else html.append("<a href=\"").append(actionCall(context, "List.orderBy", "property=" + property + order)).append("\">").append(label).append("</a></th>");
		}
		html.append("</tr>");
		if (list != null) {
			html.append("<tr class=\"ox-list-conditions\"><td></td>");
			for (int i = 0; i < properties.size(); i++) {
				String condition = i < list.getConditionValues().size() ? list.getConditionValues().get(i) : "";
				boolean calculated = Beans.isCalculated(definitions.getModelClass(), properties.get(i).split(":")[0]); // Not a condition of the list's query
				html.append("<td><input type=\"").append(calculated ? "hidden" : "text").append("\" id=\"").append(prefix).append("conditionValue___").append(i).append("\" name=\"").append(prefix).append("conditionValue___").append(i)
					.append("\" value=\"").append(escape(condition)).append("\"></td>");
			}
			html.append("</tr>");
		}
		int first = page < 0 ? 0 : Math.min(page * View.PAGE_ROWS, rows.size()), last = page < 0 ? rows.size() : Math.min(first + View.PAGE_ROWS, rows.size());
		for (int index = first; index < last; index++) {
			String rowArgv = "row=" + index + (argv == null ? "" : "," + argv);
			html.append("<tr class=\"ox-list-row\"><td><input type=\"checkbox\" name=\"").append(prefix).append(selected).append("\" value=\"selected:").append(index).append("\"")
				.append(onSelect == null ? "" : " onchange=\"" + actionCall(context, onSelect, argv) + "\"").append("></td>");
			for (int i = 0; i < properties.size(); i++) {
				String value = Columns.getCell(definitions, properties.get(i), rows.get(index));
				html.append("<td class=\"ox-list-cell\">");
				if (i == 0 && rowAction != null) html.append("<a href=\"").append(actionCall(context, rowAction, rowArgv)).append("\">").append(escape(value)).append("</a>");
				else html.append(escape(value));
				html.append("</td>");
			}
			if (removeAction != null && !context.isExcluded(collection == null ? removeAction : collection + ":" + removeAction)) {
				html.append("<td><a href=\"").append(actionCall(context, removeAction, rowArgv)).append("\">&times;</a></td>");
			}
			html.append("</tr>");
		}
		if (rows.isEmpty()) html.append("<tr class=\"ox-list-empty\"><td class=\"ox-list-cell\">").append(Labels.get("no_records")).append("</td></tr>");
		html.append("</table>");
		if (page >= 0 && rows.size() > View.PAGE_ROWS) {
			for (int i = 0; i * View.PAGE_ROWS < rows.size(); i++) {
				html.append("<a class=\"ox-page").append(i == page ? " ox-current-page" : "").append("\" href=\"").append(actionCall(context, "List.goPage", "page=" + (i + 1) + order))
					.append("\">").append(i + 1).append("</a> ");
			}
			html.append("<a href=\"").append(actionCall(context, "List.goNextPage", order.isEmpty() ? null : order.substring(1))).append("\">&gt;</a>");
		}
	}

	public static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

}
