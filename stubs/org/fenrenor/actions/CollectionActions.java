// Stands in for the FenreNor framework: the Collection controller, adding, creating, editing, removing and moving the elements of a collection in detail.
package org.fenrenor.actions;

import java.util.*;

import javax.persistence.*;

import org.fenrenor.jpa.*;
import org.fenrenor.model.*;
import org.fenrenor.util.*;
import org.fenrenor.web.*;

public class CollectionActions {

	/** A dialog with the entities of the elements' class, to choose those to add. */
	public static void add(ModuleContext context) {
		String collection = getCollection(context);
		showAddDialog(context, collection, context.getView().getMetaModule().getCollectionModule(collection), "AddToCollection.add");
	}

	/** A dialog listing the entities of a module, whose chosen rows addAction adds to the collection. */
	public static void showAddDialog(ModuleContext context, String collection, MetaModule entities, String addAction) {
		context.showDialog(new View(entities, "list", XavaResources.getString("add_elements", Labels.get(collection)), collection, addAction));
	}

	/** Adds the entities chosen in the dialog to its collection, saving first the entity that holds it when it is new. */
	public static void addSelected(ModuleContext context) throws Exception {
		List<Object> chosen = getChosenKeys(context);
		View dialog = context.getView();
		context.closeDialog();
		if (!saveIfNew(context)) return;
		Object owner = context.getEntity();
		Collection<Object> elements = getCollection(owner, dialog.getCollection());
		OneToMany oneToMany = Beans.getAnnotation(owner.getClass(), dialog.getCollection(), OneToMany.class);
		for (Object key: chosen) {
			Object element = XPersistence.getManager().find(dialog.getModelClass(), key);
			if (oneToMany != null) Beans.setValue(element, oneToMany.mappedBy(), owner);
			if (!elements.contains(element)) elements.add(element);
		}
		XPersistence.getManager().flush();
		addAddedMessage(context, chosen.size(), dialog.getCollection());
	}

	/** The keys of the rows chosen in an add dialog. */
	public static List<Object> getChosenKeys(ModuleContext context) {
		List<Object> keys = new ArrayList<>();
		for (int row: context.getSelectedRows("")) keys.add(context.getView().getListKeys().get(row));
		return keys;
	}

	public static void addAddedMessage(ModuleContext context, int count, String collection) {
		context.addMessage("elements_added", count, Labels.get(collection), context.getView().getModelClass().getSimpleName());
	}

	/** A dialog with a new element of the collection. */
	public static void newElement(ModuleContext context) throws Exception {
		String collection = getCollection(context);
		View dialog = showElementDialog(context, collection);
		dialog.setEntity(dialog.getModelClass().getDeclaredConstructor().newInstance());
	}

	/** A dialog with an element of the collection; consulting it is recorded as the element's. */
	public static void edit(ModuleContext context) throws Exception {
		String collection = getCollection(context);
		Object element = getElements(context.getEntity(), collection).get(Integer.parseInt(context.getArgv("row")));
		context.track("Consulted", element, null);
		showElementDialog(context, collection);
		context.consult(element);
	}

	private static View showElementDialog(ModuleContext context, String collection) {
		MetaModule parent = context.getView().getMetaModule();
		View dialog = new View(parent.getCollectionModule(collection), "detail", Labels.get(collection), collection, parent.getHint(collection, "save", "Collection.save"));
		context.showDialog(dialog);
		return dialog;
	}

	/** Saves the element of the dialog; a new one gets the entity that holds the collection as its owner. */
	public static void save(ModuleContext context) throws Exception {
		View dialog = context.getView();
		Object element = dialog.getEntity();
		boolean created = element == null;
		if (created) element = dialog.getModelClass().getDeclaredConstructor().newInstance();
		String changes = dialog.getChanges();
		dialog.copyValuesTo(element);
		context.closeDialog();
		if (!saveIfNew(context)) return;
		Object owner = context.getEntity();
		if (created) {
			OneToMany oneToMany = Beans.getAnnotation(owner.getClass(), dialog.getCollection(), OneToMany.class);
			if (oneToMany != null && !oneToMany.mappedBy().isEmpty()) Beans.setValue(element, oneToMany.mappedBy(), owner);
			XPersistence.getManager().persist(element);
			getCollection(owner, dialog.getCollection()).add(element);
		}
		XPersistence.getManager().flush();
		context.track(created ? "Created" : "Modified", element, created ? null : changes);
	}

	public static void close(ModuleContext context) {
		context.closeDialog();
	}

	/** Removes the chosen elements from the collection; the owned ones are deleted. */
	public static void removeSelected(ModuleContext context) throws Exception {
		String collection = getCollection(context);
		Object owner = context.getEntity();
		List<Object> elements = getElements(owner, collection);
		OneToMany oneToMany = Beans.getAnnotation(owner.getClass(), collection, OneToMany.class);
		for (int row: context.getSelectedRows(collection)) {
			Object element = elements.get(row);
			getCollection(owner, collection).remove(element);
			if (isOwned(owner.getClass(), collection)) {
				context.track("Removed", element, null);
				XPersistence.getManager().remove(element);
			}
			else if (oneToMany != null) Beans.setValue(element, oneToMany.mappedBy(), null);
		}
		XPersistence.getManager().flush();
	}

	/** The elements of the collection belong to its owner: created, edited and deleted with it (a one-to-many collection with cascade). */
	public static boolean isOwned(Class<?> owner, String collection) {
		OneToMany oneToMany = Beans.getAnnotation(owner, collection, OneToMany.class);
		return oneToMany != null && oneToMany.cascade().length > 0;
	}

	/** Moves an element of an ordered collection to another position; an @OrderBy property is renumbered. */
	@SuppressWarnings("unchecked")
	public static void moveRow(ModuleContext context) throws Exception {
		String collection = getCollection(context);
		Object owner = context.getEntity();
		List<Object> elements = (List<Object>) Beans.get(owner, collection);
		elements.add(Integer.parseInt(context.getArgv("to")), elements.remove(Integer.parseInt(context.getArgv("from"))));
		OrderBy orderBy = Beans.getAnnotation(owner.getClass(), collection, OrderBy.class);
		if (orderBy != null) for (int i = 0; i < elements.size(); i++) Beans.setValue(elements.get(i), orderBy.value(), i);
		XPersistence.getManager().flush();
	}

	/** Saves the entity of the current view with its module's save action when it is new; false when that fails. */
	public static boolean saveIfNew(ModuleContext context) throws Exception {
		if (context.getEntity() == null) context.execute(context.getView().getMetaModule().getSaveAction(), null);
		return !context.hasErrors() && context.getEntity() != null;
	}

	/** The collection the action works on: that of the dialog, or the one in the argument viewObject=xava_view_{collection}. */
	private static String getCollection(ModuleContext context) {
		String viewObject = context.getArgv("viewObject");
		return viewObject != null ? viewObject.replaceFirst("^xava_view_", "") : context.getView().getCollection();
	}

	@SuppressWarnings("unchecked")
	private static Collection<Object> getCollection(Object owner, String collection) {
		return (Collection<Object>) Beans.get(owner, collection);
	}

	/** The elements of a collection, in their order; none for a new entity. */
	public static List<Object> getElements(Object owner, String collection) {
		return owner == null ? new ArrayList<>() : new ArrayList<>(getCollection(owner, collection));
	}

}
