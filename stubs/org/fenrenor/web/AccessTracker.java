// Stands in for the FenreNor framework: what the application does with each access to an entity through a module.
package org.fenrenor.web;

import java.util.*;

public interface AccessTracker {

	/** access is Created, Consulted, Modified or Removed; changes are, for each member changed, its label, old and new value; null when none. */
	void track(ModuleContext context, String access, Object entity, Map<String, String []> changes);

}
