// Stands in for the FenreNor framework: the Mode controller, moving between list and detail.
package org.fenrenor.actions;

import org.fenrenor.web.*;

public class ModeActions {

	public static void list(ModuleContext context) {
		context.setMode("list");
	}

	public static void detail(ModuleContext context) {
		context.setMode("detail");
	}

}
