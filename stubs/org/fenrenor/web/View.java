// Stands in for the FenreNor framework: a view of a module, its list or the detail of one entity, shown in the page or in a dialog.
package org.fenrenor.web;

import java.util.*;

import javax.persistence.*;

import org.fenrenor.jpa.*;
import org.fenrenor.model.*;

public class View {

	private final MetaModule metaModule;
	private String mode;
	private final Map<String, String> values = new HashMap<>(), originalValues = new HashMap<>();
	private final Map<String, List<Integer>> selectedRows = new HashMap<>();
	private final List<String> conditionValues = new ArrayList<>();
	private final Set<String> hiddenMembers = new HashSet<>();
	private final Map<String, String> labels = new HashMap<>();
	private Object key;
	private List<Object> listKeys = new ArrayList<>();
	private String orderBy;
	private boolean descending;
	private String title, collection, action;
	private String restrictionsModule;
	private int activeSection;
	private boolean readOnly;
	private String closeAction;
	private Collection<Object> excludedKeys = Collections.emptyList();
	private final Map<String, List<Object>> pendingElements = new HashMap<>();
	private final Map<String, List<Object []>> uploads = new HashMap<>();
	private List<String []> importRows = Collections.emptyList();
	private List<String> customColumns, columnChoices = Collections.emptyList(), chosenColumns = Collections.emptyList();
	private final Map<String, Integer> pages = new HashMap<>();
	private final Map<String, String> orders = new HashMap<>();
	public static final int PAGE_ROWS = 10;
	private ModuleContext context;

	public View(MetaModule metaModule, String mode) {
		this.metaModule = metaModule;
		this.mode = mode;
		MetaModule module = metaModule.getModelClass() == null ? null : MetaModule.forModel(metaModule.getModelClass());
		this.restrictionsModule = module == null ? null : module.getName();
	}

	/** A dialog over the view below: the title, the collection of that view it works on, and the action that ends it (add or save). */
	public View(MetaModule metaModule, String mode, String title, String collection, String action) {
		this(metaModule, mode);
		this.title = title;
		this.collection = collection;
		this.action = action;
	}

	public MetaModule getMetaModule() {
		return metaModule;
	}

	public Class<?> getModelClass() {
		return metaModule.getModelClass();
	}

	/** The members of the detail that the view shows, those of the active section: not hidden, nor excluded by the user's rights. */
	public List<String []> getMembers() {
		List<String []> result = new ArrayList<>();
		int section = 0;
		for (String [] member: getDetailMembers()) {
			if (member[0].equals("|")) section++;
			else if (section == activeSection && isShown(member[0])) result.add(member);
		}
		return result;
	}

	/** The members of every section that the view shows. */
	public List<String []> getAllMembers() {
		List<String []> result = new ArrayList<>();
		for (String [] member: getDetailMembers()) if (!member[0].equals("|") && isShown(member[0])) result.add(member);
		return result;
	}

	/** The members of the module's detail, those for the phones on a phone. */
	private List<String []> getDetailMembers() {
		return metaModule.getDetailMembers(isPhone());
	}

	private boolean isPhone() {
		return context != null && context.isPhone();
	}

	/** The hints of a member of the detail. */
	public List<String> getHints(String member) {
		return metaModule.getHints(member, isPhone());
	}

	public String getHint(String member, String key, String defaultValue) {
		return MetaModule.getHint(getHints(member), key, defaultValue);
	}

	private boolean isShown(String member) {
		return !hiddenMembers.contains(member) && !getRestrictions().isHidden(member);
	}

	/** The labels of the sections, those of their first members; none without sections. */
	public List<String> getSections() {
		List<String> sections = new ArrayList<>();
		List<String []> members = getDetailMembers();
		for (int i = 0; i < members.size(); i++) if (i == 0 && !members.isEmpty() || members.get(i - 1)[0].equals("|")) sections.add(members.get(i)[0]);
		return sections.size() > 1 ? sections : Collections.emptyList();
	}

	/** A view only to see: no member is editable, and it saves nothing. */
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public int getActiveSection() {
		return activeSection;
	}

	public void setActiveSection(int activeSection) {
		this.activeSection = activeSection;
	}

