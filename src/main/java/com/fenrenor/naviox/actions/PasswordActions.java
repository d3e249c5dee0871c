package com.fenrenor.naviox.actions;

import java.util.*;

import org.fenrenor.jpa.*;
import org.fenrenor.util.*;
import org.fenrenor.web.*;

import com.fenrenor.naviox.model.*;

/**
 * The modules that change passwords: ChangePassword (the signed-in user's own), RecoverPassword (a
 * recovering code mailed to the user) and RestorePassword (a new password with that code).
 */
public class PasswordActions {

	/** A change that was forced shows the whole menu again afterwards; on a phone, the page that showed it, its own. */
	public static void changePassword(ModuleContext context) {
		User user = User.find(context.getUser());
		Configuration configuration = Configuration.getInstance();
		if (!user.passwordMatches(context.getValue("currentPassword"))) {
			context.addError("passwords_not_match");
			return;
		}
		boolean forced = user.mustChangePassword(configuration);
		if (!setPassword(context, user, configuration.isRecentPasswordsNotAllowed())) return;
		if (forced && context.isPhone()) context.reloadPage();
		else if (forced) {
			context.addInfo("choose_module");
			context.setURL(context.getOrganizationPath() + "m/ChangePassword");
		}
		user.setForceChangePassword(false);
	}

	/** Sets newPassword, when it equals repeatNewPassword and follows the policies. */
	private static boolean setPassword(ModuleContext context, User user, boolean recentNotAllowed) {
		String password = context.getValue("newPassword");
		if (!Objects.equals(password, context.getValue("repeatNewPassword"))) {
			context.addError("passwords_not_match");
			return false;
		}
		if (!UserActions.isValidPassword(context, password)) return false;
		if (recentNotAllowed && user.isRecentPassword(password)) {
			context.addError("recent_password");
			return false;
		}
		user.setPassword(password);
		user.setPasswordRecoveringCode(null);
		context.addMessage("password_changed");
		return true;
	}

	/** Mails a recovering code to the user of the email; not to users of the directory (LDAP). */
	public static void recoverPassword(ModuleContext context) {
		User user = XPersistence.getManager().createQuery("from User u where lower(u.email) = lower(:email)", User.class)
			.setParameter("email", Objects.toString(context.getValue("email"), "").trim()).getResultList().stream().findFirst().orElse(null);
		if (user == null) {
			context.addError("email_not_found");
			return;
		}
		if (user.isAuthenticateWithLDAP()) {
			context.addError("user_not_eligible_to_change_password");
			return;
		}
		user.setPasswordRecoveringCode(UUID.randomUUID().toString().replace("-", ""));
		user.setPasswordRecoveringDate(new Date());
		Emails.send(user.getEmail(), XavaResources.getString("recover_password_subject"),
			XavaResources.getString("recover_password_content", context.getBaseURL() + context.getOrganizationPath() + "m/RestorePassword?rcvcd=" + user.getPasswordRecoveringCode()));
		context.addMessage("recover_password_sent");
	}

	/** The code of the page's URL (rcvcd) is valid once, and until the user signs in or the password changes. */
	public static void restorePassword(ModuleContext context) {
		String code = context.getPageParameter("rcvcd");
		User user = Is.emptyString(code) ? null : XPersistence.getManager().createQuery("from User u where u.passwordRecoveringCode = :code", User.class)
			.setParameter("code", code).getResultList().stream().findFirst().orElse(null);
		if (user == null || !user.isPasswordRecoveringCodeValid()) context.addError("recovering_code_not_valid");
		else setPassword(context, user, false);
	}

}
