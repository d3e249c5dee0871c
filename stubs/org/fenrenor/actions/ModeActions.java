// Stands in for the FenreNor framework: the Mode controller, moving between list and detail.
package org.fenrenor.actions;

import java.util.*;

import org.fenrenor.web.*;

public class ModeActions {

	public static void list(ModuleContext context) {
		context.setMode("list");
	}

	/** The detail of the first entity of the list, in the list's order. */
	public static void detailAndFirst(ModuleContext context) {
		List<?> first = context.getView().createListQuery().setMaxResults(1).getResultList();
		if (first.isEmpty()) context.setMode("detail");
		else context.consult(first.get(0));
	}

}
