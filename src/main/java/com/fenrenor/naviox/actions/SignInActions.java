package com.fenrenor.naviox.actions;

import javax.persistence.*;

import org.fenrenor.web.*;

import com.fenrenor.naviox.model.*;
import com.fenrenor.naviox.web.*;

/** The SignIn module: signing in with user and password, then going to the module that asked for it. */
public class SignInActions {

	/** Shows the sign-in form in place of the welcome text. */
	public static void start(ModuleContext context) {
	}

	public static void signIn(ModuleContext context) {
		User user;
		try {
			user = User.find(context.getValue("user"));
		}
		catch (NoResultException ex) {
			user = null;
		}
		if (user == null || !user.passwordMatches(context.getValue("password"))) {
			context.addError("unauthorized_user");
			return;
		}
		context.setUser(user.getName());
		String url = (String) context.getSession().getAttribute(ShellServlet.AFTER_SIGN_IN);
		context.getSession().removeAttribute(ShellServlet.AFTER_SIGN_IN);
		context.setURL(url != null ? url : context.getOrganizationPath() + "m/FirstSteps");
	}

}
