package com.fenrenor.naviox.model;

import java.util.*;

import javax.persistence.*;

import org.fenrenor.jpa.*;
import org.fenrenor.model.*;
import org.fenrenor.web.*;

/** A change or a consultation of a record; changes longer than 255 take several rows. */
@Entity
@Table(name="OXHISTORY")
public class History {

	@Id @GeneratedValue(strategy=GenerationType.IDENTITY)
	private long id;

	@Temporal(TemporalType.TIMESTAMP)
	private Date dateTime;

	@Column(name="userName", length=30)
	private String user;

	@Column(length=50)
	private String ip, action, entity;

	@Column(name="entityKey", length=100)
	private String key;

	@Column(length=255)
	private String changes;

	protected History() {
	}

	/** Records an access to an entity through a module; changes longer than a row are split in rows that end and start with "...". */
	public static void track(ModuleContext context, String action, Object entity, Map<String, String []> changed) {
		String keyName = Beans.getKeyName(entity.getClass()), key = keyName + "=" + Beans.format(Beans.get(entity, keyName));
		StringJoiner changes = new StringJoiner(", ");
		if (changed != null) for (String [] change: changed.values()) changes.add(change[0] + ": " + change[1] + " --> " + change[2]);
		List<String> parts = new ArrayList<>();
		String rest = changed == null ? null : changes.toString();
		while (rest != null) {
			String start = parts.isEmpty() ? "" : "...";
			if (start.length() + rest.length() <= 255) {
				parts.add(start + rest);
				break;
			}
			int size = 252 - start.length();
			parts.add(start + rest.substring(0, size) + "...");
			rest = rest.substring(size);
		}
		if (parts.isEmpty()) parts.add(null);
		Collections.reverse(parts); // The first part is the last one written, the newest
		for (String part: parts) XPersistence.getManager().persist(new History(context.getUser(), context.getRemoteAddress(), action, entity.getClass().getSimpleName(), key, part));
	}

	public History(String user, String ip, String action, String entity, String key, String changes) {
		this.dateTime = new Date();
		this.user = user;
		this.ip = ip;
		this.action = action;
		this.entity = entity;
		this.key = key;
		this.changes = changes;
	}

}
