package com.fenrenor.naviox.model;

import java.text.*;
import java.util.*;

import javax.persistence.*;

import org.fenrenor.jpa.*;
import org.fenrenor.web.*;

/** An organization; its data is in the database schema named as its id. Only the root schema has rows. */
@Entity
@Table(name="OXORGANIZATIONS")
public class Organization {

	@Id @Column(length=50)
	private String id;

	@Column(length=50)
	private String name, theme;

	private boolean active = true;

	/** Reads the root schema (PUBLIC) whatever the schema of the current manager, the id in any case; null when there is none. */
	public static Organization find(String id) {
		List<?> organizations = XPersistence.getManager().createNativeQuery("select * from PUBLIC.OXORGANIZATIONS where upper(id) = upper(?)", Organization.class)
			.setParameter(1, id).getResultList();
		return organizations.isEmpty()?null:(Organization) organizations.get(0);
	}

	/** The id as stored of the organization with that id in any case; NoResultException when there is none. */
	public static String findIdIgnoringCase(String id) {
		return (String) XPersistence.getManager().createNativeQuery("select id from PUBLIC.OXORGANIZATIONS where upper(id) = upper(?)")
			.setParameter(1, id).getSingleResult();
	}

	/** The themes an organization can have, each stylesheet of xava/style with its label; "" for none. */
	public static Map<String, String> getThemeOptions() {
		Map<String, String> themes = new LinkedHashMap<>();
		themes.put("", "");
		for (String theme: new String [] { "terra", "light", "dark", "black-and-white", "blue" }) themes.put(theme + ".css", Labels.get("theme_" + theme.replace('-', '_')));
		return themes;
	}

	public String getThemeLabel() {
		return getThemeOptions().getOrDefault(Objects.toString(theme, ""), "");
	}

	/** The id of a name: its letters and digits, without accents ("León, España" gives LeonEspana). */
	public static String toId(String name) {
		return Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("[^A-Za-z0-9]", "");
	}

	/** The organizations that users can sign in to. */
	@SuppressWarnings("unchecked")
	public static List<Organization> findActive() {
		return XPersistence.getManager().createNativeQuery("select * from PUBLIC.OXORGANIZATIONS where active = true order by id", Organization.class).getResultList();
	}

	public String getUrl() {
		return id == null ? "" : "/o/" + id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}

	public void setActive(boolean active) {
		this.active = active;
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
