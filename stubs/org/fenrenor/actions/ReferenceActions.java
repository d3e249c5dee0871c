// Stands in for the FenreNor framework: searching, creating and modifying, in a dialog, the entity that a reference of the detail points to.
package org.fenrenor.actions;

import java.util.*;

import org.fenrenor.jpa.*;
import org.fenrenor.model.*;
import org.fenrenor.web.*;

public class ReferenceActions {

	/**
	 * A dialog with a new entity for the reference of the argument reference (or keyProperty, the
	 * path of its key: "customer.", "author").
	 */
	public static void createNew(ModuleContext context) throws Exception {
		View dialog = showDialog(context, "detail", "NewCreation.saveNew");
		dialog.setEntity(dialog.getModelClass().getDeclaredConstructor().newInstance());
	}

	/** A dialog with the entity the reference points to. */
	public static void modify(ModuleContext context) throws Exception {
		String reference = getReference(context);
		Class<?> type = Beans.getType(context.getView().getModelClass(), reference);
		Object key = Beans.parse(context.getValue(reference + "." + Beans.getKeyName(type)), Beans.getType(type, Beans.getKeyName(type)));
		Object entity = key == null ? null : XPersistence.getManager().find(type, key);
		if (entity == null) return;
		showDialog(context, "detail", "Modification.update").setEntity(entity);
	}

	/** A dialog with the list of the entities that the reference can point to, to choose one. */
	public static void search(ModuleContext context) {
		showDialog(context, "list", "ReferenceSearch.choose");
	}

	/** The reference points to the entity of the row chosen, or else checked, in the list of the dialog. */
	public static void choose(ModuleContext context) throws Exception {
		List<Object> keys = CollectionActions.getChosenKeys(context);
		View dialog = context.getView();
		context.closeDialog();
		if (!keys.isEmpty()) setReference(context, dialog, keys.get(0));
	}

	private static String getReference(ModuleContext context) {
		String reference = context.getArgv("reference");
		return reference != null ? reference : context.getArgv("keyProperty").split("\\.")[0];
	}

	/** A dialog over the view on the entities of the reference, closed by Dialog.close, or on the phones by {Controller}.cancel. */
	private static View showDialog(ModuleContext context, String mode, String action) {
		String reference = getReference(context);
		Class<?> type = Beans.getType(context.getView().getModelClass(), reference);
		View dialog = new View(MetaModule.forModel(type), mode, Labels.get(reference), reference, action);
		dialog.setCloseAction(context.isPhone() ? action.replaceFirst("\\..*", ".cancel") : "Dialog.close");
		context.showDialog(dialog);
		return dialog;
	}

	/** The reference of the view under the dialog points to the entity of that key. */
	private static void setReference(ModuleContext context, View dialog, Object key) throws Exception {
		String member = dialog.getCollection() + "." + Beans.getKeyName(dialog.getModelClass());
		context.getValues().put(member, Beans.format(key));
		context.changed(member);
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
		setReference(context, dialog, Beans.get(entity, Beans.getKeyName(entity.getClass())));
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
