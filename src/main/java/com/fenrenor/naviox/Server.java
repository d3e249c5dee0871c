/*
 * Starts the application: an H2 TCP server on port 9092, then one schema per entry of SCHEMAS with
 * its tables and fixture data, then Jetty on port 8080 under /XavaPro. The schemas are filled
 * before Jetty starts, so the first request already finds its tables. The access tracker,
 * restriction provider and action access are set before the server starts too. Any startup
 * exception reaches main, which prints it and exits with status 1.
 */
package com.fenrenor.naviox;

import java.io.*;
import java.nio.charset.*;
import java.util.*;

import javax.persistence.*;

import org.eclipse.jetty.servlet.*;
import org.fenrenor.jpa.*;
import org.fenrenor.web.*;

import com.fenrenor.naviox.model.*;
import com.fenrenor.naviox.web.*;

/**
 * Starts the application: the H2 database served over TCP, created fresh with its fixture data,
 * and Jetty on port 8080 with the context path /XavaPro.
 */
public class Server {

	/**
	 * Each name is also the fixture file /data/<name>.sql; "root" stands for the PUBLIC schema.
	 */
	private static final String [] SCHEMAS = { "root", "Bruguera", "CreateSpaces" };

	public static void main(String [] args) {
		try {
			start(args);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}
	}

	private static void start(String [] args) throws Exception {
		// -ifNotExists lets a TCP client create the database when it first connects.
		org.h2.tools.Server.createTcpServer("-tcpPort", "9092", "-ifNotExists").start();
		for (String schema: SCHEMAS) createSchema(schema);
		// Each access is recorded in History first, then mailed to the subscribers.
		ModuleContext.setAccessTracker((context, access, entity, changes) -> {
			History.track(context, access, entity, changes);
			EmailSubscription.notify(context, access, entity, changes);
		});
		Restrictions.setProvider(ModuleRights::getRestrictions);
		ActionServlet.setAccess(ShellServlet::canOpen);
		org.eclipse.jetty.server.Server server = new org.eclipse.jetty.server.Server(8080);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/XavaPro");
		context.addServlet(ActionServlet.class, "/action");
		context.addServlet(ReportServlet.class, "/report");
		ServletHolder resources = context.addServlet(DefaultServlet.class, "/xava/*");
		resources.setInitParameter("resourceBase", Server.class.getResource("/xava").toExternalForm());
		// The servlet looks up only the part of the path after /xava/ under the resource base.
		resources.setInitParameter("pathInfoOnly", "true");
		ServletHolder webJars = context.addServlet(DefaultServlet.class, "/webjars/*"); // pdf.js, whose viewer shows the PDFs on the phones
		webJars.setInitParameter("resourceBase", Server.class.getResource("/META-INF/resources/webjars").toExternalForm());
		webJars.setInitParameter("pathInfoOnly", "true");
		context.addServlet(SignOutServlet.class, "/naviox/signOut.jsp");
		context.addServlet(MenuServlet.class, "/naviox/menu");
		context.addServlet(ExpireSessionServlet.class, "/test/expireSession.jsp");
		context.addServlet(UploadServlet.class, "/upload").getRegistration().setMultipartConfig(new javax.servlet.MultipartConfigElement(System.getProperty("java.io.tmpdir")));
		// Mapped to "/", so it takes every path that no other servlet matches.
		context.addServlet(ShellServlet.class, "/");
		server.setHandler(context);
		server.setStopAtShutdown(true);
		server.start();
		// The pid file is written only after the server started; with no argument, none is
		// written.
		writePid(args.length > 0 ? args[0] : null);
		server.join();
	}

	/** Creates the tables of an organization's schema and loads its fixture data. */
	public static void createSchema(String schema) throws IOException {
		// "root" becomes PUBLIC; others are upper-cased, so "Bruguera" becomes BRUGUERA.
		String schemaName = "root".equals(schema) ? "PUBLIC" : schema.toUpperCase();
		createTables(schemaName);
		try (InputStream data = Server.class.getResourceAsStream("/data/" + schema + ".sql")) {
			EntityManager manager = XPersistence.getManager();
			manager.createNativeQuery("SET SCHEMA " + schemaName).executeUpdate();
			// A statement ends at a semicolon followed by a line break, so a semicolon inside a
			// line stays in its statement; blank pieces, such as the one after the last statement,
			// are skipped.
			for (String sql: new String(data.readAllBytes(), StandardCharsets.UTF_8).split(";\\s*\\n")) {
				if (!sql.trim().isEmpty()) manager.createNativeQuery(sql).executeUpdate();
			}
			// Set back to PUBLIC before the commit, so that later queries of this manager go to
			// root.
			manager.createNativeQuery("SET SCHEMA PUBLIC").executeUpdate();
			XPersistence.commit();
		}
	}

	/** A schema with the tables of the model, empty. */
	public static void createTables(String schemaName) {
		XPersistence.getManager().createNativeQuery("CREATE SCHEMA IF NOT EXISTS " + schemaName).executeUpdate();
		// Committed so the schema exists before the tables are generated into it.
		XPersistence.commit();
		Map<String, String> properties = new HashMap<>();
		// The tables of the "default" unit are created in schemaName instead of the usual schema.
		properties.put("hibernate.default_schema", schemaName);
		properties.put("javax.persistence.schema-generation.database.action", "create");
		Persistence.generateSchema("default", properties);
	}

	private static void writePid(String file) throws IOException {
		if (file == null) return;
		try (Writer out = new FileWriter(file)) {
			out.write(Long.toString(ProcessHandle.current().pid()));
		}
	}

}
