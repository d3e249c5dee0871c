// Stands in for the FenreNor framework: the Collection controller, adding, creating, editing, removing and moving the elements of a collection in detail.
package org.fenrenor.actions;

import java.util.*;

import javax.persistence.*;

import org.fenrenor.jpa.*;
import org.fenrenor.model.*;
import org.fenrenor.util.*;
import org.fenrenor.web.*;

public class CollectionActions {

	/**
	 * A dialog with the entities of the elements' class, to choose those to add: all for a
	 * one-to-many collection, those not in it yet for a many-to-many one.
	 */
	public static void add(ModuleContext context) {
		String collection = getCollection(context);
		List<Object> keys = new ArrayList<>();
		boolean oneToMany = Beans.getAnnotation(context.getView().getModelClass(), collection, OneToMany.class) != null;
		for (Object element: oneToMany ? Collections.emptyList() : context.getView().getElements(collection)) keys.add(Beans.get(element, Beans.getKeyName(element.getClass())));
		showAddDialog(context, collection, context.getView().getMetaModule().getCollectionModule(collection), "AddToCollection.add", keys);
	}

	/** A dialog listing the entities of a module but those of excludedKeys, whose chosen rows addAction adds to the collection. */
	public static void showAddDialog(ModuleContext context, String collection, MetaModule entities, String addAction, Collection<Object> excludedKeys) {
		View dialog = new View(entities, "list", XavaResources.getString("add_elements", Labels.get(collection)), collection, addAction);
		dialog.setExcludedKeys(excludedKeys);
		context.showDialog(dialog);
	}

	/** Adds the entities chosen in the dialog to its collection, saving first the entity that holds it when it is new. */
	public static void addSelected(ModuleContext context) throws Exception {
		List<Object> chosen = getChosenKeys(context);
		View dialog = context.getView();
		context.closeDialog();
		List<Object> elements = new ArrayList<>();
		for (Object key: chosen) elements.add(XPersistence.getManager().find(dialog.getModelClass(), key));
		if (context.getEntity() == null) context.getView().getPendingElements().put(dialog.getCollection(), elements);
		else addElements(context.getEntity(), dialog.getCollection(), elements);
		if (!saveIfNew(context)) return;
		XPersistence.getManager().flush();
		addAddedMessage(context, chosen.size(), dialog.getCollection());
	}

	/** Adds entities to a collection, each once; those of a one-to-many collection get the owner. */
	public static void addElements(Object owner, String collection, List<Object> elements) throws Exception {
		OneToMany oneToMany = Beans.getAnnotation(owner.getClass(), collection, OneToMany.class);
		for (Object element: elements) {
			if (oneToMany != null) Beans.setValue(element, oneToMany.mappedBy(), owner);
			if (!getCollection(owner, collection).contains(element)) getCollection(owner, collection).add(element);
		}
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
		newElement(context, collection, getSaveAction(context, collection));
	}

	/** A dialog with a new element of the collection, that the action saves. */
	public static void newElement(ModuleContext context, String collection, String saveAction) throws Exception {
		View dialog = showElementDialog(context, collection, saveAction);
		dialog.setEntity(dialog.getModelClass().getDeclaredConstructor().newInstance());
	}

	/** A dialog with an element of the collection; consulting it is recorded as the element's. */
	public static void edit(ModuleContext context) throws Exception {
		String collection = getCollection(context);
		Object element = context.getView().getElements(collection).get(Integer.parseInt(context.getArgv("row")));
		context.track("Consulted", element, null);
		showElementDialog(context, collection, getSaveAction(context, collection));
		context.consult(element);
	}

	/** A dialog that only shows an element of the collection. */
	public static void view(ModuleContext context) throws Exception {
		edit(context);
		context.getView().setReadOnly(true);
	}

	/** Removes the element of the dialog from its collection. */
	public static void remove(ModuleContext context) throws Exception {
		Object element = context.getEntity();
		String collection = context.getView().getCollection();
		context.closeDialog();
		if (element != null) removeElements(context, collection, Collections.singletonList(element));
	}

