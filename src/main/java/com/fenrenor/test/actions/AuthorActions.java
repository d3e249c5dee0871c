/*
 * Messages about the authors chosen in a collection of the Author module: hello and bye name them
 * through getNames, which reads the name property of each selected element, and onSelect lists the
 * chosen row numbers with the simple name of the view's model class.
 */
package com.fenrenor.test.actions;

import java.util.*;

import org.fenrenor.actions.*;
import org.fenrenor.model.*;
import org.fenrenor.web.*;

/** Actions of the Author module on the authors chosen in a collection. */
public class AuthorActions {

	public static void hello(ModuleContext context) {
		context.addMessage("author_hello", getNames(context));
	}

	public static void bye(ModuleContext context) {
		context.addMessage("author_bye", getNames(context));
	}

	/** Tells the rows chosen in the collection. */
	public static void onSelect(ModuleContext context) {
		StringJoiner rows = new StringJoiner(", ");
		for (int row: context.getSelectedRows(CollectionActions.getCollection(context))) rows.add(String.valueOf(row));
		context.addMessage("rows_selected", rows.toString(), context.getView().getModelClass().getSimpleName());
	}

	private static String getNames(ModuleContext context) {
		StringJoiner names = new StringJoiner(", ");
		// Names are joined with a comma and a space in the order given; with no element selected
		// the text is empty.
		for (Object author: CollectionActions.getSelectedElements(context)) names.add((String) Beans.get(author, "name"));
		return names.toString();
	}

}
