package com.fenrenor.naviox.actions;

import org.fenrenor.web.*;

import com.fenrenor.naviox.model.*;

/** The signed-in user subscribes to, or unsubscribes from, the mails about the changes of the module's records. */
public class EmailNotificationsActions {

	public static void subscribe(ModuleContext context) {
		EmailSubscription.subscribe(context.getUser(), context.getModule(), true);
		context.addMessage("email_notifications_subscribed");
	}

	public static void unsubscribe(ModuleContext context) {
		EmailSubscription.subscribe(context.getUser(), context.getModule(), false);
		context.addMessage("email_notifications_unsubscribed");
	}

}
