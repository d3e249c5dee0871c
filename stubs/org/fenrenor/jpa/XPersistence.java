// Stands in for the FenreNor framework: JPA access with one EntityManager per thread, for a persistence unit and a schema (organization).
package org.fenrenor.jpa;

import java.util.*;
import java.util.concurrent.*;

import javax.persistence.*;

public class XPersistence {

	private static final Map<String, EntityManagerFactory> factories = new ConcurrentHashMap<>();
	private static final ThreadLocal<String> persistenceUnit = ThreadLocal.withInitial(() -> "default");
	private static final ThreadLocal<String> defaultSchema = new ThreadLocal<>();
	private static final ThreadLocal<EntityManager> manager = new ThreadLocal<>();

	public static EntityManager getManager() {
		EntityManager result = manager.get();
		if (result == null) {
			String schema = defaultSchema.get();
			result = factories.computeIfAbsent(persistenceUnit.get() + "/" + (schema == null ? "" : schema.toUpperCase()), key -> {
				Map<String, String> properties = new HashMap<>();
				if (schema != null) properties.put("hibernate.default_schema", schema);
				return Persistence.createEntityManagerFactory(persistenceUnit.get(), properties);
			}).createEntityManager();
			manager.set(result);
		}
		if (!result.getTransaction().isActive()) result.getTransaction().begin();
		return result;
	}

	public static void commit() {
		end(true);
	}

	public static void rollback() {
		end(false);
	}

	private static void end(boolean commit) {
		EntityManager current = manager.get();
		if (current == null) return;
		manager.remove();
		try {
			if (current.getTransaction().isActive()) {
				if (commit) current.getTransaction().commit();
				else current.getTransaction().rollback();
			}
		}
		finally {
			current.close();
		}
	}

	public static void reset() {
		rollback();
		persistenceUnit.remove();
		defaultSchema.remove();
	}

	/** Takes effect from the next manager on: an open one is committed first. */
	public static void setPersistenceUnit(String name) {
		if (name.equals(persistenceUnit.get())) return;
		commit();
		persistenceUnit.set(name);
	}

	/** Null or empty is the root organization. Takes effect from the next manager on: an open one is committed first. */
	public static void setDefaultSchema(String schema) {
		if (schema != null && schema.isEmpty()) schema = null;
		if (Objects.equals(schema, defaultSchema.get())) return;
		commit();
		defaultSchema.set(schema);
	}

	public static String getDefaultSchema() {
		return defaultSchema.get();
	}

}
