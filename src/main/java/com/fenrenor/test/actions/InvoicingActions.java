package com.fenrenor.test.actions;

import java.math.*;
import java.util.*;

import org.fenrenor.actions.*;
import org.fenrenor.jpa.*;
import org.fenrenor.model.*;
import org.fenrenor.web.*;

import com.fenrenor.test.model.*;

/** The Invoicing and CommercialDocument controllers of the commercial documents: deleting, the details chosen, the customer and the date. */
public class InvoicingActions {

	/** Deletes the entity in detail, and shows the first one of the list. */
	public static void delete(ModuleContext context) throws Exception {
		CRUDActions.delete(context);
		List<?> first = context.getView().createListQuery().setMaxResults(1).getResultList();
		if (!first.isEmpty()) context.consult(first.get(0));
	}

	/** Deletes the rows checked in the list. */
	public static void deleteSelected(ModuleContext context) throws Exception {
		for (int row: context.getSelectedRows("")) {
			CRUDActions.remove(context, XPersistence.getManager().find(context.getView().getModelClass(), context.getView().getListKeys().get(row)));
		}
		XPersistence.getManager().flush();
		context.addMessage("entities_deleted", context.getSelectedRows("").size());
	}

	/** Tells the amount of the details checked. */
	public static void onSelectDetail(ModuleContext context) {
		BigDecimal amount = BigDecimal.ZERO;
		List<Object> details = context.getView().getElements("details");
		for (int row: context.getSelectedRows("details")) amount = amount.add(((Detail) details.get(row)).getAmount());
		context.addInfo("selected_details_amount", Beans.format(amount));
	}

	/** The document has no customer. */
	public static void clearCustomer(ModuleContext context) throws Exception {
		context.getValues().put("customer.number", "");
		context.changed("customer.number");
	}

	/** The date of the argument xava.keyProperty a month later. */
	public static void addMonth(ModuleContext context) throws Exception {
		String member = context.getArgv("xava.keyProperty");
		Date date = (Date) Beans.parse(context.getValue(member), Date.class);
		if (date == null) return;
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.MONTH, 1);
		context.getValues().put(member, Beans.format(calendar.getTime()));
	}

	/** A detail is sold at first at the price of its product. */
	public static void setPriceOfProduct(ModuleContext context) throws Exception {
		Object number = Beans.parse(context.getValue("product.number"), Integer.class);
		Product product = number == null ? null : XPersistence.getManager().find(Product.class, number);
		if (product != null) context.getValues().put("pricePerUnit", Beans.format(Beans.get(product, "price")));
	}

}
