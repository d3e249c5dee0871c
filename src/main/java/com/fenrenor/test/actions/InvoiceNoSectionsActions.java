package com.fenrenor.test.actions;

import java.util.*;

import org.fenrenor.actions.*;
import org.fenrenor.jpa.*;
import org.fenrenor.model.*;
import org.fenrenor.util.*;
import org.fenrenor.web.*;

import com.fenrenor.naviox.actions.*;
import com.fenrenor.naviox.model.*;

/** Actions of the InvoiceNoSections module. */
public class InvoiceNoSectionsActions {

	private static final String DEFAULT_ORGANIZATION = "DefaultSL";

	/** Shows the data of the signed-in user, a message "name=value" for each. */
	public static void displayUserData(ModuleContext context) {
		User user = User.find(context.getUser());
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("id", user.getName());
		data.put("email", user.getEmail());
		data.put("givenName", user.getGivenName());
		data.put("familyName", user.getFamilyName());
		data.put("jobTitle", user.getJobTitle());
		data.put("middleName", user.getMiddleName());
		data.put("nickName", user.getNickName());
		if (user.getBirthDate() != null) {
			Calendar birthDate = Calendar.getInstance();
			birthDate.setTime(user.getBirthDate());
			data.put("birthDateYear", birthDate.get(Calendar.YEAR));
			data.put("birthDateMonth", birthDate.get(Calendar.MONTH) + 1);
			data.put("birthDateDay", birthDate.get(Calendar.DAY_OF_MONTH));
		}
		for (Map.Entry<String, Object> item: data.entrySet()) context.addMessage("user_data", item.getKey(), String.valueOf(item.getValue()));
	}

	/** The invoice in detail with the sections of the Invoice module, under the rights of this module. */
	public static void showInSections(ModuleContext context) {
		showInDialog(context, "Invoice", Labels.getModule("Invoice"), "CRUD.save", "Dialog.close");
	}

	/** The invoice in detail in a dialog of the view of a module, under the rights of this module. */
	private static void showInDialog(ModuleContext context, String module, String title, String action, String closeAction) {
		Object invoice = context.getEntity();
		View dialog = new View(MetaModule.get(module), "detail", title, null, action);
		dialog.setCloseAction(closeAction);
		context.showDialog(dialog);
		dialog.setRestrictionsModule(context.getModule());
		if (invoice != null) dialog.setEntity(invoice);
	}

	/** The organization DefaultSL, with a role for the users that join it. */
	public static void createDefaultOrganization(ModuleContext context) {
		Organization organization = new Organization();
		organization.setName(DEFAULT_ORGANIZATION);
		if (!OrganizationActions.create(context, organization)) return;
		XPersistence.getManager().createNativeQuery("INSERT INTO " + DEFAULT_ORGANIZATION.toUpperCase() + ".OXROLES (name, description) VALUES (?, ?)")
			.setParameter(1, "joined").setParameter(2, XavaResources.getString("joined_role_description")).executeUpdate();
	}

	public static void deleteDefaultOrganization(ModuleContext context) {
		Organization organization = Organization.find(DEFAULT_ORGANIZATION);
		if (organization == null) context.addError("organization_not_found", DEFAULT_ORGANIZATION);
		else OrganizationActions.drop(context, organization);
	}

	/** The invoice in detail in the view MyCustomView, where its details are only shown. */
	public static void goCustomView(ModuleContext context) {
		showInDialog(context, "MyCustomView", Labels.getModule(context.getModule()), null, "MyCustomView.return");
	}

	/** A new detail for the invoice, saved by NewInvoiceDetail.save. */
	public static void newDetail(ModuleContext context) throws Exception {
		CollectionActions.newElement(context, "details", "NewInvoiceDetail.save");
	}

}
