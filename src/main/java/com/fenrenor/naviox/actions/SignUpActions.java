package com.fenrenor.naviox.actions;

import java.util.*;

import org.fenrenor.jpa.*;
import org.fenrenor.web.*;

import com.fenrenor.naviox.model.*;

/** The SignUp module: guests create their own account, where the configuration lets them, and are signed in with it. */
public class SignUpActions {

	private static final int NAME_LENGTH = 30;

	/** The form as the configuration says: none when guests can't sign up, the email as user name, the privacy policy to accept. */
	public static void init(ModuleContext context) {
		Configuration configuration = Configuration.getInstance();
		View view = context.getView();
		if (!configuration.isGuestCanCreateAccount(context.getOrganization())) {
			for (String [] member: view.getMembers()) view.hideMember(member[0]);
			context.excludeAction("SignUp.signUp");
		}
		if (!configuration.isPrivacyPolicyOnSignUp()) view.hideMember("privacyPolicy");
		if (configuration.isUseEmailAsUserName()) view.setLabel("userName", Labels.get("email"));
	}

	public static void signUp(ModuleContext context) {
		Configuration configuration = Configuration.getInstance();
		String name = Objects.toString(context.getValue("userName"), "").trim(), email = null;
		if (configuration.isUseEmailAsUserName()) {
			if (!name.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
				context.addError("email_not_valid");
				return;
			}
			email = name;
			if (name.length() > NAME_LENGTH) name = name.substring(0, NAME_LENGTH - 3) + "...";
		}
		else if (name.length() > NAME_LENGTH) {
			context.addError("user_name_too_long", NAME_LENGTH);
			return;
		}
		String password = context.getValue("password");
		if (User.findToSignIn(email != null ? email : name, configuration) != null || User.findToSignIn(name, configuration) != null) context.addError("user_name_in_use");
		else if (!Objects.equals(password, context.getValue("repeatPassword"))) context.addError("passwords_not_match");
		else if (configuration.isPrivacyPolicyOnSignUp() && !"true".equals(context.getValue("privacyPolicy"))) context.addError("privacy_policy_not_accepted");
		if (context.hasErrors() || !UserActions.isValidPassword(context, password)) return;
		if (configuration.isSharedUsersBetweenOrganizations()) XPersistence.setDefaultSchema(null); // Users shared among organizations are those of root
		User user = new User();
		user.setName(name);
		user.setEmail(email);
		user.setPassword(password);
		if (configuration.isPrivacyPolicyOnSignUp()) user.setPrivacyPolicyAcceptanceDate(new Date());
		user.getRoles().add(Role.findSelfSignUpRole());
		XPersistence.getManager().persist(user);
		SignInActions.enter(context, user, context.getOrganization());
	}

}
