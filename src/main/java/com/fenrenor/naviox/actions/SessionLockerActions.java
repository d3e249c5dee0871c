package com.fenrenor.naviox.actions;

import org.fenrenor.model.*;
import org.fenrenor.web.*;

import com.fenrenor.naviox.model.*;

/**
 * Locks the session after the time without use of the configuration: the module is covered by a
 * dialog that only the user's password removes. The next time the session ends instead.
 */
public class SessionLockerActions {

	private static final String LOCKED = "naviox.sessionLocked";

	public static void lock(ModuleContext context) {
		if (context.getUser() == null) return;
		if (context.getSession().getAttribute(LOCKED) != null) {
			context.getSession().invalidate();
			return;
		}
		context.getSession().setAttribute(LOCKED, true);
		context.showDialog(new View(MetaModule.get("SessionLocker"), "detail", Labels.get("session_locked"), null, "SessionLocker.unlock"));
	}

	public static void unlock(ModuleContext context) {
		if (User.find(context.getUser()).passwordMatches(context.getValue("password"))) context.closeDialog();
		else context.addError("invalid_password");
	}

}
