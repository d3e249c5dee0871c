// Stands in for the FenreNor framework: what the application does with each access to an entity through a module.
package org.fenrenor.web;

public interface AccessTracker {

	/** access is Created, Consulted, Modified or Removed; key is "name=value"; changes are "Label: old --> new, ...", null when none. */
	void track(ModuleContext context, String access, String entity, String key, String changes);

}