	/** The elements of a collection of the entity in detail, in the order the user chose. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<Object> getElements(String collection) {
		List<Object> elements = org.fenrenor.actions.CollectionActions.getElements(getEntity(), collection);
		String order = orders.get(collection);
		if (order != null) elements.sort(Comparator.comparing(element -> (Comparable) Beans.get(element, order), Comparator.nullsFirst(Comparator.naturalOrder())));
		return elements;
	}

	/** The page shown of the list ("") or of a collection, from 0. */
	public int getPage(String table) {
		return pages.getOrDefault(table, 0);
	}

	public void setPage(String table, int page) {
		pages.put(table, Math.max(0, page));
	}

	public void orderCollection(String collection, String property) {
		orders.put(collection, property);
	}

	/** The restrictions of the user on the module of this view's entities. */
	public Restrictions getRestrictions() {
		return context == null ? new Restrictions(true) : context.getRestrictions(restrictionsModule);
	}

	/** Elements to add to a collection of the new entity of this view when it is saved. */
	public Map<String, List<Object>> getPendingElements() {
		return pendingElements;
	}

	/** The list leaves out the entities of these keys. */
	public void setExcludedKeys(Collection<Object> excludedKeys) {
		this.excludedKeys = excludedKeys;
	}

	public void setRestrictionsModule(String module) {
		this.restrictionsModule = module;
	}

	/** The view belongs to that context, and the rights of its user on that module apply to it. */
	void setContext(ModuleContext context, String restrictionsModule) {
		this.context = context;
		if (restrictionsModule != null) this.restrictionsModule = restrictionsModule;
	}

	/** The members of the detail that hold a value: all but the collections. */
	public List<String []> getValueMembers() {
		List<String []> result = new ArrayList<>();
		for (String [] member: getAllMembers()) if (!Beans.isCollection(getModelClass(), member[0]) && !isFile(member[0])) result.add(member);
		return result;
	}

	/** The members that the columns of a file can be imported into: those that hold a value, but the calculated ones. */
	public List<String []> getImportMembers() {
		List<String []> result = getValueMembers();
		result.removeIf(member -> Beans.isCalculated(getModelClass(), member[0]));
		return result;
	}

	public void hideMember(String member) {
		hiddenMembers.add(member);
	}

	/** The label of a member: the one set for this view, or that of its hint label=key, or its own; the key of a reference has the reference's. */
	public String getLabel(String member) {
		String key = getHint(member, "label", Objects.toString(Labels.getReference(getModelClass(), member), member));
		return labels.containsKey(member) ? labels.get(member) : Labels.get(key);
	}

	public void setLabel(String member, String label) {
		labels.put(member, label);
	}

	/** Shows an entity in detail mode, and remembers its key; a new entity (not saved yet) has no key. */
	public void setEntity(Object entity) {
		mode = "detail";
		pages.keySet().removeIf(table -> !table.isEmpty()); // The collections of another entity start at their first page
		key = entity == null || !XPersistence.getManager().contains(entity) ? null : Beans.get(entity, Beans.getKeyName(entity.getClass()));
		values.clear();
		if (entity != null) for (String [] member: getValueMembers()) {
			Object value = Beans.get(entity, member[0]);
			boolean unset = key == null && value instanceof Number && ((Number) value).doubleValue() == 0; // A new entity's primitive number
			values.put(member[0], Arrays.asList(member).contains("password") || unset ? "" : Beans.format(value));
		}
		if (entity != null) for (String [] member: getAllMembers()) if (isElementCollection(member[0])) putElements(member[0], (Collection<?>) Beans.get(entity, member[0]));
		originalValues.clear();
		originalValues.putAll(values);
	}

	/** The entity shown in detail, null when it is a new one. */
	public Object getEntity() {
		return key == null ? null : XPersistence.getManager().find(getModelClass(), key);
	}

	/** A member that holds files: binary data, or (hint files) the id of a group of attached files. */
	public boolean isFile(String member) {
		return getModelClass() != null && Beans.getType(getModelClass(), member) == byte [].class || getHints(member).contains("files") || getHints(member).contains("file");
	}

