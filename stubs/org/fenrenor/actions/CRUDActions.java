// Stands in for the FenreNor framework: the CRUD controller, creating, saving and deleting the entity in detail.
package org.fenrenor.actions;

import org.fenrenor.jpa.*;
import org.fenrenor.web.*;

public class CRUDActions {

	public static void newRecord(ModuleContext context) {
		context.setEntity(null);
	}

	public static void save(ModuleContext context) throws Exception {
		Object entity = context.getEntity();
		boolean created = entity == null;
		if (created) entity = context.getMetaModule().getModelClass().getDeclaredConstructor().newInstance();
		context.copyValuesTo(entity);
		if (created) XPersistence.getManager().persist(entity);
		XPersistence.getManager().flush();
		context.setEntity(entity);
		context.addMessage(created ? "entity_created" : "entity_modified", context.getMetaModule().getModelName());
	}

	public static void delete(ModuleContext context) {
		Object entity = context.getEntity();
		if (entity == null) return;
		XPersistence.getManager().remove(entity);
		context.setEntity(null);
		context.addMessage("entity_deleted", context.getMetaModule().getModelName());
	}

}
