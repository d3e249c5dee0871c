// Stands in for the FenreNor framework: moving in detail to the other entities of the list, and between the sections of the detail.
package org.fenrenor.actions;

import java.util.*;

import org.fenrenor.jpa.*;
import org.fenrenor.model.*;
import org.fenrenor.web.*;

public class NavigationActions {

	public static void previous(ModuleContext context) {
		move(context, -1);
	}

	public static void next(ModuleContext context) {
		move(context, 1);
	}

	/** Shows the entity before or after the one in detail, in the list's order. */
	private static void move(ModuleContext context, int step) {
		View view = context.getView();
		List<?> rows = view.createListQuery().getResultList();
		List<Object> keys = new ArrayList<>();
		for (Object row: rows) keys.add(Beans.get(row, Beans.getKeyName(row.getClass())));
		int index = keys.indexOf(view.getKey()) + step;
		if (index < 0 || index >= keys.size()) context.addError(step < 0 ? "at_first" : "at_last");
		else context.consult(XPersistence.getManager().find(view.getModelClass(), keys.get(index)));
	}

	public static void changeSection(ModuleContext context) {
		context.getView().setActiveSection(Integer.parseInt(context.getArgv("activeSection")));
	}

}
