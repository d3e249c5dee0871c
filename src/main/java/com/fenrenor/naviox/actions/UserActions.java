package com.fenrenor.naviox.actions;

import java.util.*;

import org.fenrenor.actions.*;
import org.fenrenor.util.*;
import org.fenrenor.web.*;

import com.fenrenor.naviox.model.*;

/** The User module: a user is saved only when its password and the repeated one match and follow the policies; a new user without roles gets the role user. */
public class UserActions {

	public static void save(ModuleContext context) throws Exception {
		if (!Objects.equals(context.getValue("password"), context.getValue("repeatPassword"))) {
			context.addError("passwords_not_match");
			return;
		}
		if (!Is.emptyString(context.getValue("password")) && !isValidPassword(context, context.getValue("password"))) return;
		boolean created = context.getEntity() == null;
		CRUDActions.save(context);
		User user = (User) context.getEntity();
		if (created && user != null && user.getRoles().isEmpty()) user.getRoles().add(Role.find("user"));
	}

	/** Whether the password follows the policies of the configuration; an error for each one it breaks otherwise. */
	public static boolean isValidPassword(ModuleContext context, String password) {
		Configuration configuration = Configuration.getInstance();
		boolean valid = true;
		if (configuration.isForceLetterAndNumbersInPassword() && !(password.matches(".*\\p{L}.*") && password.matches(".*\\d.*"))) {
			context.addError("password_letters_and_numbers");
			valid = false;
		}
		if (password.length() < configuration.getPasswordMinLength()) {
			context.addError("password_min_length", configuration.getPasswordMinLength());
			valid = false;
		}
		return valid;
	}

}
