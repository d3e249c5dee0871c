package com.fenrenor.naviox.actions;

import java.util.*;

import org.fenrenor.jpa.*;
import org.fenrenor.util.*;
import org.fenrenor.web.*;

import com.fenrenor.naviox.model.*;
import com.fenrenor.naviox.web.*;

/** The SignIn module: signing in with user and password, then going to the module that asked for it. */
public class SignInActions {

	/** Shows the sign-in form in place of the welcome text. */
	public static void start(ModuleContext context) {
	}

	/** Signs in to the module's organization, or in root to the organization chosen in the form, and goes to the module it was asked for there. */
	public static void signIn(ModuleContext context) {
		String organization = context.getOrganization() != null ? context.getOrganization() : context.getValue("organization.id");
		if (Is.emptyString(organization)) organization = null;
		XPersistence.setDefaultSchema(organization);
		User user = User.find(context.getValue("user"));
		if (user == null || !user.authenticate(context.getValue("password"), context.getRemoteAddress())) {
			context.addError("unauthorized_user");
			return;
		}
		user.setLastLoginDate(new Date());
		XPersistence.getManager().persist(new SessionRecord(user, context.getRemoteAddress()));
		context.setUser(user.getName(), organization);
		String url = (String) context.getSession().getAttribute(ShellServlet.AFTER_SIGN_IN);
		context.getSession().removeAttribute(ShellServlet.AFTER_SIGN_IN);
		String root = context.getOrganizationPath(organization);
		if (url == null) url = root + "m/FirstSteps";
		else if (!Objects.equals(organization, context.getOrganization())) url = root + url.substring(context.getOrganizationPath().length());
		context.setURL(url);
	}

}