	/** A file uploaded into a member: attached at once to a group of files of the entity, else kept until the entity is saved. */
	public void upload(String member, String name, byte [] data) throws Exception {
		Object entity = getEntity();
		if (entity == null || !getHints(member).contains("files")) {
			uploads.put(member, new ArrayList<>(Collections.singletonList(new Object [] { name, data })));
			return;
		}
		String library = (String) Beans.get(entity, member);
		if (library == null) Beans.setValue(entity, member, library = UUID.randomUUID().toString().replace("-", ""));
		Object file = getAttachedFileClass().getDeclaredConstructor().newInstance();
		Beans.setValue(file, "name", name);
		Beans.setValue(file, "libraryId", library);
		Beans.setValue(file, "data", data);
		XPersistence.getManager().persist(file);
	}

	/** The files uploaded into a member and not saved yet: name and data of each. */
	public List<Object []> getUploads(String member) {
		return uploads.getOrDefault(member, Collections.emptyList());
	}

	/** The ids of the attached files of a member, comma separated; the names of those uploaded for a member to save. */
	public String getFileIds(String member) {
		StringJoiner ids = new StringJoiner(",");
		Object entity = getEntity();
		if (entity != null && getHints(member).contains("files")) {
			for (Object id: XPersistence.getManager().createQuery("select f.id from " + getAttachedFileClass().getSimpleName() + " f where f.libraryId = :library order by f.name")
				.setParameter("library", Objects.toString(Beans.get(entity, member), "")).getResultList()) ids.add(id.toString());
		}
		else for (Object [] upload: getUploads(member)) ids.add((String) upload[0]);
		return ids.toString();
	}

	/** Name (null when unknown) and data of the attached file of that id, or else of the data of a member, the one uploaded or the entity's. */
	public Object [] getFile(String member, String fileId) throws Exception {
		if (fileId != null) {
			Object file = XPersistence.getManager().find(getAttachedFileClass(), fileId);
			return file == null ? null : new Object [] { Beans.get(file, "name"), Beans.get(file, "data") };
		}
		if (!getUploads(member).isEmpty()) return getUploads(member).get(0);
		Object data = getEntity() == null ? null : Beans.get(getEntity(), member);
		return data == null ? null : new Object [] { null, data };
	}

	private static Class<?> getAttachedFileClass() {
		for (javax.persistence.metamodel.EntityType<?> type: XPersistence.getManager().getMetamodel().getEntities()) if (type.getName().equals("AttachedFile")) return type.getJavaType();
		throw new org.fenrenor.util.XavaException("No entity AttachedFile to keep the files");
	}

	/** Copies the values of the editable members to the entity, and the data uploaded into its members. */
	public void copyValuesTo(Object entity) throws Exception {
		for (Map.Entry<String, List<Object []>> upload: uploads.entrySet()) {
			if (getModelClass() != null && Beans.getType(getModelClass(), upload.getKey()) == byte [].class) Beans.setValue(entity, upload.getKey(), upload.getValue().get(0)[1]);
		}
		uploads.clear();
		copyMembers(entity);
	}

	private void copyMembers(Object entity) throws Exception {
		for (String [] member: getValueMembers()) {
			if (isEditable(member) && values.containsKey(member[0])) Beans.set(entity, member[0], values.get(member[0]));
		}
		for (String [] member: getAllMembers()) if (isElementCollection(member[0])) copyElements(entity, member[0]);
	}

	/** The calculated members take the values that the others give them, without changing the entity. */
	public void recalculate() throws Exception {
		List<String> calculated = new ArrayList<>();
		for (String [] member: getValueMembers()) if (Beans.isCalculated(getModelClass(), member[0])) calculated.add(member[0]);
		if (calculated.isEmpty()) return;
		Object entity = getEntity();
		if (entity == null) entity = getModelClass().getDeclaredConstructor().newInstance();
		else {
			for (String member: calculated) Beans.get(entity, member); // What they read is loaded before the entity is detached
			XPersistence.getManager().detach(entity);
		}
		copyMembers(entity);
		for (String member: calculated) values.put(member, Beans.format(Beans.get(entity, member)));
	}

	/** A collection of embedded objects, edited in rows of fields. */
	public boolean isElementCollection(String member) {
		return getModelClass() != null && Beans.getAnnotation(getModelClass(), member, ElementCollection.class) != null;
	}

	/** The columns of the rows of a collection. */
	public List<String> getElementColumns(String collection) {
		return metaModule.getCollectionModule(collection).getListProperties();
	}

