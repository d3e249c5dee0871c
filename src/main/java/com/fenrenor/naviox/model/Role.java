/*
 * Names a set of module rights that its users share. addModule persists a new ModuleRights for a
 * module and adds it to the role's list. Rights go with the role when it is removed, and rights
 * dropped from the list are deleted. Before removal the role takes itself out of each user's
 * roles.
 */
package com.fenrenor.naviox.model;

import java.util.*;

import javax.persistence.*;

import org.fenrenor.jpa.*;

@Entity
@Table(name="OXROLES")
public class Role {

	@Id @Column(length=30)
	private String name;

	@Column(length=100)
	private String description;

	/**
	 * Ordered by the read-only moduleName column of ModuleRights, which setModule fills.
	 */
	@OneToMany(mappedBy="role", cascade=CascadeType.ALL, orphanRemoval=true) @OrderBy("moduleName")
	private Collection<ModuleRights> modulesRights = new ArrayList<>();

	@ManyToMany(mappedBy="roles")
	private Collection<User> users = new ArrayList<>();

	public static Role find(String name) {
		return XPersistence.getManager().find(Role.class, name);
	}

	/** The role of the users that sign up by themselves, created with ChangePassword and MyPersonalData when missing. */
	public static Role findSelfSignUpRole() {
		Role role = find("self sign up");
		if (role != null) return role;
		role = new Role();
		role.name = "self sign up";
		role.description = "Add to this role the modules available for the self sign up users";
		XPersistence.getManager().persist(role);
		// A module that is not found is skipped, so the new role may start with fewer rights.
		for (String module: new String [] { "ChangePassword", "MyPersonalData" }) {
			if (Module.find(module) != null) role.addModule(Module.find(module));
		}
		return role;
	}

	public ModuleRights addModule(Module module) {
		ModuleRights rights = new ModuleRights();
		rights.setRole(this);
		rights.setModule(module);
		XPersistence.getManager().persist(rights);
		// Added to the in-memory list so getModulesRights shows it at once.
		modulesRights.add(rights);
		return rights;
	}

	@PreRemove
	private void removeFromUsers() {
		// The join belongs to User (mappedBy), so only the user's side can drop the link.
		for (User user: users) user.getRoles().remove(this);
	}

	public String getName() {
		return name;
	}

	public Collection<ModuleRights> getModulesRights() {
		return modulesRights;
	}

	public Collection<User> getUsers() {
		return users;
	}

}
