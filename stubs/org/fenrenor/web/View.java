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

	public View(MetaModule metaModule, String mode) {
		this.metaModule = metaModule;
		this.mode = mode;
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

	/** The members of the detail that the view shows. */
	public List<String []> getMembers() {
		List<String []> result = new ArrayList<>();
		for (String [] member: metaModule.getDetailMembers()) if (!hiddenMembers.contains(member[0])) result.add(member);
		return result;
	}

	/** The members of the detail that hold a value: all but the collections. */
	public List<String []> getValueMembers() {
		List<String []> result = new ArrayList<>();
		for (String [] member: getMembers()) if (!Beans.isCollection(getModelClass(), member[0])) result.add(member);
		return result;
	}

	public void hideMember(String member) {
		hiddenMembers.add(member);
	}

	/** The label of a member: the one set for this view, or that of its hint label=key, or its own. */
	public String getLabel(String member) {
		String key = metaModule.getHint(member, "label", member);
		return labels.containsKey(member) ? labels.get(member) : Labels.get(key);
	}

	public void setLabel(String member, String label) {
		labels.put(member, label);
	}

	/** Shows an entity in detail mode, and remembers its key; a new entity (not saved yet) has no key. */
	public void setEntity(Object entity) {
		mode = "detail";
		key = entity == null || !XPersistence.getManager().contains(entity) ? null : Beans.get(entity, Beans.getKeyName(entity.getClass()));
		values.clear();
		if (entity != null) for (String [] member: getValueMembers()) {
			Object value = Beans.get(entity, member[0]);
			boolean unset = key == null && value instanceof Number && ((Number) value).doubleValue() == 0; // A new entity's primitive number
			values.put(member[0], Arrays.asList(member).contains("password") || unset ? "" : Beans.format(value));
		}
		originalValues.clear();
		originalValues.putAll(values);
	}

	/** The entity shown in detail, null when it is a new one. */
	public Object getEntity() {
		return key == null ? null : XPersistence.getManager().find(getModelClass(), key);
	}

	/** Copies the values of the editable members to the entity. */
	public void copyValuesTo(Object entity) throws Exception {
		for (String [] member: getValueMembers()) {
			if (isEditable(member) && values.containsKey(member[0])) Beans.set(entity, member[0], values.get(member[0]));
		}
	}

	/** The editable members changed since the entity was shown: "Name: old --> new, ...", passwords masked. */
	public String getChanges() {
		StringJoiner changes = new StringJoiner(", ");
		for (String [] member: getValueMembers()) {
			String name = member[0], oldValue = Objects.toString(originalValues.get(name), ""), newValue = Objects.toString(values.get(name), "");
			if (!isEditable(member) || oldValue.equals(newValue)) continue;
			boolean password = Arrays.asList(member).contains("password");
			changes.add(Labels.get(name) + ": " + (password ? "********" : oldValue) + " --> " + (password ? "********" : newValue));
		}
		return changes.toString();
	}

	/** A member is editable unless it has the hint readOnly, or is the key of an entity already saved. */
	public boolean isEditable(String [] member) {
		if (Arrays.asList(member).contains("readOnly")) return false;
		Class<?> model = getModelClass();
		return key == null || model == null || !Beans.isEntity(model) || !member[0].equals(Beans.getKeyName(model));
	}

	public Query createListQuery() {
		Class<?> model = getModelClass();
		StringBuilder query = new StringBuilder("from " + model.getSimpleName() + " e");
		for (int i = 0; i < conditionValues.size(); i++) {
			if (!conditionValues.get(i).isEmpty()) query.append(query.indexOf(" where ") < 0 ? " where " : " and ").append("lower(str(e.").append(getListProperties().get(i)).append(")) like :condition").append(i);
		}
		String defaultOrder = metaModule.getListOrder();
		query.append(" order by ").append(orderBy != null ? "e." + orderBy + (descending ? " desc" : "") : defaultOrder != null ? "e." + defaultOrder : "e." + Beans.getKeyName(model));
		Query result = XPersistence.getManager().createQuery(query.toString());
		for (int i = 0; i < conditionValues.size(); i++) {
			if (!conditionValues.get(i).isEmpty()) result.setParameter("condition" + i, "%" + conditionValues.get(i).toLowerCase() + "%");
		}
		return result;
	}

	/** The list's properties, without their hints. */
	public List<String> getListProperties() {
		List<String> result = new ArrayList<>();
		for (String property: metaModule.getListProperties()) result.add(property.split(":")[0]);
		return result;
	}

	public void orderBy(String property) {
		descending = property.equals(orderBy) && !descending;
		orderBy = property;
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

}
