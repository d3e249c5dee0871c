package com.fenrenor.naviox.model;

import javax.persistence.*;

import org.fenrenor.jpa.*;

/** A module of the application as the menu and the rights know it; its definition is in modules.properties. */
@Entity
@Table(name="OXMODULES")
public class Module {

	@Id @Column(length=100)
	private String name;

	@Column(length=50)
	private String application = "XavaPro";

	private boolean unrestricted, hidden;

	public static Module find(String name) {
		return XPersistence.getManager().find(Module.class, name);
	}

	public String getName() {
		return name;
	}

	public boolean isUnrestricted() {
		return unrestricted;
	}

	public boolean isHidden() {
		return hidden;
	}

}
