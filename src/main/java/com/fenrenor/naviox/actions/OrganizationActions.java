package com.fenrenor.naviox.actions;

import java.util.*;

import javax.persistence.*;

import org.fenrenor.actions.*;
import org.fenrenor.jpa.*;
import org.fenrenor.model.*;
import org.fenrenor.util.*;
import org.fenrenor.web.*;

import com.fenrenor.naviox.*;
import com.fenrenor.naviox.model.*;

/**
 * The Organization module of root: an organization is a schema of its own, created with the
 * modules, folders, roles and rights of root, but those only for root, and its admin user.
 */
public class OrganizationActions {

	public static void createNewOrganization(ModuleContext context) throws Exception {
		Organization organization = new Organization();
		context.copyValuesTo(organization);
		if (create(context, organization)) context.setEntity(XPersistence.getManager().find(Organization.class, organization.getId()));
	}

	/** Creates the organization, with its id made from its name, and tells where it is; false when one with that id exists. */
	public static boolean create(ModuleContext context, Organization organization) {
		String name = Objects.toString(organization.getName(), "").trim(), id = Organization.toId(name);
		if (id.isEmpty() || Organization.find(id) != null) {
			context.addError("organization_exists", name);
			return false;
		}
		organization.setId(id);
		XPersistence.getManager().persist(organization);
		XPersistence.commit();
		Server.createTables(id.toUpperCase());
		copyFromRoot(id.toUpperCase());
		context.addMessage("organization_created", name, context.getOrganizationPath(null) + "o/" + id);
		return true;
	}

	/** The tables are filled in an order that their foreign keys allow: folders after their parents. */
	private static void copyFromRoot(String schema) {
		List<String> rootOnly = new ArrayList<>();
		for (Object module: XPersistence.getManager().createNativeQuery("select name from PUBLIC.OXMODULES").getResultList()) {
			MetaModule metaModule = MetaModule.get((String) module);
			if (metaModule != null && metaModule.isRootOnly()) rootOnly.add((String) module);
		}
		copy("INSERT INTO " + schema + ".OXMODULES SELECT * FROM PUBLIC.OXMODULES WHERE name NOT IN (:rootOnly)", rootOnly);
		while (copy("INSERT INTO " + schema + ".OXFOLDERS SELECT * FROM PUBLIC.OXFOLDERS f WHERE f.id NOT IN (SELECT id FROM " + schema + ".OXFOLDERS) AND " +
			"(f.parent_id IS NULL OR f.parent_id IN (SELECT id FROM " + schema + ".OXFOLDERS))", null) > 0);
		copy("INSERT INTO " + schema + ".OXFOLDERS_OXMODULES (folders_id, modules_name, orderInFolder) SELECT folders_id, modules_name, " +
			"ROW_NUMBER() OVER (PARTITION BY folders_id ORDER BY orderInFolder) - 1 FROM PUBLIC.OXFOLDERS_OXMODULES WHERE modules_name NOT IN (:rootOnly)", rootOnly);
		copy("INSERT INTO " + schema + ".OXROLES SELECT * FROM PUBLIC.OXROLES", null);
		copy("INSERT INTO " + schema + ".OXROLES_OXMODULES SELECT * FROM PUBLIC.OXROLES_OXMODULES WHERE modules_name NOT IN (:rootOnly)", rootOnly);
		User.copyFromRoot(schema, "admin");
		XPersistence.getManager().createNativeQuery("INSERT INTO " + schema + ".OXUSERS_OXROLES SELECT * FROM PUBLIC.OXUSERS_OXROLES WHERE users_name = :admin").setParameter("admin", "admin").executeUpdate();
		XPersistence.commit();
	}

	private static int copy(String sql, List<String> rootOnly) {
		Query query = XPersistence.getManager().createNativeQuery(sql);
		if (rootOnly != null) query.setParameter("rootOnly", rootOnly);
		return query.executeUpdate();
	}

	/** Deletes the organization and drops its schema, with all its data. */
	public static void delete(ModuleContext context) throws Exception {
		Organization organization = (Organization) context.getEntity();
		if (organization == null) return;
		drop(context, organization);
		CRUDActions.newRecord(context);
		context.setMode("list");
	}

	/** Deletes the organization with its schema. */
	public static void drop(ModuleContext context, Organization organization) {
		String id = organization.getId();
		XPersistence.getManager().createNativeQuery("DELETE FROM PUBLIC.OXUSERS_OXORGANIZATIONS WHERE organizations_id = :id").setParameter("id", id).executeUpdate();
		XPersistence.getManager().remove(XPersistence.getManager().merge(organization));
		XPersistence.commit();
		XPersistence.getManager().createNativeQuery("DROP SCHEMA " + id.toUpperCase() + " CASCADE").executeUpdate();
		context.addMessage("organization_deleted");
	}

}
