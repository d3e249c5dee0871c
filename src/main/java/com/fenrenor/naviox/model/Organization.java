package com.fenrenor.naviox.model;

import java.util.*;

import javax.persistence.*;

import org.fenrenor.jpa.*;

/** An organization; its data is in the database schema named as its id. Only the root schema has rows. */
@Entity
@Table(name="OXORGANIZATIONS")
public class Organization {

	@Id @Column(length=50)
	private String id;

	@Column(length=50)
	private String name, theme;

	private boolean active = true;

	/** Reads the root schema (PUBLIC) whatever the schema of the current manager; null when there is none. */
	public static Organization find(String id) {
		List<?> organizations = XPersistence.getManager().createNativeQuery("select * from PUBLIC.OXORGANIZATIONS where id = ?", Organization.class)
			.setParameter(1, id).getResultList();
		return organizations.isEmpty()?null:(Organization) organizations.get(0);
	}

	/** The id as stored of the organization with that id in any case; NoResultException when there is none. */
	public static String findIdIgnoringCase(String id) {
		return (String) XPersistence.getManager().createNativeQuery("select id from PUBLIC.OXORGANIZATIONS where upper(id) = upper(?)")
			.setParameter(1, id).getSingleResult();
	}

	public String getUrl() {
		return "/o/" + id;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getTheme() {
		return theme;
	}

	public boolean isActive() {
		return active;
	}

}
