package com.fenrenor.phone.web;

import java.util.*;

import org.fenrenor.web.*;

import com.fenrenor.naviox.web.*;

/**
 * The page of the phones: for a signed-in user FirstSteps is the menu of modules, any other module
 * has a link back to it, or to sign out for a user without menu (that must change the password first)
 * and in the Index of a user shared among organizations; the top menu goes back to sign out, or to
 * that Index inside an organization.
 */
public class PhonePage {

	/** The page with the values of the desktop's page. */
	public static String render(Map<String, String> values, Menu menu) {
		boolean signedIn = "true".equals(values.get("signedIn")), menuPage = signedIn && values.get("module").equals("FirstSteps");
		boolean index = values.get("module").equals("Index"); // The home of a user shared among organizations
		String back = !signedIn || menuPage ? null : values.get("menu").isEmpty() || index ? values.get("signInOutURL") : "../phone";
		boolean shared = !values.get("indexLink").isEmpty() && !values.get("organization").isEmpty();
		values.put("home", shared ? values.get("contextPath") + "m/Index" : values.get("signInOutURL")); // Where the top menu goes back to
		values.put("back", back == null ? "" : "<a href=\"" + back + "\"><i class=\"mdi mdi-arrow-left\"></i></a>");
		values.put("content", menuPage ? "<div id=\"modules_list_box\">" + menu.renderFolder() + "</div><script>phone.decorateMenu()</script>" :
			"<input type=\"hidden\" id=\"xava_last_module_change\"><div id=\"ox_XavaPro_" + values.get("module") + "__core\" class=\"ox-module\">" + values.get("core") + "</div>" + values.get("signIn"));
		return Templates.render("phone", values);
	}

}
