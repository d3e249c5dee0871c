// Stands in for the FenreNor framework: the List controller, opening a row in detail, ordering by a column and filtering.
package org.fenrenor.actions;

import org.fenrenor.jpa.*;
import org.fenrenor.web.*;

public class ListActions {

	public static void viewDetail(ModuleContext context) {
		Object key = context.getView().getListKeys().get(Integer.parseInt(context.getArgv("row")));
		context.consult(XPersistence.getManager().find(context.getView().getModelClass(), key));
	}

	public static void orderBy(ModuleContext context) {
		context.getView().orderBy(context.getArgv("property"));
	}

	/** The list is shown again with the conditions that came with the request. */
	public static void filter(ModuleContext context) {
	}

}
