// Stands in for the FenreNor framework: what the user of a context may not do in a module: its actions and members excluded, and its members read only.
package org.fenrenor.web;

import java.util.*;
import java.util.function.*;

public class Restrictions {

	private static BiFunction<ModuleContext, String, Restrictions> provider;

	private final boolean allowed;
	private final Set<String> excludedActions = new HashSet<>(), excludedMembers = new HashSet<>(), readOnlyMembers = new HashSet<>();

	/** allowed is false when the user has no rights on the module at all. */
	public Restrictions(boolean allowed) {
		this.allowed = allowed;
	}

	/** The restrictions of the application for the user of the context in a module; none without an application's provider. */
	public static Restrictions of(ModuleContext context, String module) {
		return provider == null || module == null ? new Restrictions(true) : provider.apply(context, module);
	}

	public static void setProvider(BiFunction<ModuleContext, String, Restrictions> provider) {
		Restrictions.provider = provider;
	}

	public boolean isAllowed() {
		return allowed;
	}

	/** An action of the module, or "collection:Action" for the action of a collection. */
	public boolean isExcluded(String action) {
		return !allowed || excludedActions.contains(action);
	}

	/** A member path is hidden when it or the reference or embedded object it goes through is excluded. */
	public boolean isHidden(String path) {
		return matches(excludedMembers, path);
	}

	public boolean isReadOnly(String path) {
		return matches(readOnlyMembers, path);
	}

	private static boolean matches(Set<String> members, String path) {
		for (String member: members) if (path.equals(member) || path.startsWith(member + ".")) return true;
		return false;
	}

	public Set<String> getExcludedActions() {
		return excludedActions;
	}

	public Set<String> getExcludedMembers() {
		return excludedMembers;
	}

	public Set<String> getReadOnlyMembers() {
		return readOnlyMembers;
	}

}
