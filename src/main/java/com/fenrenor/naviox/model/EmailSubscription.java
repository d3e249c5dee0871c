/*
 * Keeps one row for each user and module whose changes that user wants mailed. subscribe replaces
 * the rows of a user and module pair. notify finds the rows of the context's module and mails each
 * subscriber that has an email. Each mail lists only the members that subscriber's own
 * restrictions do not hide.
 */
package com.fenrenor.naviox.model;

import java.util.*;

import javax.persistence.*;

import org.fenrenor.jpa.*;
import org.fenrenor.model.*;
import org.fenrenor.util.*;
import org.fenrenor.web.*;
import org.hibernate.annotations.GenericGenerator;

/** A user that gets a mail for each change of the records of a module. */
@Entity
@Table(name="OXEMAILSUBSCRIPTIONS")
public class EmailSubscription {

	@Id @GeneratedValue(generator="uuid") @GenericGenerator(name="uuid", strategy="uuid") @Column(length=32)
	private String oid;

	@Column(name="userName", length=30)
	private String user;

	@Column(length=100)
	private String module;

	public static List<EmailSubscription> findByModule(String module) {
		return XPersistence.getManager().createQuery("from EmailSubscription s where s.module = :module", EmailSubscription.class)
			.setParameter("module", module).getResultList();
	}

	public static void subscribe(String user, String module, boolean subscribed) {
		List<EmailSubscription> found = XPersistence.getManager().createQuery("from EmailSubscription s where s.user = :user and s.module = :module", EmailSubscription.class)
			.setParameter("user", user).setParameter("module", module).getResultList();
		// Every existing row of the pair goes first. Subscribing twice leaves one row, and
		// unsubscribing clears duplicates too.
		found.forEach(XPersistence.getManager()::remove);
		if (!subscribed) return;
		EmailSubscription subscription = new EmailSubscription();
		subscription.user = user;
		subscription.module = module;
		XPersistence.getManager().persist(subscription);
	}

	/**
	 * Mails a change of an entity through a module to its subscribers: "MODIFIED" with who, where
	 * and a link to the record, and the changes of the members that the subscriber may see.
	 */
	public static void notify(ModuleContext context, String access, Object entity, Map<String, String []> changes) {
		// A consultation changes nothing, so it mails no one.
		if ("Consulted".equals(access)) return;
		// The record key is formatted once and used in the detail link of every mail.
		String key = Beans.format(Beans.get(entity, Beans.getKeyName(entity.getClass())));
		for (EmailSubscription subscription: findByModule(context.getModule())) {
			User subscriber = User.find(subscription.user);
			if (subscriber == null || Is.emptyString(subscriber.getEmail())) continue;
			// Restrictions are read for each subscriber, because each has their own roles.
			Restrictions restrictions = ModuleRights.getRestrictions(subscription.user, context.getModule());
			StringBuilder list = new StringBuilder("<ul>");
			// With null changes the list is just "<ul></ul>".
			if (changes != null) changes.forEach((member, change) -> {
				// For {"vat": ["VAT", "10", "21"]} this appends <li
				// data-property='vat'><b>VAT</b>: 10 --> 21</li>.
				if (!restrictions.isHidden(member)) list.append("<li data-property='").append(member).append("'><b>").append(change[0]).append("</b>: ").append(change[1]).append(" --> ").append(change[2]).append("</li>");
			});
			// The subject is the access in capitals, so "Modified" gives "MODIFIED". The link
			// opens the record in detail mode, ending in "m/<module>?detail=<key>".
			Emails.send(subscriber.getEmail(), access.toUpperCase(), XavaResources.getString("email_notification", context.getUser(), ModuleContext.APPLICATION, Labels.getModule(context.getModule()),
				context.getBaseURL() + context.getOrganizationPath() + "m/" + context.getModule() + "?detail=" + key, list.append("</ul>")));
		}
	}

}
