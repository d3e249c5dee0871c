// Stands in for the FenreNor framework: the list of the phones, ordered by a property either way, and showing more of its rows.
package org.fenrenor.actions;

import org.fenrenor.web.*;

public class PhoneListActions {

	public static void orderByAscending(ModuleContext context) {
		context.getView().orderBy(context.getArgv("property"), false);
	}

	public static void orderByDescending(ModuleContext context) {
		context.getView().orderBy(context.getArgv("property"), true);
	}

	/** The list shows as many rows as the argument rowCount. */
	public static void setPageRowCount(ModuleContext context) {
		context.setPhoneRows(Integer.parseInt(context.getArgv("rowCount")));
	}

}
