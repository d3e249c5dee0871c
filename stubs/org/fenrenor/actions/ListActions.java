// Stands in for the FenreNor framework: the List controller, opening a row in detail and ordering by a column.
package org.fenrenor.actions;

import org.fenrenor.jpa.*;
import org.fenrenor.web.*;

public class ListActions {

	public static void viewDetail(ModuleContext context) {
		Object key = context.getListKeys().get(Integer.parseInt(context.getArgv("row")));
		context.setEntity(XPersistence.getManager().find(context.getMetaModule().getModelClass(), key));
	}

	public static void orderBy(ModuleContext context) {
		context.orderBy(context.getArgv("property"));
	}

}
