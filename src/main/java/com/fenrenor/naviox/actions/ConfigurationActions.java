package com.fenrenor.naviox.actions;

import org.fenrenor.web.*;

import com.fenrenor.naviox.model.*;

/** The Configuration module edits the only row of the configuration. */
public class ConfigurationActions {

	public static void init(ModuleContext context) {
		context.setEntity(Configuration.getInstance());
	}

}
