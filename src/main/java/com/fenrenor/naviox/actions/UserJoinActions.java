package com.fenrenor.naviox.actions;

import org.fenrenor.jpa.*;
import org.fenrenor.web.*;

import com.fenrenor.naviox.model.*;
import com.fenrenor.naviox.web.*;

/**
 * The UserJoin module: a user shared among organizations joins the organization it enters, once, with
 * its role joined, and goes on to the module it asked for. The Index module of root goes to them.
 */
public class UserJoinActions {

	public static void join(ModuleContext context) {
		String schema = context.getOrganization().toUpperCase(), user = context.getUser();
		if (User.find(user) == null) {
			User.copyFromRoot(schema, user);
			XPersistence.getManager().createNativeQuery("INSERT INTO " + schema + ".OXUSERS_OXROLES (users_name, roles_name) SELECT ?, name FROM " + schema + ".OXROLES WHERE name = ?")
				.setParameter(1, user).setParameter(2, "joined").executeUpdate();
		}
		XPersistence.getManager().createNativeQuery("INSERT INTO PUBLIC.OXUSERS_OXORGANIZATIONS (User_name, organizations_id) SELECT ?, ? WHERE NOT EXISTS " +
			"(SELECT * FROM PUBLIC.OXUSERS_OXORGANIZATIONS WHERE User_name = ? AND organizations_id = ?)")
			.setParameter(1, user).setParameter(2, context.getOrganization()).setParameter(3, user).setParameter(4, context.getOrganization()).executeUpdate();
		String url = (String) context.getSession().getAttribute(ShellServlet.AFTER_JOIN);
		context.setURL(url != null ? url : context.getOrganizationPath());
	}

	/** Goes to the organization of a row of the Index. */
	public static void goOrganization(ModuleContext context) {
		Object organization = context.getView().getListKeys().get(Integer.parseInt(context.getArgv("row")));
		context.setURL(context.getOrganizationPath((String) organization));
	}

}
