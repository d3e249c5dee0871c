package com.fenrenor.naviox.model;

import javax.persistence.*;

import org.hibernate.annotations.GenericGenerator;

/**
 * What a role can do with a module. The members are comma separated lists; excludedMembers and
 * readOnlyMembers start with the model name ("Invoice,customer,vat").
 */
@Entity
@Table(name="OXROLES_OXMODULES")
public class ModuleRights {

	@Id @GeneratedValue(generator="uuid") @GenericGenerator(name="uuid", strategy="uuid") @Column(length=32)
	private String oid;

	@ManyToOne(optional=false) @JoinColumn(name="roles_name")
	private Role role;

	@ManyToOne(optional=false) @JoinColumn(name="modules_name")
	private Module module;

	@Column(name="modules_name", insertable=false, updatable=false)
	private String moduleName; // Only to order the rights of a role

	@Column(name="modules_application", length=50)
	private String moduleApplication = "XavaPro";

	@Column(length=4000)
	private String excludedActions, excludedMembers, readOnlyMembers;

	private boolean notInMenu;

	public Role getRole() {
		return role;
	}

	public void setRole(Role role) {
		this.role = role;
	}

	public Module getModule() {
		return module;
	}

	public void setModule(Module module) {
		this.module = module;
		this.moduleName = module.getName();
	}

	public String getExcludedActions() {
		return excludedActions;
	}

	public String getExcludedMembers() {
		return excludedMembers;
	}

	public String getReadOnlyMembers() {
		return readOnlyMembers;
	}

	public boolean isNotInMenu() {
		return notInMenu;
	}

}