	/** How many rows of an element collection have values, each "languages.0.code". */
	public int getElementRows(String collection) {
		int rows = 0;
		for (String key: values.keySet()) if (key.startsWith(collection + ".")) rows = Math.max(rows, Integer.parseInt(key.split("\\.")[1]) + 1);
		return rows;
	}

	private void putElements(String collection, Collection<?> elements) {
		int row = 0;
		for (Object element: elements) {
			for (String column: getElementColumns(collection)) values.put(collection + "." + row + "." + column, Beans.format(Beans.get(element, column)));
			row++;
		}
	}

	/** The rows of an element collection with some value are its elements. */
	@SuppressWarnings("unchecked")
	private void copyElements(Object entity, String collection) throws Exception {
		Collection<Object> elements = (Collection<Object>) Beans.get(entity, collection);
		elements.clear();
		for (int row = 0; row < getElementRows(collection); row++) {
			Object element = Beans.getElementType(getModelClass(), collection).getDeclaredConstructor().newInstance();
			boolean empty = true;
			for (String column: getElementColumns(collection)) {
				String value = values.get(collection + "." + row + "." + column);
				empty &= value == null || value.trim().isEmpty();
				Beans.set(element, column, value);
			}
			if (!empty) elements.add(element);
		}
	}

	/** The editable members changed since the entity was shown, each with its label, old and new value; passwords masked. */
	public Map<String, String []> getChanges() {
		Map<String, String []> changes = new LinkedHashMap<>();
		for (String [] member: getValueMembers()) {
			String name = member[0], oldValue = getPlainValue(name, originalValues.get(name)), newValue = getPlainValue(name, values.get(name));
			if (!isEditable(member) || oldValue.equals(newValue)) continue;
			boolean password = Arrays.asList(member).contains("password");
			changes.put(name, new String [] { getLabel(name), password ? "********" : oldValue, password ? "********" : newValue });
		}
		return changes;
	}

	/** A value in its plainest form, so that only real changes count: a decimal number without its trailing zeros. */
	private String getPlainValue(String member, String value) {
		Class<?> type = getModelClass() == null ? null : Beans.getType(getModelClass(), member);
		try {
			if (type == java.math.BigDecimal.class && value != null && !value.trim().isEmpty()) {
				java.math.BigDecimal number = (java.math.BigDecimal) Beans.parse(value, type);
				return Beans.format(number.setScale(Math.max(0, number.stripTrailingZeros().scale())));
			}
		}
		catch (Exception ex) {
		}
		return Objects.toString(value, "");
	}

	/** A member is editable unless it has the hint readOnly, or is the key of an entity already saved. */
	public boolean isEditable(String [] member) {
		if (readOnly || Arrays.asList(member).contains("readOnly") || getRestrictions().isReadOnly(member[0])) return false;
		Class<?> model = getModelClass();
		return key == null || model == null || !Beans.isEntity(model) || !member[0].equals(Beans.getKeyName(model));
	}

	/** The rows of the list: the conditions of the user compare numbers by equality and texts by containing, ignoring case. */
	public Query createListQuery() {
		Class<?> model = getModelClass();
		StringBuilder query = new StringBuilder("from " + model.getSimpleName() + " e");
		Map<String, Object> parameters = new HashMap<>();
		for (int i = 0; i < conditionValues.size() && i < getListProperties().size(); i++) {
			String property = getListProperties().get(i), value = conditionValues.get(i);
			if (value.isEmpty() || Beans.isCalculated(model, property)) continue; // A calculated member is no column of the query
			boolean number = isNumber(Beans.getType(model, property));
			query.append(query.indexOf(" where ") < 0 ? " where " : " and ").append(number ? "e." + property + " = :condition" + i : "lower(str(e." + property + ")) like :condition" + i);
			parameters.put("condition" + i, number ? parseNumber(value, Beans.getType(model, property)) : "%" + value.toLowerCase() + "%");
		}
		if (metaModule.getListCondition() != null) {
			query.append(query.indexOf(" where ") < 0 ? " where " : " and ").append("(").append(metaModule.getListCondition()).append(")");
			if (metaModule.getListCondition().contains(":user")) parameters.put("user", context == null ? null : context.getUser());
		}
		if (!excludedKeys.isEmpty()) {
			query.append(query.indexOf(" where ") < 0 ? " where " : " and ").append("e.").append(Beans.getKeyName(model)).append(" not in (:excludedKeys)");
			parameters.put("excludedKeys", excludedKeys);
		}
		String defaultOrder = metaModule.getListOrder();
		query.append(" order by ").append(orderBy != null && !Beans.isCalculated(model, orderBy) ? "e." + orderBy + (descending ? " desc" : "") : defaultOrder != null ? "e." + defaultOrder : "e." + Beans.getKeyName(model));
		Query result = XPersistence.getManager().createQuery(query.toString());
		parameters.forEach(result::setParameter);
		return result;
	}

