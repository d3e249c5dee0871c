package com.fenrenor.naviox.actions;

import java.util.*;

import org.fenrenor.actions.*;
import org.fenrenor.jpa.*;
import org.fenrenor.model.*;
import org.fenrenor.web.*;

import com.fenrenor.naviox.model.*;
import com.fenrenor.naviox.model.Module;

/** The Role module: the rights of the role are added by choosing modules. */
public class RoleActions {

	/** A dialog with the modules the role has no rights on yet. */
	public static void addModulesRights(ModuleContext context) {
		List<Object> modules = new ArrayList<>();
		Role role = (Role) context.getEntity();
		if (role != null) for (ModuleRights rights: role.getModulesRights()) modules.add(rights.getModule().getName());
		CollectionActions.showAddDialog(context, "modulesRights", MetaModule.forModel(Module.class), "AddToModulesRights.add", modules);
	}

	/** Gives the role rights on each module chosen in the dialog. */
	public static void add(ModuleContext context) throws Exception {
		List<Object> modules = CollectionActions.getChosenKeys(context);
		context.closeDialog();
		if (!CollectionActions.saveIfNew(context)) return;
		Role role = (Role) context.getEntity();
		for (Object module: modules) role.addModule(Module.find((String) module));
		XPersistence.getManager().flush();
		CollectionActions.addAddedMessage(context, modules.size(), "modulesRights");
	}

}
