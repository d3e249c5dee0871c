package com.fenrenor.naviox.model;

import java.util.*;

import javax.persistence.*;

import org.fenrenor.model.*;
import org.fenrenor.web.*;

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

	/**
	 * What the roles of the context's user give on a module: only what every role with rights on it
	 * excludes, or makes read only, is so. Without rights the module is not allowed, unless it is
	 * unrestricted or not a module of the menu.
	 */
	public static Restrictions getRestrictions(ModuleContext context, String module) {
		return getRestrictions(context.getUser(), module);
	}

	/** The restrictions of a user (null when not signed in) of the current organization on a module. */
	public static Restrictions getRestrictions(String userName, String module) {
		User user = userName == null ? null : User.find(userName);
		List<ModuleRights> rights = new ArrayList<>();
		if (user != null) for (Role role: user.getRoles()) for (ModuleRights right: role.getModulesRights()) if (right.getModule().getName().equals(module)) rights.add(right);
		Module found = Module.find(module);
		Restrictions result = new Restrictions(!rights.isEmpty() || found == null || found.isUnrestricted());
		for (int i = 0; i < rights.size(); i++) {
			intersect(result.getExcludedActions(), split(rights.get(i).excludedActions), i == 0);
			intersect(result.getExcludedMembers(), getMembers(rights.get(i).excludedMembers), i == 0);
			intersect(result.getReadOnlyMembers(), getMembers(rights.get(i).readOnlyMembers), i == 0);
		}
		return result;
	}

	private static void intersect(Set<String> result, Collection<String> values, boolean first) {
		if (first) result.addAll(values);
		else result.retainAll(values);
	}

	/** The members of a list that starts with the model's name. */
	private static List<String> getMembers(String list) {
		List<String> members = split(list);
		return members.isEmpty() ? members : members.subList(1, members.size());
	}

	private static List<String> split(String list) {
		List<String> result = new ArrayList<>();
		if (list != null) for (String item: list.split(",")) if (!item.trim().isEmpty()) result.add(item.trim());
		return result;
	}

	/** The actions of the module that can be excluded, each with its label ("Details: New" for those of a collection). */
	public Map<String, String> getActionOptions() {
		Map<String, String> options = new LinkedHashMap<>();
		if (getMetaModule() != null) for (String action: getMetaModule().getExcludableActions()) {
			String [] parts = action.split(":");
			options.put(action, parts.length == 1 ? Labels.get(action) : Labels.get(parts[0]) + ": " + Labels.get(parts[1]));
		}
		return options;
	}

	public Map<String, String> getMemberOptions() {
		return getMemberOptions(false);
	}

	public Map<String, String> getReadOnlyMemberOptions() {
		return getMemberOptions(true);
	}

	/** The model's name, always chosen, then the members with their labels. */
	private Map<String, String> getMemberOptions(boolean editableOnly) {
		MetaModule metaModule = getMetaModule();
		Map<String, String> options = new LinkedHashMap<>();
		if (metaModule == null) return options;
		options.put(metaModule.getModelName(), Labels.get(metaModule.getModelName()));
		for (String member: metaModule.getMembersForRights(editableOnly)) {
			options.put(member, member.contains(".") ? Labels.getQualified(member) : Labels.get(metaModule.getModelName() + "." + member, member));
		}
		return options;
	}

	/**
	 * The labels of the excluded actions, in the order the module shows them (see MetaModule.getActionsAsShown),
	 * then in that of the choices; those of a collection together: "New, Details: New - Edit".
	 */
	public String getExcludedActionsSummary() {
		StringJoiner summary = new StringJoiner(", ");
		Map<String, StringJoiner> collections = new LinkedHashMap<>();
		Map<String, String> options = getActionOptions();
		List<String> excluded = split(excludedActions);
		Set<String> order = new LinkedHashSet<>(getMetaModule() == null ? Collections.emptyList() : getMetaModule().getActionsAsShown());
		order.retainAll(options.keySet());
		order.addAll(options.keySet());
		for (String action: order) {
			if (!excluded.contains(action)) continue;
			String [] parts = action.split(":");
			if (parts.length == 1) summary.add(options.get(action));
			else collections.computeIfAbsent(Labels.get(parts[0]), label -> new StringJoiner(" - ", label + ": ", "")).add(Labels.get(parts[1]));
		}
		collections.values().forEach(actions -> summary.add(actions.toString()));
		return summary.toString();
	}

	public String getExcludedMembersSummary() {
		return getSummary(getMemberOptions(), excludedMembers);
	}

	public String getReadOnlyMembersSummary() {
		return getSummary(getReadOnlyMemberOptions(), readOnlyMembers);
	}

	/** The labels of the chosen members, but the model's name. */
	private static String getSummary(Map<String, String> options, String chosen) {
		StringJoiner summary = new StringJoiner(", ");
		List<String> members = getMembers(chosen);
		options.forEach((member, label) -> { if (members.contains(member)) summary.add(label); });
		return summary.toString();
	}

	public String getNotInMenuSummary() {
		return notInMenu ? Labels.get("notInMenu") : "";
	}

	private MetaModule getMetaModule() {
		return MetaModule.get(module.getName());
	}

	/** New rights have the model's name as their members, so it is chosen in them. */
	@PrePersist
	private void startMembersWithModel() {
		MetaModule metaModule = getMetaModule();
		if (metaModule == null) return;
		if (excludedMembers == null) excludedMembers = metaModule.getModelName();
		if (readOnlyMembers == null) readOnlyMembers = metaModule.getModelName();
	}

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
