// Stands in for the FenreNor framework: the CRUD controller, creating, saving, reading again and deleting the entity in detail.
package org.fenrenor.actions;

import java.util.*;

import org.fenrenor.jpa.*;
import org.fenrenor.model.*;
import org.fenrenor.web.*;

public class CRUDActions {

	/** A new entity in detail, with the initial values of its class. */
	public static void newRecord(ModuleContext context) throws Exception {
		context.setEntity(context.getView().getModelClass().getDeclaredConstructor().newInstance());
	}

	public static void save(ModuleContext context) throws Exception {
		Object entity = context.getEntity();
		boolean created = entity == null;
		if (created) entity = context.getView().getModelClass().getDeclaredConstructor().newInstance();
		Map<String, String []> changes = context.getView().getChanges();
		context.copyValuesTo(entity);
		for (Map.Entry<String, List<Object>> pending: context.getView().getPendingElements().entrySet()) {
			List<Object> elements = new ArrayList<>(); // Read again in this request, so that linking them is written
			for (Object element: pending.getValue()) elements.add(XPersistence.getManager().find(element.getClass(), Beans.get(element, Beans.getKeyName(element.getClass()))));
			CollectionActions.addElements(entity, pending.getKey(), elements);
		}
		context.getView().getPendingElements().clear();
		if (created) XPersistence.getManager().persist(entity);
		XPersistence.getManager().flush();
		context.setEntity(entity);
		context.track(created ? "Created" : "Modified", entity, created ? null : changes);
		context.addMessage(created ? "entity_created" : "entity_modified", entity.getClass().getSimpleName());
		if (created && context.isPhone()) newRecord(context); // A phone goes on with a new one
	}

	/** Reads again the entity whose key is in the key's field, or else the one in detail. */
	public static void refresh(ModuleContext context) throws Exception {
		String key = context.getValue(Beans.getKeyName(context.getView().getModelClass()));
		if (key != null) context.showDetail(key);
		else if (context.getEntity() != null) context.consult(context.getEntity());
		if (context.hasErrors() && context.isPhone()) newRecord(context); // A phone shows nothing of a key not found
	}

	/** Deletes the entity of a row of the list. */
	public static void deleteRow(ModuleContext context) throws Exception {
		Object entity = XPersistence.getManager().find(context.getView().getModelClass(), context.getView().getListKeys().get(Integer.parseInt(context.getArgv("row"))));
		remove(context, entity);
		XPersistence.getManager().flush();
		context.addMessage("entity_deleted", entity.getClass().getSimpleName());
	}

	/** Deletes an entity, recording its removal. */
	public static void remove(ModuleContext context, Object entity) {
		context.track("Removed", entity, null);
		XPersistence.getManager().remove(entity);
	}

	public static void delete(ModuleContext context) throws Exception {
		Object entity = context.getEntity();
		if (entity == null) return;
		remove(context, entity);
		XPersistence.getManager().flush();
		newRecord(context);
		context.addMessage("entity_deleted", entity.getClass().getSimpleName());
	}

}