	/** The action that saves the elements of a collection: its hint save, or Collection.save. */
	private static String getSaveAction(ModuleContext context, String collection) {
		return context.getView().getHint(collection, "save", "Collection.save");
	}

	private static View showElementDialog(ModuleContext context, String collection, String saveAction) {
		View dialog = new View(context.getView().getMetaModule().getCollectionModule(collection), "detail", Labels.get(collection), collection, saveAction);
		context.showDialog(dialog);
		return dialog;
	}

	/** Saves the element of the dialog; a new one gets the entity that holds the collection as its owner. */
	public static void save(ModuleContext context) throws Exception {
		View dialog = context.getView();
		Object element = dialog.getEntity();
		boolean created = element == null;
		if (created) element = dialog.getModelClass().getDeclaredConstructor().newInstance();
		Map<String, String []> changes = dialog.getChanges();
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
		if (created) context.addMessage("entity_created", element.getClass().getSimpleName());
		context.getView().recalculate(); // The owner's calculated members follow its elements
	}

	/** Saves the element of the dialog, and goes on in the dialog with a new one. */
	public static void saveAndStay(ModuleContext context) throws Exception {
		View dialog = context.getView();
		save(context);
		if (!context.hasErrors()) newElement(context, dialog.getCollection(), dialog.getAction());
	}

	public static void close(ModuleContext context) {
		context.closeDialog();
	}

	/** Removes the chosen elements from the collection; the owned ones are deleted. */
	public static void removeSelected(ModuleContext context) throws Exception {
		removeElements(context, getCollection(context), getSelectedElements(context));
	}

	/** The elements chosen in the collection of the action. */
	public static List<Object> getSelectedElements(ModuleContext context) {
		String collection = getCollection(context);
		List<Object> elements = context.getView().getElements(collection), chosen = new ArrayList<>();
		for (int row: context.getSelectedRows(collection)) chosen.add(elements.get(row));
		return chosen;
	}

	private static void removeElements(ModuleContext context, String collection, List<Object> elements) throws Exception {
		Object owner = context.getEntity();
		OneToMany oneToMany = Beans.getAnnotation(owner.getClass(), collection, OneToMany.class);
		for (Object element: elements) {
			getCollection(owner, collection).remove(element);
			if (isOwned(owner.getClass(), collection)) CRUDActions.remove(context, element);
			else if (oneToMany != null) Beans.setValue(element, oneToMany.mappedBy(), null);
		}
		XPersistence.getManager().flush();
		context.getView().recalculate();
	}

	private static final String CLIPBOARD = "xava.collectionClipboard";

	/** Keeps the chosen elements of the collection, to move them with paste. */
	public static void cut(ModuleContext context) {
		List<Object> keys = new ArrayList<>();
		for (Object element: getSelectedElements(context)) keys.add(Beans.get(element, Beans.getKeyName(element.getClass())));
		context.getSession().setAttribute(CLIPBOARD, keys);
		context.addMessage("elements_cut", keys.size());
	}

	/** Moves the elements cut to the collection of the entity in detail. */
	@SuppressWarnings("unchecked")
	public static void paste(ModuleContext context) throws Exception {
		String collection = getCollection(context);
		List<Object> keys = (List<Object>) context.getSession().getAttribute(CLIPBOARD);
		if (keys == null || !saveIfNew(context)) return;
		Object owner = context.getEntity();
		List<Object> elements = new ArrayList<>();
		for (Object key: keys) {
			Object element = XPersistence.getManager().find(Beans.getElementType(owner.getClass(), collection), key);
			if (element != null) elements.add(element);
		}
		addElements(owner, collection, elements);
		XPersistence.getManager().flush();
		context.getSession().removeAttribute(CLIPBOARD);
		addAddedMessage(context, keys.size(), collection);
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

	/** The collection the action works on: that of the dialog, or the one in the argument viewObject=xava_view_[section{N}_]{collection}. */
	public static String getCollection(ModuleContext context) {
		String viewObject = context.getArgv("viewObject");
		return viewObject != null ? viewObject.replaceFirst("^xava_view_(section\\d+_)?", "") : context.getView().getCollection();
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
