// Stands in for the FenreNor framework: creating and modifying, in a dialog, the entity that a reference of the detail points to.
package org.fenrenor.actions;

import java.util.*;

import org.fenrenor.jpa.*;
import org.fenrenor.model.*;
import org.fenrenor.web.*;

public class ReferenceActions {

	/** A dialog with a new entity for the reference of the argument reference. */
	public static void createNew(ModuleContext context) throws Exception {
		View dialog = showDialog(context, "NewCreation.saveNew");
		dialog.setEntity(dialog.getModelClass().getDeclaredConstructor().newInstance());
	}

	/** A dialog with the entity the reference points to. */
	public static void modify(ModuleContext context) throws Exception {
		String reference = context.getArgv("reference");
		Class<?> type = Beans.getType(context.getView().getModelClass(), reference);
		Object key = Beans.parse(context.getValue(reference + "." + Beans.getKeyName(type)), Beans.getType(type, Beans.getKeyName(type)));
		Object entity = key == null ? null : XPersistence.getManager().find(type, key);
		if (entity == null) return;
		showDialog(context, "Modification.update").setEntity(entity);
	}

	private static View showDialog(ModuleContext context, String action) {
		String reference = context.getArgv("reference");
		Class<?> type = Beans.getType(context.getView().getModelClass(), reference);
		View dialog = new View(MetaModule.forModel(type), "detail", Labels.get(reference), reference, action);
		dialog.setCloseAction("Dialog.close");
		context.showDialog(dialog);
		return dialog;
	}

	/** Saves the new entity, and the reference of the view below points to it. */
	public static void saveNew(ModuleContext context) throws Exception {
		View dialog = context.getView();
		Object entity = dialog.getModelClass().getDeclaredConstructor().newInstance();
		dialog.copyValuesTo(entity);
		XPersistence.getManager().persist(entity);
		XPersistence.getManager().flush();
		context.track("Created", entity, null);
		context.closeDialog();
		String keyName = Beans.getKeyName(entity.getClass());
		context.getValues().put(dialog.getCollection() + "." + keyName, Beans.format(Beans.get(entity, keyName)));
	}

	public static void update(ModuleContext context) throws Exception {
		View dialog = context.getView();
		Object entity = dialog.getEntity();
		Map<String, String []> changes = dialog.getChanges();
		dialog.copyValuesTo(entity);
		XPersistence.getManager().flush();
		context.track("Modified", entity, changes);
		context.closeDialog();
	}

}
