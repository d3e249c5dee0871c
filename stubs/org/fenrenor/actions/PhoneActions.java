// Stands in for the FenreNor framework: the actions of the phones: their list ordered by a property either way and showing more of its rows, and a value changed in the detail.
package org.fenrenor.actions;

import org.fenrenor.web.*;

public class PhoneActions {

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

	/** The member of the argument member took a new value. */
	public static void change(ModuleContext context) throws Exception {
		context.changed(context.getArgv("member"));
	}

}
