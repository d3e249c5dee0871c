package com.fenrenor.naviox.actions;

import java.util.*;

import org.fenrenor.actions.*;
import org.fenrenor.web.*;

import com.fenrenor.naviox.model.*;

/** The User module: a user is saved only when its password and the repeated one match; a new user gets the role user. */
public class UserActions {

	public static void save(ModuleContext context) throws Exception {
		if (!Objects.equals(context.getValue("password"), context.getValue("repeatPassword"))) {
			context.addError("passwords_not_match");
			return;
		}
		boolean created = context.getEntity() == null;
		CRUDActions.save(context);
		if (created) ((User) context.getEntity()).getRoles().add(Role.find("user"));
	}

}