	private static boolean isNumber(Class<?> type) {
		return type != null && (Number.class.isAssignableFrom(type) || type == int.class || type == long.class || type == double.class);
	}

	private static Object parseNumber(String value, Class<?> type) {
		try {
			return Beans.parse(value, type);
		}
		catch (Exception ex) {
			return null;
		}
	}

	/** The conditions of the list as a text: "Number = 1", or "All" without conditions. */
	public String getConditionsDescription() {
		StringJoiner description = new StringJoiner(", ");
		for (int i = 0; i < conditionValues.size() && i < getListProperties().size(); i++) {
			if (conditionValues.get(i).isEmpty()) continue;
			String property = getListProperties().get(i);
			description.add(Labels.getColumn(getModelClass(), property) + (isNumber(Beans.getType(getModelClass(), property)) ? " = " : " contains ") + conditionValues.get(i));
		}
		return description.length() == 0 ? Labels.get("all") : description.toString();
	}

	/** The list's properties as the user sees them, without their hints. */
	public List<String> getListProperties() {
		List<String> result = new ArrayList<>();
		for (String property: getColumns()) result.add(property.split(":")[0]);
		return result;
	}

	/** The list's columns with their hints: those the user chose, or else the module's, but those the user's rights hide. */
	public List<String> getColumns() {
		return Columns.getVisible(getRestrictions(), customColumns != null ? customColumns : metaModule.getListProperties());
	}

	/** The rows of a file to import, the first with the names of the columns. */
	public List<String []> getImportRows() {
		return importRows;
	}

	public void setImportRows(List<String []> rows) {
		importRows = rows;
	}

	/** The properties a dialog of columns offers. */
	public List<String> getColumnChoices() {
		return columnChoices;
	}

	public void setColumnChoices(List<String> choices) {
		columnChoices = choices;
	}

	/** The properties checked in a dialog of columns. */
	public List<String> getChosenColumns() {
		return chosenColumns;
	}

	public void setChosenColumns(List<String> chosen) {
		chosenColumns = chosen;
	}

	/** The columns the user chose, null for the module's. */
	public void setCustomColumns(List<String> columns) {
		customColumns = columns;
	}

	public List<String> getCustomColumns() {
		return customColumns;
	}

	public void orderBy(String property) {
		descending = property.equals(orderBy) && !descending;
		orderBy = property;
	}

	public void orderBy(String property, boolean descending) {
		this.orderBy = property;
		this.descending = descending;
	}

	public void setConditionValues(List<String> values) {
		conditionValues.clear();
		conditionValues.addAll(values);
	}

	public List<String> getConditionValues() {
		return conditionValues;
	}

	public List<Integer> getSelectedRows(String table) {
		return selectedRows.computeIfAbsent(table, name -> new ArrayList<>());
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public Map<String, String> getValues() {
		return values;
	}

	public Object getKey() {
		return key;
	}

	public List<Object> getListKeys() {
		return listKeys;
	}

	public void setListKeys(List<Object> listKeys) {
		this.listKeys = listKeys;
	}

	public String getTitle() {
		return title;
	}

	public String getCollection() {
		return collection;
	}

	public String getAction() {
		return action;
	}

	/** The action that closes the dialog: Dialog.close for a list, Collection.hideDetail for an element, none when it can't be closed. */
	public String getCloseAction() {
		return closeAction != null ? closeAction : "list".equals(mode) ? "Dialog.close" : collection != null ? "Collection.hideDetail" : null;
	}

	public void setCloseAction(String closeAction) {
		this.closeAction = closeAction;
	}

}
