// Stands in for the FenreNor framework: the List controller, opening a row in detail, ordering, filtering and paging the list or a collection.
package org.fenrenor.actions;

import org.fenrenor.jpa.*;
import org.fenrenor.web.*;

public class ListActions {

	public static void viewDetail(ModuleContext context) {
		Object key = context.getView().getListKeys().get(Integer.parseInt(context.getArgv("row")));
		context.consult(XPersistence.getManager().find(context.getView().getModelClass(), key));
	}

	/** Orders the list, or the collection of the argument collection, by the property. */
	public static void orderBy(ModuleContext context) {
		String collection = context.getArgv("collection");
		if (collection == null) context.getView().orderBy(context.getArgv("property"));
		else context.getView().orderCollection(collection, context.getArgv("property"));
	}

	public static void goNextPage(ModuleContext context) {
		String table = getTable(context);
		context.getView().setPage(table, context.getView().getPage(table) + 1);
	}

	/** The argument page counts from 1. */
	public static void goPage(ModuleContext context) {
		context.getView().setPage(getTable(context), Integer.parseInt(context.getArgv("page")) - 1);
	}

	/** The list (""), or the collection of the argument collection. */
	private static String getTable(ModuleContext context) {
		String collection = context.getArgv("collection");
		return collection == null ? "" : collection;
	}

}
