package com.fenrenor.naviox.actions;

import java.util.*;

import org.fenrenor.jpa.*;
import org.fenrenor.util.*;
import org.fenrenor.web.*;

import com.fenrenor.naviox.model.*;
import com.fenrenor.naviox.web.*;

/** The SignIn module: signing in with user and password, then going to the module that asked for it. */
public class SignInActions {

	/** Sign up is offered where the configuration lets guests create accounts; with users shared among organizations no organization is asked. */
	public static void init(ModuleContext context) {
		Configuration configuration = Configuration.getInstance();
		if (!configuration.isGuestCanCreateAccount(context.getOrganization())) context.excludeAction("GoSignUp.signUp");
		if (configuration.isSharedUsersBetweenOrganizations()) context.getView().hideMember("organization.id");
	}

	/** Shows the sign-in form in place of the welcome text. */
	public static void start(ModuleContext context) {
	}

	public static void goSignUp(ModuleContext context) {
		context.setURL(context.getOrganizationPath() + "m/SignUp");
	}

	/** Signs in to the module's organization, or in root to the organization chosen in the form, and goes to the module it was asked for there. */
	public static void signIn(ModuleContext context) {
		String organization = context.getOrganization() != null ? context.getOrganization() : context.getValue("organization.id");
		if (Is.emptyString(organization)) organization = null;
		Organization found = organization == null ? null : Organization.find(organization);
		if (found != null && !found.isActive()) {
			context.addError("organization_deactivated");
			return;
		}
		Configuration configuration = Configuration.getInstance();
		boolean shared = configuration.isSharedUsersBetweenOrganizations();
		XPersistence.setDefaultSchema(shared ? null : organization); // Users shared among organizations are those of root
		User user = User.findToSignIn(context.getValue("user"), configuration);
		if (user != null && user.isActive() && user.isInactive(configuration)) {
			user.setActive(false);
			XPersistence.commit();
			context.addError("user_blocked");
			return;
		}
		if (user == null || !user.authenticate(context.getValue("password"), context.getRemoteAddress())) {
			refuse(context, user, configuration);
			return;
		}
		enter(context, user, organization, shared);
	}

	/**
	 * A failed sign in: a user that has failed as many times as the configuration allows is blocked,
	 * before that the user is told the attempts left, and the first time how to recover the
	 * password; but a user of the directory (LDAP) is told nothing else.
	 */
	private static void refuse(ModuleContext context, User user, Configuration configuration) {
		context.addError("unauthorized_user");
		if (user != null && user.isAuthenticateWithLDAP()) return;
		int limit = configuration.getLoginAttemptsBeforeLocking();
		if (user == null || !user.isActive() || limit == 0) {
			addForgotPassword(context);
			return;
		}
		int attempts = user.getFailedLoginAttempts() + 1;
		user.setFailedLoginAttempts(attempts < limit ? attempts : 0);
		if (attempts >= limit) {
			user.setActive(false);
			context.addError("user_blocked");
		}
		else if (attempts > 1) context.addError("remaining_attempts", limit - attempts);
		else addForgotPassword(context);
		XPersistence.commit();
	}

	private static void addForgotPassword(ModuleContext context) {
		context.addError("forgot_password", context.getOrganizationPath() + "m/RecoverPassword");
	}

	/**
	 * The user enters the organization: the sign in is recorded, and the user goes to the module it
	 * asked for there, or else to the organization's root, which shows the last module.
	 */
	public static void enter(ModuleContext context, User user, String organization) {
		enter(context, user, organization, Configuration.getInstance().isSharedUsersBetweenOrganizations());
	}

	/**
	 * A user shared among organizations goes to the module it asked for, or into the organization
	 * it came from (where its last module there opens), or else, and where it is deactivated, to the
	 * Index of its organizations.
	 */
	private static String getSharedUserURL(ModuleContext context, String url, String organization) {
		String home = context.getOrganizationPath(null);
		if (url != null && url.startsWith(home + "o/")) organization = url.substring(home.length() + 2).split("/")[0];
		else if (url != null) return url;
		if (Is.emptyString(organization) || isDeactivatedIn(context.getUser(), organization)) return home + "m/Index";
		return url != null ? url : context.getOrganizationPath(organization);
	}

	/** A user deactivated inside an organization still signs in to root. */
	private static boolean isDeactivatedIn(String user, String organization) {
		List<?> active = XPersistence.getManager().createNativeQuery("SELECT active FROM " + Organization.toId(organization).toUpperCase() + ".OXUSERS WHERE name = ?").setParameter(1, user).getResultList();
		return !active.isEmpty() && Boolean.FALSE.equals(active.get(0));
	}

	/** A user shared among organizations is signed in for all of them. */
	private static void enter(ModuleContext context, User user, String organization, boolean shared) {
		user.setLastLoginDate(new Date());
		user.setFailedLoginAttempts(0);
		user.setPasswordRecoveringCode(null);
		XPersistence.getManager().persist(new SessionRecord(user, context.getRemoteAddress()));
		context.setUser(user.getName(), shared ? ModuleContext.ALL_ORGANIZATIONS : organization);
		String asked = (String) context.getSession().getAttribute(ShellServlet.AFTER_SIGN_IN), url = asked, then = (String) context.getSession().getAttribute(ShellServlet.AFTER_SIGN_IN_ORGANIZATION);
		context.getSession().removeAttribute(ShellServlet.AFTER_SIGN_IN);
		context.getSession().removeAttribute(ShellServlet.AFTER_SIGN_IN_ORGANIZATION);
		String root = context.getOrganizationPath(organization);
		if (shared) url = getSharedUserURL(context, url, then != null ? then : organization);
		else if (url == null) url = root;
		else if (!Objects.equals(organization, context.getOrganization())) url = root + url.substring(context.getOrganizationPath().length());
		if ((asked == null || shared) && !context.isPhone() && user.mustChangePassword(Configuration.getInstance())) url = root + "m/ChangePassword"; // Else what was asked shows ChangePassword in its place
		context.getSession().setAttribute(ShellServlet.SIGN_IN_LANDING, url);
		context.setURL(url);
	}

}
