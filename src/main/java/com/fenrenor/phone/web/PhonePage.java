package com.fenrenor.phone.web;

import java.util.*;

import org.fenrenor.web.*;

import com.fenrenor.naviox.web.*;

/**
 * The page of the phones: for a signed-in user FirstSteps is the menu of modules, any other module
 * has a link back to it, or to sign out for a user without menu (that must change the password first).
 */
public class PhonePage {

	/** The page with the values of the desktop's page. */
	public static String render(Map<String, String> values, Menu menu) {
		boolean signedIn = "true".equals(values.get("signedIn")), menuPage = signedIn && values.get("module").equals("FirstSteps");
		String back = !signedIn || menuPage ? null : values.get("menu").isEmpty() ? values.get("signInOutURL") : "../phone";
		values.put("back", back == null ? "" : "<a href=\"" + back + "\"><i class=\"mdi mdi-arrow-left\"></i></a>");
		values.put("content", menuPage ? "<div id=\"modules_list_box\">" + menu.renderFolder() + "</div><script>phone.decorateMenu()</script>" :
			"<input type=\"hidden\" id=\"xava_last_module_change\"><div id=\"ox_XavaPro_" + values.get("module") + "__core\" class=\"ox-module\">" + values.get("core") + "</div>" + values.get("signIn"));
		return Templates.render("phone", values);
	}

}
